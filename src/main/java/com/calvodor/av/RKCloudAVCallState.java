package com.calvodor.av;

/**
 * audio visual module calling status class.
 *
 */
public class RKCloudAVCallState
{	
	public static final int AV_CALL_STATE_IDLE = 0; // 闲置
	public static final int AV_CALL_STATE_PREPARING = 1; // 准备
	public static final int AV_CALL_STATE_RINGBACK = 2; // 呼出
	public static final int AV_CALL_STATE_RINGIN = 3; // 呼入
	public static final int AV_CALL_STATE_ANSWER = 4; // 接听
	public static final int AV_CALL_STATE_HANGUP = 5; // 挂断
	
	/**
	 * Video states start at 11, apart from the call states 0–5. 14 comes after the video range.
	 */
	public static final int AV_CALL_STATE_VIDEO_INIT = 11;
	public static final int AV_CALL_STATE_VIDEO_START = 12;
	public static final int AV_CALL_STATE_VIDEO_STOP = 13;
	
	public static final int AV_CALL_STATE_ILLEGAL_RECEIVER = 14; // 非法账号
}
