/*
 * Receives a request's progress and its final Result; RequestQueue calls only onThreadResponse.
 */
package com.calvodor.sdkbase;

/**
 * 请求回调，在发送请求的工作线程中执行
 */
public interface HttpCallback {

	void onThreadProgress(Progress progress);

	void onThreadResponse(Result result);
}
