/*
 * Checks AVPushMsg.build. Each NCR, RJC and RMC JSON must come back as its own subclass, with the
 * same type and the same JSON. Input that is empty, not JSON, has no type or has an unknown type
 * must give null.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVPushMsgTest {

	@Test
	public void eachTypeBuildsItsClassAndReadsBack() throws Exception {
		String ncr = "{\"type\":\"NCR\",\"srcname\":\"amy\",\"src\":\"7\",\"rs\":\"r\",\"id\":\"c1\",\"isvideo\":1,\"time\":5}";
		String rjc = "{\"type\":\"RJC\",\"srcname\":\"amy\",\"src\":\"7\",\"id\":\"c1\",\"time\":5,\"cause\":3004}";
		String rmc = "{\"type\":\"RMC\",\"srcname\":\"amy\",\"src\":\"7\",\"id\":\"c1\",\"time\":5,\"isvideo\":1}";
		for (String json : new String[] { ncr, rjc, rmc }) {
			AVPushMsg msg = AVPushMsg.build(json);
			assertEquals(new JSONObject(json).getString("type"), msg.getType());
			// Both sides go through JSONObject, so differences in whitespace do not count.
			assertEquals(new JSONObject(json).toString(), new JSONObject(msg.getJson()).toString());
		}
		assertTrue(AVPushMsg.build(ncr) instanceof NCR);
		// isvideo 1 must read as true for NCR and RMC, and the RJC cause must read as the number
		// 3004.
		assertTrue(((NCR) AVPushMsg.build(ncr)).isVideoCall);
		assertEquals(3004, ((RJC) AVPushMsg.build(rjc)).cause);
		assertTrue(((RMC) AVPushMsg.build(rmc)).isVideoCall);
	}

	@Test
	public void unreadableMessagesGiveNull() {
		assertNull(AVPushMsg.build(""));
		assertNull(AVPushMsg.build("not json"));
		assertNull(AVPushMsg.build("{\"id\":\"c1\"}"));
		assertNull(AVPushMsg.build("{\"type\":\"XYZ\"}"));
	}
}
