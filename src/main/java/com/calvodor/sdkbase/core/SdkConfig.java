/*
 * Static settings shared between the app and the request code. The app sets context, host and port
 * before logging in, and the profile callback then fills in the session id and the user's
 * preferences. Of these fields, only sessionId is volatile.
 */
package com.calvodor.sdkbase.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 配置：应用设置的上下文与 API 服务器地址，以及登录后的会话
 */
public final class SdkConfig {

	public static Context context;

	/**
	 * The API server that MessageApiClient logs in at. An empty host keeps the client's own
	 * fallback, and a port of zero or less the scheme's default port.
	 */
	public static String host;
	public static int port;

	/**
	 * Null until a login succeeds, then that user's preferences.
	 */
	public static SharedPreferences preferences;

	private static volatile String sessionId;

	private SdkConfig() {
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		SdkConfig.sessionId = sessionId;
	}
}
