/*
 * Builds the callback for pulled message pages. It parses the answer's msgs array and groups the
 * texts by message type, in order of first appearance. It then stores the highest message id in
 * the logged-in user's preferences and acknowledges that id through MessageApiClient. Only after
 * that does it hand each group to the MessageCallBack registered in RKCloud for its type.
 */
package com.calvodor.sdkbase.core;

import android.content.SharedPreferences;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.request.MessageApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息拉取与确认的回调
 */
public final class CallbackFactory {
	private static final String TAG = CallbackFactory.class.getSimpleName();

	private CallbackFactory() {
	}

	/**
	 * For a pulled page, each message's text goes to the callback registered for its type, and the
	 * highest id is stored and acknowledged. A failed answer, or one without messages, changes
	 * nothing.
	 */
	public static HttpCallback create() {
		return new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				if (result.getResultCode() != 0) {
					RKCloudLog.w(TAG, "request failed, code=" + result.getResultCode());
					return;
				}

				try {
					JSONArray msgs = new JSONObject(result.getJsonResult()).optJSONArray("msgs");
					if (null == msgs || msgs.length() == 0) {
						return;
					}

					// Starting at 0, a page with ids 4, 7 and 5 gives 7. A message that lacks id,
					// type or text throws inside this loop, before anything is stored,
					// acknowledged or delivered.
					long maxMessageId = 0;
					// Insertion-ordered, so a page typed 2, 3, 2 delivers the type 2 list (first
					// and third texts) before the type 3 list.
					Map<Integer, ArrayList<String>> textsByType = new LinkedHashMap<Integer, ArrayList<String>>();
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject msg = msgs.getJSONObject(i);
						maxMessageId = Math.max(maxMessageId, msg.getLong("id"));

						int type = msg.getInt("type");
						ArrayList<String> texts = textsByType.get(type);
						if (null == texts) {
							texts = new ArrayList<String>();
							textsByType.put(type, texts);
						}
						texts.add(msg.getString("text"));
					}

					SharedPreferences preferences = SdkConfig.preferences;
					// Preferences are null before any login; the id is then not stored but is
					// still acknowledged.
					if (null != preferences) {
						preferences.edit().putLong("key_max_message_id", maxMessageId).commit();
					}
					MessageApiClient.getInstance().ackMessage(maxMessageId);

					// Delivery comes after the acknowledgement, so a callback that throws is
					// caught below with its messages already acknowledged. Groups whose type has
					// no registered callback are dropped.
					for (Map.Entry<Integer, ArrayList<String>> entry : textsByType.entrySet()) {
						RKCloud.MessageCallBack callBack = RKCloud.getMessageCallBack(entry.getKey());
						if (null != callBack) {
							callBack.onMessageReceive(entry.getValue());
						}
					}
				} catch (Exception e) {
					RKCloudLog.e(TAG, "parse messages error, info=" + e.getMessage());
				}
			}
		};
	}
}
