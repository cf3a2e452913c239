/*
 * Plain public fields that describe the current call, with no logic of their own.
 */
package com.calvodor.av;

/**
 * 当前通话信息
 */
public class RKCloudAVCallInfo {
	public String peerAccount; // 对端帐号
	public boolean isCaller; // 是否为呼叫方
	public int callState; // 通话状态
	public long callStartTime; // 呼叫时间
	public long callAnswerTime; // 接通时间，未接通时为0
	public boolean isVideoCall; // 是否视频通话
	public boolean isCurrVideoOpen; // 视频当前是否打开
}
