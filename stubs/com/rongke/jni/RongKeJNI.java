/*
 * STAND-IN for the native call engine (registration with the relay, RTP audio and video), which is
 * not rebuilt here. It has only the methods the av module calls, logs each call under the tag
 * "RongKeJNI", and reports to its listener from its own thread as the engine does: a register
 * succeeds, a call that is dialed or answered is connected at once, and a hangup ends it. No
 * audio or video flows.
 */
package com.rongke.jni;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RongKeJNI {
	private static final String TAG = "RongKeJNI";

	/**
	 * Event types: 0 register reply, 1 call state ("activity" 4 connected, 0 ended), 4 control.
	 */
	public interface StatusListener {
		void onEvent(int type, String json);
	}

	private static RongKeJNI instance;

	private final ExecutorService reporter = Executors.newSingleThreadExecutor();
	private volatile StatusListener listener;
	private int currentCallNo = -1;
	private int lastCallNo = 0;
	private int lastRegId = 0;

	public static synchronized RongKeJNI getInstance() {
		if (instance == null) {
			instance = new RongKeJNI();
		}
		return instance;
	}

	public void initialize(StatusListener listener, Context context) {
		this.listener = listener;
	}

	public void changeListener(StatusListener listener, Context context) {
		this.listener = listener;
	}

	/**
	 * The call in progress, or -1 while there is none.
	 */
	public synchronized int getCurrentCallno() {
		return currentCallNo;
	}

	public synchronized int register(String callId, String uid, String pwd, String rs) {
		Log.d(TAG, String.format("register callId=%s uid=%s rs=%s", callId, uid, rs));
		report(0, "{\"reply\":0}");
		return ++lastRegId;
	}

	public void unregister(int regId) {
		Log.d(TAG, "unregister regId=" + regId);
	}

	/**
	 * Calls the peer and returns the new call's number.
	 */
	public synchronized int dail(String peerUid, String rs, String userInfo, String cmd, String extra) {
		currentCallNo = ++lastCallNo;
		Log.d(TAG, String.format("dail peer=%s rs=%s cmd=%s callNo=%d", peerUid, rs, cmd, currentCallNo));
		report(1, String.format("{\"activity\":4,\"callNo\":%d}", currentCallNo));
		return currentCallNo;
	}

	/**
	 * Answers the call that the far side offered under this number.
	 */
	public synchronized void answer(int callNo) {
		Log.d(TAG, "answer callNo=" + callNo);
		currentCallNo = callNo;
		report(1, String.format("{\"activity\":4,\"callNo\":%d}", callNo));
	}

	public synchronized void hangup(int callNo) {
		Log.d(TAG, "hangup callNo=" + callNo);
		if (callNo == currentCallNo) {
			currentCallNo = -1;
		}
		report(1, String.format("{\"activity\":0,\"callNo\":%d}", callNo));
	}

	public void mute(int callNo, int mute) {
		Log.d(TAG, String.format("mute callNo=%d mute=%d", callNo, mute));
	}

	public void AddRemoteRenderer(int callNo, SurfaceView renderer) {
		Log.d(TAG, String.format("AddRemoteRenderer callNo=%d", callNo));
	}

	public void ConfigVideo(int callNo, int width, int height, int frameRate) {
		Log.d(TAG, String.format("ConfigVideo callNo=%d %dx%d@%d", callNo, width, height, frameRate));
	}

	public void StartVideo(int callNo, int mode) {
		Log.d(TAG, String.format("StartVideo callNo=%d", callNo));
	}

	public void StopVideo(int callNo, int mode) {
		Log.d(TAG, String.format("StopVideo callNo=%d", callNo));
	}

	public void SetCamera(int callNo, int cameraId, int orientation) {
		Log.d(TAG, String.format("SetCamera callNo=%d camera=%d orientation=%d", callNo, cameraId, orientation));
	}

	public void SetRotation(int rotation) {
		Log.d(TAG, "SetRotation rotation=" + rotation);
	}

	private void report(final int type, final String json) {
		reporter.execute(new Runnable() {
			@Override
			public void run() {
				StatusListener current = listener;
				if (null != current) {
					current.onEvent(type, json);
				}
			}
		});
	}
}
