/*
 * Holds the SDK's process-wide state as statics: the app context, the shared RKCloudHttpKit,
 * per-type message callbacks and the current user's login. A successful login callback calls
 * setLoginInfo. Until that happens the getters return null and isSDKInitSuccess returns false.
 * Message pulls look up getMessageCallBack by message type on the request worker thread.
 */
package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.request.MessageApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;

/**
 * SDK 全局状态：应用上下文、登录信息与各模块的消息回调
 */
public final class RKCloud {

	/**
	 * 各模块接收推送消息的回调
	 */
	public interface MessageCallBack {
		void onMessageReceive(ArrayList<String> receivedMsgs);
	}

	/**
	 * Set by the app before the SDK is used.
	 */
	public static Context context;

	public static final RKCloudHttpKit rkCloudHttpKit = new RKCloudHttpKit();

	/**
	 * A ConcurrentHashMap, so registering from the app thread and reading from the worker need no
	 * lock. It rejects null values, so registering a null callback throws, and a second put
	 * replaces the first.
	 */
	private static final Map<Integer, MessageCallBack> messageCallBacks = new ConcurrentHashMap<Integer, MessageCallBack>();

	private static volatile String userName;
	private static volatile String uid;
	private static volatile String pwd;
	private static volatile boolean sdkInitSuccess = false;

	private RKCloud() {
	}

	/**
	 * Registers the callback for the messages pulled under the given type.
	 */
	public static void setMessageCallBack(int type, MessageCallBack callBack) {
		messageCallBacks.put(type, callBack);
	}

	public static MessageCallBack getMessageCallBack(int type) {
		return messageCallBacks.get(type);
	}

	/**
	 * Kept once a login succeeded. From then on the SDK counts as initialized.
	 */
	public static void setLoginInfo(String userName, String uid, String pwd) {
		RKCloud.userName = userName;
		RKCloud.uid = uid;
		RKCloud.pwd = pwd;
		// Set last and never reset in this class, so once true it stays true even after a later
		// login replaces the user.
		sdkInitSuccess = true;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getUid() {
		return uid;
	}

	public static String getPwd() {
		return pwd;
	}

	public static boolean isSDKInitSuccess() {
		return sdkInitSuccess;
	}

	public static HttpHost getAPIHost() {
		return MessageApiClient.getInstance().getApiHost();
	}
}
