/*
 * Exercises CallLogDatabase directly. Each test opens a new database named with System.nanoTime,
 * so rows never carry over between tests. It checks newest-first listing, deletion by id, by
 * account and of everything, and which rows addCallLog refuses.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {
	private CallLogDatabase db;

	@Before
	public void open() {
		db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.open("call_log_" + System.nanoTime());
	}

	private static RKCloudAVCallLog log(String callId, String account) {
		RKCloudAVCallLog callLog = new RKCloudAVCallLog();
		callLog.realCallId = callId;
		callLog.otherAccount = account;
		callLog.callType = RKCloudAVCallLog.OUTGOING_CALL;
		// Every row shares this start time, so the expected newest-first order cannot come from
		// the start time alone.
		callLog.callStartTime = 1000L;
		return callLog;
	}

	@Test
	public void rowsComeBackNewestFirstAndAreDeletedByIdAccountAndAll() {
		assertTrue(db.addCallLog(log("c1", "amy")));
		assertTrue(db.addCallLog(log("c2", "bo")));
		assertTrue(db.addCallLog(log("c3", "amy")));
		List<RKCloudAVCallLog> logs = db.queryAllCallLogs();
		assertEquals("c3 c2 c1", logs.get(0).realCallId + " " + logs.get(1).realCallId + " " + logs.get(2).realCallId);

		assertTrue(db.deleteCallLogById(logs.get(1).getCallId()));
		// Deleting the same id a second time reports false.
		assertFalse(db.deleteCallLogById(logs.get(1).getCallId()));
		// Upper-case AMY must remove both amy rows, so account matching ignores case; with c2
		// already gone, the table is then empty.
		assertTrue(db.deleteCallLogsByAccount("AMY"));
		assertTrue(db.queryAllCallLogs().isEmpty());

		assertTrue(db.addCallLog(log("c4", "cy")));
		assertTrue(db.deleteAllCallLogs());
		assertTrue(db.queryAllCallLogs().isEmpty());
	}

	@Test
	public void rowsWithoutAccountOrCallIdOrWithARepeatedCallIdAreRefused() {
		assertFalse(db.addCallLog(log("c1", "")));
		assertFalse(db.addCallLog(log("", "amy")));
		assertTrue(db.addCallLog(log("c1", "amy")));
		// A repeated realCallId is refused even when the account differs.
		assertFalse(db.addCallLog(log("c1", "bo")));
		assertEquals(1, db.queryAllCallLogs().size());
	}
}
