package com.calvodor.av;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 拒绝，挂断，取消请求消息
 * 
 */
class RJC extends AVPushMsg {
	/**
	 * build() sends messages whose "type" equals this value to this class.
	 */
	public static final String TYPE = "RJC";

	/**
	 * These are the numeric codes carried in "cause", written here as text.
	 */
	public static final String CAUSE_REJECT = "1"; // 主动拒绝
	public static final String CAUSE_IN_CALL = "2"; // 已经在通话中
	public static final String CAUSE_OTHER = "255"; // 其他

	public String callId = null; // 本次音视频请求 ID
	public String srcname = null; // 主叫人姓名
	public String src = null; // 主叫人帐号
	public long time = 0; // 取消呼叫的时间戳
	/**
	 * Read with getInt, so an absent or unreadable cause becomes 0, which matches none of the
	 * CAUSE_ codes.
	 */
	public int cause; // 取消呼叫的原因

	/**
	 * get the json
	 * 
	 * @return the json string, or an empty string on error
	 */
	@Override
	public String getJson() {
		String string = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", TYPE);
			// Unlike NCR, there is no rs or isvideo. Keys must match parseNotifyMsg to round-trip.
			jsonObject.put("srcname", srcname);
			jsonObject.put("src", src);
			jsonObject.put("id", callId);
			jsonObject.put("time", time);
			jsonObject.put("cause", cause);

			string = jsonObject.toString();
		} catch (JSONException e) {
			RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
		}

		return string;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * parse the json to RJC class
	 * 
	 * @param jsonObj
	 * @return the parsed message
	 */
	public static AVPushMsg parseNotifyMsg(JSONObject jsonObj) {
		RJC avReject = new RJC();
		avReject.callId = getString(jsonObj, "id");
		avReject.src = getString(jsonObj, "src");
		avReject.srcname = getString(jsonObj, "srcname");
		avReject.time = getLong(jsonObj, "time");
		avReject.cause = getInt(jsonObj, "cause");

		return avReject;
	}
}
