/*
 * Holds one call-history row. CallLogDatabase fills the package-private fields when it reads
 * call_log and reads them when it inserts a row, while code outside the package sees only the
 * getters. The constructor is package-private, so instances are created only within this package.
 */
package com.calvodor.av;

/**
 * 通话记录
 * 
 */
public class RKCloudAVCallLog {
	/**
	 * These are the callType values; CallLogDatabase accepts any positive callType, not only these
	 * three.
	 */
	public static final int MISSED_CALL = 1;
	public static final int OUTGOING_CALL = 2;
	public static final int INCOMING_CALL = 3;

	long callId;
	String realCallId;
	String otherAccount;
	int callType;
	boolean videoCall;
	long callStartTime;
	long realCallStartTime;
	int callDuration;

	RKCloudAVCallLog() {}

	public long getCallId() {
		return callId;
	}

	public String getOtherAccount() {
		return otherAccount;
	}

	public boolean isVideoCall() {
		return videoCall;
	}

	public int getCallType() {
		return callType;
	}

	public long getCallStartTime() {
		return callStartTime;
	}

	public int getCallDuration() {
		return callDuration;
	}

	@Override
	public String toString() {
		// realCallId and realCallStartTime have no getter and appear only in this string.
		StringBuffer sbBuffer = new StringBuffer("CallLog[").append("callId=")
				.append(callId).append(", ").append("realCallId=")
				.append(realCallId).append(", ").append("number=")
				.append(otherAccount).append(", ").append("callType=")
				.append(callType).append(", ").append("isVideoCall=")
				.append(videoCall).append(", ").append("start=")
				.append(callStartTime).append(", ").append("realStart=")
				.append(realCallStartTime).append(", ").append("duration=")
				.append(callDuration).append("]");

		return sbBuffer.toString();
	}
}
