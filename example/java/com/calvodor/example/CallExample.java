/*
 * Drives one outgoing call end to end under Robolectric. It starts the API server replacement,
 * points the SDK's context, host and port at it, logs in two users, registers the app's callbacks
 * and dials. The SDK reports back on the main looper, so every wait goes through runUntil, which
 * idles that looper while the test thread polls. Both logins must finish before RKCloudAV.init.
 * The hangup waits for state 2, and the call logs are read only after state 5 has been reported.
 */
package com.calvodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvodor.av.RKCloudAV;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.core.SdkConfig;
import com.calvodor.sdkbase.request.MessageApiClient;
import com.calvodor.stubs.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: an app's part, under Robolectric, against the API server replacement from
 * stubs/. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
	/**
	 * Written by the state callback and polled from the test thread, hence volatile; it stays -1
	 * until the first report arrives.
	 */
	private volatile int lastState = -1;

	@Test
	public void run() throws Exception {
		ApiServer server = ApiServer.start();
		Context app = RuntimeEnvironment.getApplication();
		RKCloud.context = app;
		SdkConfig.context = app;
		SdkConfig.host = server.getHost();
		SdkConfig.port = server.getPort();

		// bob logs in once, so that the server knows him; then this app logs in as alice
		login("bob", "bob-pwd");
		// Each login waits for RKCloud.getUserName to equal its own user, so after bob's login
		// this wait ends only once alice's answer has been handled.
		login("alice", "alice-pwd");

		RKCloudAV.init(new RKCloudAVNewCallCallBack() {
			@Override
			public void onNewCall(String account, boolean isVideo) {
				System.out.println("new call from " + account);
			}

			@Override
			public void onMissedCall(String account, boolean isVideo, long time) {
				System.out.println("missed call from " + account);
			}
		});
		RKCloudAVStateCallBack printer = new RKCloudAVStateCallBack() {
			@Override
			public void onStateCallBack(int callState, int errorCode) {
				System.out.println("state " + callState + ", error code " + errorCode);
				lastState = callState;
			}
		};
		RKCloudAV.setRKCloudAVStateCallBack(printer);
		RKCloudAVManager manager = RKCloudAV.rkCloudAVManager;
		manager.setInCallRing("ring.mp3");

		manager.dial("bob", false, printer);
		runUntil(() -> lastState == 2);
		manager.hangup();
		runUntil(() -> lastState == 5);

		for (RKCloudAVCallLog callLog : manager.getAllCallLogs()) {
			System.out.println(callLog);
		}
		server.stop();
	}

	private static void login(String userName, String pwd) {
		MessageApiClient.getInstance().getProfile("app-key", userName, pwd, "com.calvodor.example", "android", "15", "1.0",
				"maker", "model", "av");
		runUntil(() -> userName.equals(RKCloud.getUserName()));
	}

	// The SDK answers on the app's main thread: run its looper while waiting, for 10 s at most.
	private static void runUntil(BooleanSupplier done) {
		// Unlike the test harness, this wait never fails: on timeout or interrupt it simply
		// returns, and the next step runs anyway.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
