/*
 * Runs whole calls through RKCloudAVManager against the server replacement. The tested user logs
 * in through the SDK, while the other side is a Peer that sends newCall and push messages and
 * pulls what the SDK pushed to it. Engine events are injected with onEvent, and engine calls are
 * read back from the log under the engine's tag. Ringing is observed on the MediaPlayer that
 * Robolectric reports as created. Each test uses numbered user names, so its users stay apart from
 * other tests' users on the shared server.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.calvodor.SdkHarness;
import com.calvodor.SdkHarness.Peer;
import com.calvodor.SdkHarness.States;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.request.MessageApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	// RingPlayer's one player, caught when it is made; it lives as long as this class's sandbox
	private static MediaPlayer ringPlayer;
	private Context context;
	/**
	 * Given both to start and to dial, so the module-wide and per-dial state callbacks feed the
	 * same list.
	 */
	private final States states = new States();
	private final List<String> newCalls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		context = SdkHarness.setUp();
		// no ring asset is shipped, so the system ringtone plays
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ringPlayer = player);
		// Robolectric's MediaPlayer accepts only data sources that have registered media info, so
		// the default ringtone URI is registered for playback to start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo());
	}

	private static void assertRinging(boolean ringing) {
		// Ringing means playing and looping at once; before any player exists, ringPlayer is null
		// and this throws.
		assertEquals(ringing, ringPlayer.isPlaying() && ringPlayer.isLooping());
	}

	/** Logs the library in as this user and starts the av module, as an app does. */
	private RKCloudAVManager start(String userName) {
		// Each call logs in afresh, so a test can switch users by calling start again with the
		// same States.
		SdkHarness.login(userName, "pw");
		RKCloudAV.init(new RKCloudAVNewCallCallBack() {
			@Override
			public void onNewCall(String account, boolean isVideo) {
				newCalls.add("new " + account + " " + isVideo);
			}

			@Override
			public void onMissedCall(String account, boolean isVideo, long time) {
				newCalls.add("missed " + account + " " + isVideo);
			}
		});
		RKCloudAV.setRKCloudAVStateCallBack(states);
		return RKCloudAV.rkCloudAVManager;
	}

	private static void pull() {
		// Pulls through the SDK, then drains so the pull's answer has been handled before the test
		// goes on.
		MessageApiClient.getInstance().getMessage();
		SdkHarness.drain();
	}

	/** Dials the peer until it rings there, and gives the NCR that the peer pulled. */
	private JSONObject dialUntilRinging(RKCloudAVManager manager, Peer callee, boolean isVideo) throws Exception {
		manager.dial(callee.name, isVideo, states);
		// The javadoc's "rings there" is state 2 with code 3000. The NCR is then the first message
		// the callee pulls, so the callee must have nothing older waiting.
		states.awaitState("2/3000");
		return callee.pull().get(0);
	}

	/** An incoming call from the peer, ringing here. */
	private void ringIn(Peer caller, String userName, String callId) throws Exception {
		// The peer always offers video here, and the wait after the pull is for state 3 with code
		// 3000.
		caller.newCall(userName, callId, true);
		pull();
		states.awaitState("3/3000");
	}

	/** An incoming call from carol<n> to dave<n>, answered, on a device with a camera. */
	private RKCloudAVManager answeredCallWithCamera(String n) throws Exception {
		// Set before start, so the camera feature is already reported when the module starts.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Peer carol = new Peer("carol" + n, "pw");
		RKCloudAVManager manager = start("dave" + n);
		ringIn(carol, "dave" + n, "call-" + n);
		manager.answer();
		states.awaitState("4/3000");
		return manager;
	}

	private static JSONObject msg(String type, String callId, Peer src) throws Exception {
		return new JSONObject().put("type", type).put("id", callId).put("srcname", src.name).put("src", src.uid)
				.put("time", System.currentTimeMillis() / 1000L);
	}

	private static String engineLog() {
		StringBuilder log = new StringBuilder();
		// Gathers every message logged under the engine's tag during the test, in logging order,
		// one per line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RongKeJNI")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	@Test
	public void outgoingCallIsAnsweredThroughTheEngineAndLogged() throws Exception {
		Peer bob = new Peer("bob1", "pw");
		RKCloudAVManager manager = start("alice1");

		States refused = new States();
		// Three dials that must be refused at once: an empty account, a 51-character one, and the
		// user's own name in upper case, which gets 3001 instead of 3.
		manager.dial("", false, refused);
		manager.dial("b123456789b123456789b123456789b123456789b1234567890", false, refused);
		manager.dial("ALICE1", false, refused);
		assertEquals("[5/3, 5/3, 5/3001]", refused.seen.toString());

		JSONObject ncr = dialUntilRinging(manager, bob, true);
		assertEquals("[1/3000, 2/3000]", states.seen.toString());
		assertRinging(true);
		// A second dial during the call is refused with 5/8, which becomes the fourth entry after
		// the three above.
		manager.dial("bob1", false, refused);
		assertEquals("5/8", refused.seen.get(3));
		assertEquals("NCR", ncr.getString("type"));
		assertEquals("alice1", ncr.getString("srcname"));
		assertEquals(RKCloud.getUid(), ncr.getString("src"));
		assertEquals(1, ncr.getInt("isvideo"));
		String callId = ncr.getString("id");
		assertTrue(callId.startsWith(RKCloud.getUid() + "-"));

		// the engine reports the far side answering under this call's id
		manager.onEvent(1, "{\"activity\":2,\"callNo\":41,\"peername\":\"[mobile@" + callId + "]" + bob.uid + "\"}");
		states.awaitState("4/3000");
		assertRinging(false);
		// Lets time pass between answer and hangup, so the logged duration can be above zero.
		Thread.sleep(20);
		manager.hangup();
		states.awaitState("5/3000");

		RKCloudAVCallLog log = manager.getAllCallLogs().get(0);
		assertEquals(RKCloudAVCallLog.OUTGOING_CALL, log.getCallType());
		assertEquals("bob1", log.getOtherAccount());
		assertTrue(log.isVideoCall());
		assertTrue(log.getCallDuration() > 0);
		assertTrue(log.toString().contains("realCallId=" + callId));

		// a callee who never logged in
		manager.dial("nobody1", false, states);
		// A callee the server does not know ends the dial with 5/3003, and the attempt is still
		// logged as outgoing.
		states.awaitState("5/3003");
		assertEquals("nobody1", manager.getAllCallLogs().get(0).getOtherAccount());
		assertEquals(RKCloudAVCallLog.OUTGOING_CALL, manager.getAllCallLogs().get(0).getCallType());
	}

	@Test
	public void incomingCallRingsIsAnsweredAndLogged() throws Exception {
		Peer carol = new Peer("carol2", "pw");
		RKCloudAVManager manager = start("dave2");
		ringIn(carol, "dave2", "call-2");
		// onNewCall fired once, with the caller's account and the video flag the peer sent.
		assertEquals("[new carol2 true]", newCalls.toString());
		RKCloudAVCallInfo info = manager.getAVCallInfo();
		assertEquals("carol2", info.peerAccount);
		assertFalse(info.isCaller);
		assertTrue(info.isVideoCall);

		manager.answer();
		states.awaitState("4/3000");
		// The answer reaches the engine in the same [mobile@callId]uid form that onEvent carries
		// in the outgoing test.
		assertTrue(engineLog().contains("cmd=[mobile@call-2]" + carol.uid));
		manager.hangup();
		states.awaitState("5/3000");
		assertNull(manager.getAVCallInfo());
		assertEquals(RKCloudAVCallLog.INCOMING_CALL, manager.getAllCallLogs().get(0).getCallType());
	}

	@Test
	public void calleeRejectingWhileRingingEndsTheCallersCall() throws Exception {
		// here the callee: its hangup pushes an RJC to the caller
		Peer carol = new Peer("carol3", "pw");
		RKCloudAVManager manager = start("dave3");
		ringIn(carol, "dave3", "call-3");
		assertRinging(true);
		manager.hangup();
		// Hanging up while still ringing ends with 3004 and is logged as incoming.
		states.awaitState("5/3004");
		assertRinging(false);
		assertEquals(RKCloudAVCallLog.INCOMING_CALL, manager.getAllCallLogs().get(0).getCallType());
		// Drains first, so the RJC that the hangup queued has been sent before the peer pulls.
		SdkHarness.drain();
		JSONObject rjc = carol.pull().get(0);
		assertEquals("RJC call-3 dave3 3004", rjc.getString("type") + " " + rjc.getString("id") + " "
				+ rjc.getString("srcname") + " " + rjc.getInt("cause"));

		// here the caller: the callee's RJC ends the call
		Peer bob = new Peer("bob3", "pw");
		// A second login on the same test instance; seen is cleared so the earlier 5/3004 cannot
		// satisfy the next wait.
		manager = start("alice3");
		states.seen.clear();
		String callId = dialUntilRinging(manager, bob, false).getString("id");
		// The RJC is pushed by the peer, and the manager sees it only after it pulls.
		bob.push("alice3", msg("RJC", callId, bob).put("cause", 3004));
		pull();
		states.awaitState("5/3004");
		assertEquals("bob3", manager.getAllCallLogs().get(0).getOtherAccount());
		assertEquals(RKCloudAVCallLog.OUTGOING_CALL, manager.getAllCallLogs().get(0).getCallType());
	}

	@Test
	public void callerCancellingWhileRingingEndsTheCalleesCall() throws Exception {
		// here the caller: its hangup while ringing pushes an RMC to the callee
		Peer bob = new Peer("bob4", "pw");
		RKCloudAVManager manager = start("alice4");
		String callId = dialUntilRinging(manager, bob, false).getString("id");
		manager.hangup();
		// Cancelling while ringing ends with 3008 rather than 3000.
		states.awaitState("5/3008");
		assertEquals(RKCloudAVCallLog.OUTGOING_CALL, manager.getAllCallLogs().get(0).getCallType());
		SdkHarness.drain();
		JSONObject rmc = bob.pull().get(0);
		assertEquals("RMC " + callId, rmc.getString("type") + " " + rmc.getString("id"));

		// here the callee: the caller's RMC ends the ringing call, and one for another call is missed
		Peer carol = new Peer("carol4", "pw");
		manager = start("dave4");
		ringIn(carol, "dave4", "call-4");
		carol.push("dave4", msg("RMC", "call-4", carol));
		pull();
		states.awaitState("5/3008");
		assertEquals(RKCloudAVCallLog.MISSED_CALL, manager.getAllCallLogs().get(0).getCallType());
		// This RMC is for a call id never offered, and it carries no isvideo field; the expected
		// missed call has video false.
		carol.push("dave4", msg("RMC", "call-4b", carol));
		pull();
		assertEquals("[new carol4 true, missed carol4 false]", newCalls.toString());
	}

	@Test
	public void aCallArrivingDuringACallIsRejectedAsBusy() throws Exception {
		Peer carol = new Peer("carol5", "pw");
		Peer erin = new Peer("erin5", "pw");
		RKCloudAVManager manager = start("dave5");
		ringIn(carol, "dave5", "call-5");
		manager.answer();
		states.awaitState("4/3000");

		erin.newCall("dave5", "call-5b", false);
		pull();
		// The busy call is expected only as a missed call for erin5, with an RJC of cause 3005
		// pushed back and a missed-call log entry.
		SdkHarness.await(() -> newCalls.contains("missed erin5 false"));
		SdkHarness.drain();
		JSONObject rjc = erin.pull().get(0);
		assertEquals("RJC call-5b 3005", rjc.getString("type") + " " + rjc.getString("id") + " " + rjc.getInt("cause"));
		RKCloudAVCallLog log = manager.getAllCallLogs().get(0);
		assertEquals("erin5 " + RKCloudAVCallLog.MISSED_CALL, log.getOtherAccount() + " " + log.getCallType());

		manager.hangup();
		states.awaitState("5/3000");
	}

	@Test
	public void videoCameraMuteAndControlEventsReachTheEngineAndTheApp() throws Exception {
		RKCloudAVManager manager = answeredCallWithCamera("6");
		// Greedy matching keeps the last callNo=<digits> after the last dail line, such as
		// callNo=41, and that text prefixes each expected engine call below.
		String callNo = engineLog().replaceAll("(?s).*dail .*(callNo=\\d+).*", "$1");

		// a landscape capture: wider than high, and no rotation
		manager.setOrientation(true);
		manager.initVideoInfo();
		assertNotNull(manager.getLocalRenderer());
		assertNotNull(manager.getRemoteRenderer());
		manager.startVideo();
		manager.stopVideo();
		// Camera 2 must never reach the engine; only the switch back to camera 1 is logged.
		manager.setCamera(2);
		manager.setCamera(1);
		manager.mute(true);
		// Waits for the mute line, the last one expected, before checking the whole log.
		SdkHarness.await(() -> engineLog().contains("mute"));
		String log = engineLog();
		for (String call : new String[] { "AddRemoteRenderer " + callNo, "ConfigVideo " + callNo + " 320x240@15", "StartVideo " + callNo,
				"StopVideo " + callNo, "SetCamera " + callNo + " camera=1 orientation=0", "SetRotation rotation=0",
				"mute " + callNo + " mute=1" }) {
			assertTrue(call, log.contains(call));
		}
		assertFalse(log.contains("camera=2"));

		states.seen.clear();
		// Five control events with values 1, 2, 2, 4 and 4 must give exactly three state reports,
		// in the order shown.
		for (int value : new int[] { 1, 2, 2, 4, 4 }) {
			manager.onEvent(4, "{\"type\":1,\"value\":" + value + "}");
		}
		SdkHarness.await(() -> states.seen.size() >= 3);
		assertEquals("[11/3000, 12/3000, 13/3000]", states.seen.toString());

		manager.hangup();
		states.awaitState("5/3000");
	}

	/** The camera is held by another app while the manager is built. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Every Camera.open under this shadow throws, as when the camera service cannot be
			// reached.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void videoWithABusyCameraIsConfiguredAtTheRequestedSize() throws Exception {
		RKCloudAVManager manager = answeredCallWithCamera("8");
		manager.initVideoInfo();
		manager.startVideo();
		// With no camera available, video is still configured at 288x352 and 15.
		assertTrue(engineLog(), engineLog().contains(" 288x352@15"));
		manager.hangup();
		states.awaitState("5/3000");
	}

	@Test
	public void callLogsAreListedNewestFirstAndDeleted() {
		RKCloudAVManager manager = start("lena7");
		// Each dial to an absent callee is awaited to its own 5/3003 before the next starts; seen
		// is cleared so every wait needs a fresh report.
		for (String callee : new String[] { "nobody7a", "NOBODY7B", "nobody7c" }) {
			states.seen.clear();
			manager.dial(callee, false, states);
			states.awaitState("5/3003");
		}
		List<RKCloudAVCallLog> logs = manager.getAllCallLogs();
		// NOBODY7B is expected back as nobody7b, so stored accounts are lower-cased.
		assertEquals("nobody7c nobody7b nobody7a",
				logs.get(0).getOtherAccount() + " " + logs.get(1).getOtherAccount() + " " + logs.get(2).getOtherAccount());

		assertTrue(manager.delCallLogById(logs.get(0).getCallId()));
		// Deleting by the upper-case account must match the lower-case entry.
		assertTrue(manager.delCallLogByAccount("NOBODY7A"));
		assertEquals("nobody7b", manager.getAllCallLogs().get(0).getOtherAccount());
		assertEquals(1, manager.getAllCallLogs().size());
		assertTrue(manager.delAllCallLog());
		assertTrue(manager.getAllCallLogs().isEmpty());
	}
}
