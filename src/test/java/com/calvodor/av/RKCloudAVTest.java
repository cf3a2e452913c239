package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RKCloudAVTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.setUp();
	}

	@Test
	public void initGivesTheUsersManagerAndUnInitClearsIt() {
		SdkHarness.login("erin", "pw");
		RKCloudAV.init(null);
		assertTrue(RKCloudAV.rkCloudAVManager.getAllCallLogs().isEmpty());

		// a callee who never logged in leaves an outgoing entry
		SdkHarness.States states = new SdkHarness.States();
		RKCloudAV.rkCloudAVManager.dial("nobody", false, states);
		states.awaitState("5/3003");
		assertEquals(1, RKCloudAV.rkCloudAVManager.getAllCallLogs().size());

		RKCloudAV.unInit();
		assertNull(RKCloudAV.rkCloudAVManager);

		// started again for the same user, the call log is there again
		RKCloudAV.init(null);
		assertEquals(1, RKCloudAV.rkCloudAVManager.getAllCallLogs().size());
		RKCloudAV.unInit();
	}

	@Test
	public void ringsAreKeptPerUserAndOnlyInKnownFormats() {
		SdkHarness.login("frank", "pw");
		RKCloudAV.init(null);
		RKCloudAVManager manager = RKCloudAV.rkCloudAVManager;
		assertEquals("", manager.getInCallRing());
		assertTrue(manager.setInCallRing("ring.mp3"));
		assertTrue(manager.setOutCallRing("back.ogg"));
		assertFalse(manager.setInCallRing("ring.txt"));
		assertFalse(manager.setOutCallRing("ring"));
		assertEquals("ring.mp3", manager.getInCallRing());
		assertEquals("back.ogg", manager.getOutCallRing());

		SdkHarness.login("gina", "pw");
		RKCloudAV.init(null);
		assertEquals("", RKCloudAV.rkCloudAVManager.getInCallRing());

		SdkHarness.login("frank", "pw");
		RKCloudAV.init(null);
		manager = RKCloudAV.rkCloudAVManager;
		assertEquals("ring.mp3", manager.getInCallRing());
		assertEquals("back.ogg", manager.getOutCallRing());
		assertTrue(manager.setInCallRing(""));
		assertEquals("", manager.getInCallRing());
	}
}
