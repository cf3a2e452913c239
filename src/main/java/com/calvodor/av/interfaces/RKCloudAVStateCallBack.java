package com.calvodor.av.interfaces;

/**
 * 通话状态回调，由应用实现
 */
public interface RKCloudAVStateCallBack {
	/**
	 * @param callState 通话状态，见 RKCloudAVCallState
	 * @param errorCode 错误码，见 RKCloudAVErrorCode
	 */
	void onStateCallBack(int callState, int errorCode);
}
