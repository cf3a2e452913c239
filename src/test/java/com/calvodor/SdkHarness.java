/*
 * Gives the tests the app's side of the SDK. setUp starts the server replacement once and points
 * RKCloud and SdkConfig at it, and login signs the library in through MessageApiClient. drain and
 * await let a test wait for the worker thread's answers and the main looper's callbacks. States
 * records state reports. Peer plays a second user by posting forms to the server directly, never
 * touching the SDK's static state.
 */
package com.calvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.core.SdkConfig;
import com.calvodor.sdkbase.request.MessageApiClient;
import com.calvodor.stubs.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The app's part for the tests: the server replacement, logins, and a second user over HTTP. */
public final class SdkHarness {
	/**
	 * Static, so the first setUp starts the server and later calls reuse it while this class stays
	 * loaded.
	 */
	private static ApiServer server;

	private SdkHarness() {
	}

	/** Sets the context and points SdkConfig at the (one, shared) server replacement. */
	public static Context setUp() throws Exception {
		if (server == null) {
			server = ApiServer.start();
		}
		Context context = RuntimeEnvironment.getApplication();
		RKCloud.context = context;
		SdkConfig.context = context;
		SdkConfig.host = server.getHost();
		SdkConfig.port = server.getPort();
		return context;
	}

	public static ApiServer server() {
		return server;
	}

	public static void login(String userName, String pwd) {
		MessageApiClient.getInstance().getProfile("key", userName, pwd, "com.calvodor.test", "android", "15", "1.0", "mf", "md", "av");
		// Waits until the login answer has been handled, then checks that RKCloud holds this user,
		// so a failed login fails the test here.
		drain();
		assertEquals(userName, RKCloud.getUserName());
	}

	/** Waits until every request queued so far has been answered and its callback has run. */
	public static void drain() {
		AtomicBoolean done = new AtomicBoolean();
		// The null host sends the marker to the request queue's API host, and the path need not
		// exist. Its callback sets done whatever the result code is, even -1.
		Request marker = new Request(0, null, "/drain");
		marker.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				done.set(true);
			}
		};
		MessageApiClient.sendRequestWithType(marker, 0);
		await(done::get);
	}

	/** Runs the main looper (where the SDK posts its callbacks) until the condition holds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of quietly ending the wait.
				throw new AssertionError(e);
			}
		}
		// One more idle after the loop runs callbacks posted by the last answer, so the final
		// check sees them.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Records each call state as "state/errorCode". */
	public static final class States implements RKCloudAVStateCallBack {
		/**
		 * A synchronized list, so adds and reads from different threads are guarded; entries look
		 * like 2/3000.
		 */
		public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onStateCallBack(int callState, int errorCode) {
			seen.add(callState + "/" + errorCode);
		}

		public void awaitState(String state) {
			// Passes if the state was seen at any point since seen was last cleared, not only as
			// the latest report.
			await(() -> seen.contains(state));
		}
	}

	/** A second user, played through the server's HTTP only. */
	public static final class Peer {
		public final String name;
		public final String ss;
		public final String uid;

		public Peer(String name, String pwd) throws Exception {
			this.name = name;
			// Logs in without a session, so the form begins with ss=null. The answer's ss and uid
			// identify this user in later calls.
			JSONObject profile = call("/3.1/getProfile.do", null, "username", name, "pwd", pwd);
			ss = profile.getString("ss");
			uid = profile.getString("uid");
		}

		public void newCall(String dest, String callId, boolean isVideo) throws Exception {
			// ptype 2 is the same number as RKCloudHttpKit.PTYPE_AV, and isVideo is sent as 1 or
			// 0.
			call("/2.0/newCall.do", ss, "ptype", "2", "dest", dest, "id", callId, "isvideo", isVideo ? "1" : "0", "rs", "relay");
		}

		public void push(String dest, JSONObject msg) throws Exception {
			// The message's own type field is repeated as the form's type parameter.
			call("/2.0/pushMessage.do", ss, "ptype", "2", "dest", dest, "text", msg.toString(), "type", msg.getString("type"));
		}

		/** Pulls and acknowledges this user's messages. */
		public List<JSONObject> pull() throws Exception {
			// Asks for up to 50 messages from sl 0, then parses each text as JSON and acknowledges
			// each id separately.
			JSONArray msgs = call("/3.1/getMessage.do", ss, "sl", "0", "l", "50").getJSONArray("msgs");
			List<JSONObject> texts = new ArrayList<JSONObject>();
			for (int i = 0; i < msgs.length(); i++) {
				texts.add(new JSONObject(msgs.getJSONObject(i).getString("text")));
				call("/3.1/ackMessage.do", ss, "sl", String.valueOf(msgs.getJSONObject(i).getLong("id")));
			}
			return texts;
		}

		private static JSONObject call(String path, String ss, String... params) throws Exception {
			// Params come as name, value pairs; only the values are URL-encoded, and an odd count
			// throws.
			StringBuilder form = new StringBuilder("ss=" + ss);
			for (int i = 0; i < params.length; i += 2) {
				form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.getHost() + ":" + server.getPort() + path).openConnection();
			// Writing a body makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			// A non-200 status has already thrown from getInputStream; a code other than 0 fails
			// the test and shows the answer.
			assertTrue(path + " failed: " + json, json.getInt("code") == 0);
			return json;
		}
	}
}
