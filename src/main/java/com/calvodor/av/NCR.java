package com.calvodor.av;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼叫 消息
 * 
 */

class NCR extends AVPushMsg {
	/**
	 * build() sends messages whose "type" equals this value to this class.
	 */
	public static final String TYPE = "NCR"; // 请求音视频通话

	public String srcname = null; // 主叫人姓名
	public String src = null; // 主叫人帐号
	public String rs = null; // 消息接收人帐号
	public String callId = null; // 本次音视频请求 ID
	public boolean isVideoCall = false; // 是否是视频通话
	public long time = 0; // 呼叫时间戳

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

			// JSONObject.put drops a key whose value is null, so a null field is left out and
			// parses back as "".
			jsonObject.put("srcname", srcname);
			jsonObject.put("src", src);
			jsonObject.put("rs", rs);
			jsonObject.put("id", callId);
			// The flag travels as 1 or 0. Any other number, or a missing key, parses back as
			// false.
			jsonObject.put("isvideo", isVideoCall ? 1 : 0);
			jsonObject.put("time", time);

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
	 * parse the json to NCR class
	 * 
	 * @param jsonObj
	 * @return the parsed message
	 */
	public static AVPushMsg parseNotifyMsg(JSONObject jsonObj) {
		NCR avRequest = new NCR();
		avRequest.srcname = getString(jsonObj, "srcname");
		avRequest.src = getString(jsonObj, "src");
		avRequest.rs = getString(jsonObj, "rs");
		avRequest.callId = getString(jsonObj, "id");
		avRequest.isVideoCall = getInt(jsonObj, "isvideo") == 1;
		avRequest.time = getLong(jsonObj, "time");

		return avRequest;
	}
}
