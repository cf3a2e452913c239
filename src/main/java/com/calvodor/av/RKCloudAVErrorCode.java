package com.calvodor.av;

import com.calvodor.sdkbase.RKCloudErrorCode;

/**
 * this class describe audio  video's errorcode
 *
 */
public class RKCloudAVErrorCode extends RKCloudErrorCode {

	// 无解错误
	public static final int AV_NO_REASON = 3000;

	// 详细错误
	public static final int AV_CANNOT_CALL_OWN = 3001; // 不能呼叫本人
	/**
	 * Numbering skips 3002 and 3010–3019. New codes must not reuse taken values, including those
	 * from RKCloudErrorCode.
	 */
	public static final int AV_CALLEE_UNLINE = 3003; // 对方不在线
	public static final int AV_CALLEE_REJECT = 3004; // 对方拒绝
	public static final int AV_CALLEE_BUSY = 3005; // 对方正忙
	public static final int AV_CALLEE_NO_ANSWER = 3006; // 对方无人接听
	public static final int AV_CALLEE_ANSWER_TIMEOUT = 3007; // 接听超时
	public static final int AV_CALLER_CANCEL = 3008; // 用户自己取消
	public static final int AV_CALL_OTHER_FAIL = 3009; // 其它原因
	public static final int AV_CALLING_NOT_EXIST = 3020; // 无可用通话
	public static final int AV_MICROPHONE_NOT_OPEN = 3021; //麦克风没有打开
	public static final int AV_CAMERA_NOT_OPEN = 3022; //摄像头没有打开
}
