/*
 * Turns call-related push JSON into typed message objects and back. build reads the "type" field
 * and passes the parsed object to the static parseNotifyMsg of NCR, RJC or RMC. Each subclass
 * fills its fields through the getString/getInt/getLong helpers here and serializes itself through
 * getJson. The helpers return a default value instead of throwing, so a message with missing
 * fields still parses.
 */
package com.calvodor.av;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AVPushMsg {
	private static final String TAG = AVPushMsg.class.getSimpleName();

	/**
	 * 根据推送的JSON字符串，构造一个推送对象.
	 * 
	 * @param json
	 * 
	 * @return AVPushMsg，无法解析时返回null
	 */
	public static AVPushMsg build(String json) {
		AVPushMsg avNotifyMsg = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// JSONObject.getString throws when "type" is absent, so such a message falls into
				// the catch below and build returns null.
				final String msgtype = jsonObj.getString("type");

				// A type that matches none of the three branches leaves avNotifyMsg null.
				if (NCR.TYPE.equals(msgtype)) {
					avNotifyMsg = NCR.parseNotifyMsg(jsonObj);
				} else if (RJC.TYPE.equals(msgtype)) {
					avNotifyMsg = RJC.parseNotifyMsg(jsonObj);
				} else if (RMC.TYPE.equals(msgtype)) {
					avNotifyMsg = RMC.parseNotifyMsg(jsonObj);
				}

			} catch (Exception e) {
				RKCloudLog.e(TAG, "build -- error info=" + e.getMessage());
			}
		}

		return avNotifyMsg;
	}

	/**
	 * 取得此对象的JSONString.
	 * 
	 * @return String
	 */
	public abstract String getJson();

	/**
	 * 取得该消息的类型.
	 * 
	 * @return String
	 */
	public abstract String getType();

	/**
	 * 取得key对应的字符串值.
	 * 
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            String
	 * @return 此key对应的value，不存在时返回空串.
	 */
	static String getString(JSONObject jsonObject, String key) {
		String str = "";
		try {
			// has() is checked first, so an absent key returns the empty default without going
			// through the exception path.
			if (jsonObject.has(key)) {
				str = jsonObject.getString(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 取得key对应的整数值.
	 * 
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            String
	 * @return 此key对应的value，不存在时返回0.
	 */
	static int getInt(JSONObject jsonObject, String key) {
		int num = 0;
		try {
			// A key whose value can't be read as a number throws JSONException, which is logged,
			// and the default stays; for example {"cause":"abc"} gives 0.
			if (jsonObject.has(key)) {
				num = jsonObject.getInt(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * 取得key对应的长整数值.
	 * 
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            String
	 * @return 此key对应的value，不存在时返回0.
	 */
	static long getLong(JSONObject jsonObject, String key) {
		long num = 0;
		try {
			if (jsonObject.has(key)) {
				num = jsonObject.getLong(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
}
