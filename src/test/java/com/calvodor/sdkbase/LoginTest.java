package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.SdkHarness;
import com.calvodor.av.RKCloudAV;
import com.calvodor.sdkbase.core.SdkConfig;
import com.calvodor.sdkbase.request.MessageApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void aWrongPwdIsRefusedAndANewUserLogsIn() throws Exception {
		SdkHarness.setUp();
		SdkHarness.Peer known = new SdkHarness.Peer("carol", "right");

		// before any login the SDK is not initialized, and a call is refused with 4
		RKCloudAV.init(null);
		SdkHarness.States states = new SdkHarness.States();
		RKCloudAV.rkCloudAVManager.dial("bob", false, states);
		assertEquals("[5/4]", states.seen.toString());

		MessageApiClient.getInstance().getProfile("key", "carol", "wrong", "pkg", "android", "15", "1.0", "mf", "md", "av");
		SdkHarness.drain();
		assertFalse(RKCloud.isSDKInitSuccess());
		assertNull(RKCloud.getUserName());
		assertNull(RKCloud.getAPIHost());

		SdkHarness.login("dora", "pw");
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals("dora", RKCloud.getUserName());
		assertEquals("pw", RKCloud.getPwd());
		assertFalse(RKCloud.getUid().isEmpty());
		assertFalse(known.uid.equals(RKCloud.getUid()));
		assertEquals(SdkHarness.server().getPort(), RKCloud.getAPIHost().getPort());

		// a login with the session and a mid
		MessageApiClient.getInstance().getProfileWithMid(SdkConfig.getSessionId(), "key", "carol", "right", "pkg", "android", "15", "1.0",
				"mf", "md", "av", "m1");
		SdkHarness.await(() -> "carol".equals(RKCloud.getUserName()));
		assertEquals(known.uid, RKCloud.getUid());
		assertEquals("right", RKCloud.getPwd());
	}
}
