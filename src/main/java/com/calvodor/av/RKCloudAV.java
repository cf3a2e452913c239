package com.calvodor.av;

import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudHttpKit;

/**
 * this class is {@link RKCloudAVManager}'s proxy class;
 */
public class RKCloudAV {

	/**
	 * object of {@link RKCloudAVManager}.
	 */
	public static RKCloudAVManager rkCloudAVManager;

	/**
	 * RKCloudAV private construct
	 */
	private RKCloudAV() {
	}

	/**
	 * get object of {@link RKCloudAVManager}, and set it's message call back
	 * 
	 * @param callback
	 */
	public static void init(RKCloudAVNewCallCallBack callback) {
		// init must run before setRKCloudAVStateCallBack, which does nothing while
		// rkCloudAVManager is null.
		rkCloudAVManager = RKCloudAVManager.getInstance();
		rkCloudAVManager.setNewCallCallBack(callback);
		RKCloud.setMessageCallBack(RKCloudHttpKit.PTYPE_AV, rkCloudAVManager);
	}

	/**
	 * release object of {@link RKCloudAVManager} and set it to null
	 */
	public static void unInit() {
		// Once the manager is cleared, further calls do nothing.
		if (rkCloudAVManager != null) {
			rkCloudAVManager.release();
			rkCloudAVManager = null;
		}
	}

	/**
	 * set RKCloudAVStateCallBack's object
	 * 
	 * @param callBack
	 */
	public static void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack) {
		// Before init or after unInit, the callback is dropped without notice.
		if (rkCloudAVManager != null) {
			rkCloudAVManager.setStateCallBack(callBack);
		}
	}

}
