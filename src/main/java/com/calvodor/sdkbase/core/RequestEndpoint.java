/*
 * Numeric request types for the base SDK's profile, message and acknowledgement calls.
 */
package com.calvodor.sdkbase.core;

/**
 * 请求类型
 */
public final class RequestEndpoint {
	public static final int PROFILE = 1;
	public static final int PROFILE_WITH_MID = 2;
	public static final int ACK_MESSAGE = 3;
	public static final int GET_MESSAGE = 4;

	private RequestEndpoint() {
	}
}
