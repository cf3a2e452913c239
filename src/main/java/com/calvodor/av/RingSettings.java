/*
 * Keeps the in-call and out-call ring names in a SharedPreferences file named after the user, so
 * each user has separate settings. The setters write with commit, which saves synchronously before
 * returning.
 */
package com.calvodor.av;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 铃声设置，按用户保存来电与外呼铃声的资源名，未设置时为空串
 */
class RingSettings {
	private static final String KEY_IN_CALL_RING = "in_call_ring";
	private static final String KEY_OUT_CALL_RING = "out_call_ring";

	private final SharedPreferences preferences;

	RingSettings(Context context, String userName) {
		preferences = context.getSharedPreferences("rkcloud_av_ring_" + userName, Context.MODE_PRIVATE);
	}

	String getInCallRing() {
		return preferences.getString(KEY_IN_CALL_RING, "");
	}

	void setInCallRing(String ring) {
		preferences.edit().putString(KEY_IN_CALL_RING, ring).commit();
	}

	String getOutCallRing() {
		return preferences.getString(KEY_OUT_CALL_RING, "");
	}

	void setOutCallRing(String ring) {
		preferences.edit().putString(KEY_OUT_CALL_RING, ring).commit();
	}
}
