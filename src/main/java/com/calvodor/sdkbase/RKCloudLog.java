/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log at the debug,
 * info, warning and error levels.
 */
package com.calvodor.sdkbase;

import android.util.Log;

/**
 * SDK 日志输出
 */
public final class RKCloudLog {

	private RKCloudLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
