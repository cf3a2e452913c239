/*
 * Request type numbers for the audio/video module's API calls, kept as constants.
 */
package com.calvodor.av;

/**
 * 音视频模块的请求类型，与 RequestEndpoint 的类型互不重复
 */
final class AVRequestType {
	static final int GET_RS = 201;
	static final int NEW_CALL = 202;
	static final int PUSH_MESSAGE = 203;

	private AVRequestType() {
	}
}
