/*
 * Builds HTTP requests for the messaging API and hands them to one shared RequestQueue. The
 * singleton's constructor reads the context, queue and default host from SdkConfig, so SdkConfig
 * must be filled in before the first getInstance call. Profile requests go to the default host,
 * while message acks and fetches go to apiHost, which stays null until setApiHost is called and is
 * cleared again by reset. The static send helpers use the static queue field, which only the
 * constructor assigns, so getInstance must have run before they are called.
 */
package com.calvodor.sdkbase.request;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.core.CallbackFactory;
import com.calvodor.sdkbase.core.ConnectionState;
import com.calvodor.sdkbase.core.RequestEndpoint;
import com.calvodor.sdkbase.core.SdkConfig;

import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 应用接入 API 连接客户端
 */
public final class MessageApiClient {
	private String logTag = getClass().getSimpleName();

	private Context context;

	private static MessageApiClient instance;

	/**
	 * Target of both profile requests; fixed once in the constructor.
	 */
	private HttpHost defaultHost = null;
	
	/**
	 * Target of ackMessage and getMessage; null until setApiHost runs and set back to null by
	 * reset.
	 */
	private HttpHost apiHost;
	
	public final HttpHost getApiHost() {
		return apiHost;
	}

	/**
	 * Static so the static helpers below can reach the queue without an instance.
	 */
	private static RequestQueue requestQueue = null;

	private MessageApiClient() {
		super();
		requestQueue = RequestQueue.getInstance(SdkConfig.context);
		this.context = SdkConfig.context;
		// With a non-empty SdkConfig.host, a positive port gives host:port and any other port uses
		// the single-argument HttpHost constructor; with an empty host, the built-in fallback on
		// port 8080 is used.
		if (!TextUtils.isEmpty(SdkConfig.host)) {
			if (SdkConfig.port > 0) {
				defaultHost = new HttpHost(SdkConfig.host, SdkConfig.port);
			} else {
				defaultHost = new HttpHost(SdkConfig.host);
			}
		} else {
			defaultHost = new HttpHost("api.service.example", 8080);
		}
	}

	/**
	 * 获取单例
	 */
	public static MessageApiClient getInstance() {
		if (instance == null) {
			instance = new MessageApiClient();
		}
		return instance;
	}

	public final void setApiHost(String apiAddress) {
		String[] hostAddress = apiAddress.split(":");
		this.apiHost = new HttpHost(hostAddress[0], Integer.parseInt(hostAddress[1]));
	}

	public final void getProfile(String key, String username, String pwd, String pkgnm, String os, String osv, String sdkver, String mf, String md,
			String cap) {
		Request req = new Request(RequestEndpoint.PROFILE, defaultHost, "/3.1/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);

		// Keeps the user name and password on the request in obj, apart from the form parameters.
		HashMap<String, String> obj = new HashMap<String, String>();
		obj.put("userName", username);
		obj.put("pwd", pwd);

		req.obj = obj;
		req.params = params;

		req.mHttpCallback = ProfileCallbackFactory.create();
		requestQueue.enqueue(req);
	}

	public final void getProfileWithMid(String token, String key, String username, String pwd, String pkgnm, String os, String osv, String sdkver,
			String mf, String md, String cap, String mid) {
		Request req = new Request(RequestEndpoint.PROFILE_WITH_MID, defaultHost, "/3.1/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ss", token);
		params.put("key", key);
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);

		HashMap<String, String> obj = new HashMap<String, String>();
		// mid is sent, and recorded in obj, only when it is non-null and non-empty.
		if (!TextUtils.isEmpty(mid)) {
			params.put("mid", mid);
			obj.put("mid", mid);
		}

		obj.put("userName", username);
		obj.put("pwd", pwd);
		req.obj = obj;
		req.params = params;

		req.mHttpCallback = ProfileCallbackFactory.create();
		requestQueue.enqueue(req);
	}

	/**
	 * 推送确认请求
	 * 
	 * @param messageLabel
	 */
	public final void ackMessage(long messageLabel) {
		Request req = new Request(RequestEndpoint.ACK_MESSAGE, apiHost, "/3.1/ackMessage.do");

		// 添加请求键/值 参数
		req.params = new HashMap<String, String>();

		req.params.put("ss", SdkConfig.getSessionId());
		req.params.put("sl", String.valueOf(messageLabel));

		req.mHttpCallback = CallbackFactory.create();

		requestQueue.enqueue(req);
	}

	/**
	 * 获取通知请求
	 * 
	 */
	public final void getMessage() {
		if(SdkConfig.preferences == null) {
			RKCloudLog.e(logTag, "getMessage do nothing, because config was null.");
			return;
		}
		
		if(apiHost == null) {
			RKCloudLog.e(logTag, "getMessage do nothing, because apiHost was null.");
			return;
		}
		
		// Fetching resumes after the highest stored message id, or from 0 when none has been
		// stored.
		long maxMessageId = SdkConfig.preferences.getLong("key_max_message_id", 0L);
		int limit = ConnectionState.getInstance(context).getMessageLimit();

		Request req = new Request(RequestEndpoint.GET_MESSAGE, apiHost, "/3.1/getMessage.do");

		req.params = new HashMap<String, String>();
		req.params.put("ss", SdkConfig.getSessionId());
		req.params.put("sl", String.valueOf(maxMessageId));
		req.params.put("l", String.valueOf(limit));

		req.requesterId = "RKCLOUD_GET_MESSAGE";
		req.requestType = Request.RequestType.MESSAGE;
		req.mHttpCallback = CallbackFactory.create();
		
		// Fetches go through enqueueMessage, unlike the other requests, which use enqueue.
		requestQueue.enqueueMessage(req);
	}
	
	/**
	 * After this, getMessage returns early until setApiHost is called again.
	 */
	public final void reset() {
		this.apiHost = null;
		requestQueue.cancelAll();
	}

	/**
	 * 异步请求
	 * 
	 * @param req
	 * @param ptype
	 */
	public static void sendRequestWithType(Request req, int ptype) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}

		// Overwrites any ss or ptype the caller already put in params.
		req.params.put("ss", SdkConfig.getSessionId());
		req.params.put("ptype", String.valueOf(ptype));

		requestQueue.enqueue(req);
	}

	/**
	 * 同步请求
	 * 
	 * @param req
	 */
	public static Result sendRequestSync(Request req) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}

		req.params.put("ss", SdkConfig.getSessionId());
		// The synchronous path always sends ptype "1" and returns the queue's result directly.
		req.params.put("ptype", "1");

		return requestQueue.send(req);
	}

	public static void setHostAddress(String apiAddress) {
		// Passes the address to the queue only; this client's apiHost field is left unchanged.
		requestQueue.setApiHost(apiAddress);
	}

}
