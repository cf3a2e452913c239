/*
 * Builds the callback for a login answer. On result code 0 it reads the session, uid and API
 * address from the JSON. It takes the user name and password from the Map that the request carried
 * in obj. It then stores all of them in SdkConfig, MessageApiClient and RKCloud; any exception is
 * caught and logged.
 */
package com.calvodor.sdkbase.request;

import android.content.Context;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.core.SdkConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录（getProfile）的回调
 */
final class ProfileCallbackFactory {
	private static final String TAG = ProfileCallbackFactory.class.getSimpleName();

	private ProfileCallbackFactory() {
	}

	/**
	 * On success the session, the user's preferences, the API address and the login (user name
	 * and pwd from the request object, uid from the answer) are kept, and the SDK counts as
	 * initialized. A failed login sets none of them.
	 */
	static HttpCallback create() {
		return new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				if (result.getResultCode() != 0) {
					RKCloudLog.w(TAG, "getProfile failed, code=" + result.getResultCode());
					return;
				}

				try {
					JSONObject json = new JSONObject(result.getJsonResult());
					String sessionId = json.getString("ss");
					String uid = json.getString("uid");
					String apiAddress = json.getString("api");
					@SuppressWarnings("unchecked")
					Map<String, String> obj = (Map<String, String>) result.getRequest().obj;
					String userName = obj.get("userName");

					// These steps run in this order, so an exception in a later one leaves the
					// earlier ones applied and skips setLoginInfo.
					SdkConfig.setSessionId(sessionId);
					SdkConfig.preferences = SdkConfig.context.getSharedPreferences("rkcloud_sdk_" + userName,
							Context.MODE_PRIVATE);
					MessageApiClient.getInstance().setApiHost(apiAddress);
					MessageApiClient.setHostAddress(apiAddress);
					// Called last, so pollers that wait for RKCloud.getUserName to become this
					// user know that every step above has already run.
					RKCloud.setLoginInfo(userName, uid, obj.get("pwd"));
				} catch (Exception e) {
					RKCloudLog.e(TAG, "getProfile parse error, info=" + e.getMessage());
				}
			}
		};
	}
}
