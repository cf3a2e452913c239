package com.calvodor.av;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备占用消息
 */
class RMC extends AVPushMsg {
	/**
	 * build() sends messages whose "type" equals this value to this class.
	 */
	public static final String TYPE = "RMC"; // 设备占用通讯

	public String callId = null; // 本次音视频请求 ID
	public String srcname = null; // 主叫人姓名
	public String src = null; // 主叫人帐号
	public long time = 0; // 呼叫时间戳
	public boolean isVideoCall = false; // 是否是视频通话

	/**
	 * get the json.
	 * 
	 * @return the json string, or an empty string on error
	 */
	@Override
	public String getJson() {
		String string = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", TYPE);
			jsonObject.put("srcname", srcname);
			jsonObject.put("src", src);
			jsonObject.put("id", callId);
			jsonObject.put("time", time);
			// isvideo is written as 1 or 0. There is no rs key, as in RJC.
			jsonObject.put("isvideo", isVideoCall ? 1 : 0);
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
	 * parse the json to RMC class.
	 * 
	 * @param jsonObj
	 * @return the parsed message
	 */
	public static AVPushMsg parseNotifyMsg(JSONObject jsonObj) {
		RMC avOccupy = new RMC();
		avOccupy.callId = getString(jsonObj, "id");
		avOccupy.src = getString(jsonObj, "src");
		avOccupy.srcname = getString(jsonObj, "srcname");
		avOccupy.time = getLong(jsonObj, "time");
		// A missing isvideo, or any value other than 1, reads as an audio call.
		avOccupy.isVideoCall = jsonObj.has("isvideo") ? getInt(jsonObj, "isvideo") == 1
				: false;

		return avOccupy;
	}
}
