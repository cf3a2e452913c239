package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calvodor.SdkHarness;
import com.calvodor.sdkbase.request.MessageApiClient;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private static Request getRs(String dest) {
		Request req = new Request(0, null, "/2.0/getRs.do");
		req.params = new HashMap<String, String>();
		req.params.put("dest", dest);
		return req;
	}

	private static int status(Result result) throws Exception {
		assertEquals(0, result.getResultCode());
		return new JSONObject(result.getJsonResult()).getInt("status");
	}

	@Test
	public void aRequestWithoutHostGoesToTheLoginsApiHostWithTheSessionAndType() throws Exception {
		SdkHarness.setUp();
		new SdkHarness.Peer("kate", "pw");
		SdkHarness.login("jack", "pw");
		assertEquals(1, status(MessageApiClient.sendRequestSync(getRs("kate"))));
		assertEquals(0, status(MessageApiClient.sendRequestSync(getRs("nobody"))));

		// sent under type 5, it is pulled back under type 5
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		RKCloud.setMessageCallBack(5, received::addAll);
		Request push = new Request(0, null, "/2.0/pushMessage.do");
		push.params = new HashMap<String, String>();
		push.params.put("dest", "jack");
		push.params.put("text", "hello");
		MessageApiClient.sendRequestWithType(push, 5);
		MessageApiClient.getInstance().getMessage();
		SdkHarness.await(() -> received.contains("hello"));

		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		MessageApiClient.setHostAddress("127.0.0.1:" + deadPort);
		assertNotEquals(0, MessageApiClient.sendRequestSync(getRs("kate")).getResultCode());
	}
}
