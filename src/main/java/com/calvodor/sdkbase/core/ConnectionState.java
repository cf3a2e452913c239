/*
 * Lazily created singleton behind a synchronized getInstance. Its only job is to report the fixed
 * per-pull message limit.
 */
package com.calvodor.sdkbase.core;

import android.content.Context;

/**
 * 连接状态
 */
public final class ConnectionState {
	// 每次拉取消息的最大条数
	private static final int MESSAGE_LIMIT = 20;

	private static ConnectionState instance;

	private ConnectionState() {
	}

	/**
	 * The limit is the same on every connection, so the context is not kept.
	 */
	public static synchronized ConnectionState getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectionState();
		}
		return instance;
	}

	public int getMessageLimit() {
		return MESSAGE_LIMIT;
	}
}
