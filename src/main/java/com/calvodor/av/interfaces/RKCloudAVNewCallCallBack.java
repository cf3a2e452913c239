/*
 * Callback the app implements to be told of incoming and missed calls.
 */
package com.calvodor.av.interfaces;

/**
 * 来电与未接来电回调，由应用实现
 */
public interface RKCloudAVNewCallCallBack {
	void onNewCall(String account, boolean isVideo);

	/**
	 * @param time 呼叫时间，单位秒
	 */
	void onMissedCall(String account, boolean isVideo, long time);
}
