package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import com.calvodor.SdkHarness;
import com.calvodor.sdkbase.request.MessageApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagePullTest {

	@Test
	public void aPushedMessageReachesItsTypesCallbackOnce() throws Exception {
		SdkHarness.setUp();
		SdkHarness.Peer sender = new SdkHarness.Peer("ivan", "pw");
		SdkHarness.login("hank", "pw");
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		RKCloud.setMessageCallBack(RKCloudHttpKit.PTYPE_AV, received::addAll);

		sender.push("hank", new JSONObject().put("type", "X").put("n", 1));
		MessageApiClient.getInstance().getMessage();
		SdkHarness.await(() -> received.size() == 1);
		assertEquals(1, new JSONObject(received.get(0)).getInt("n"));

		MessageApiClient.getInstance().getMessage();
		SdkHarness.drain();
		assertEquals(1, received.size());

		// after a reset nothing is pulled until the next login
		MessageApiClient.getInstance().reset();
		sender.push("hank", new JSONObject().put("type", "X").put("n", 2));
		MessageApiClient.getInstance().getMessage();
		SdkHarness.drain();
		assertEquals(1, received.size());
		SdkHarness.login("hank", "pw");
		MessageApiClient.getInstance().getMessage();
		SdkHarness.await(() -> received.size() == 2);
	}
}
