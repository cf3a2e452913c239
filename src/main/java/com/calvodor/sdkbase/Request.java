/*
 * Describes one HTTP call for RequestQueue. Type, host and path are fixed; params, a free object,
 * the callback and the method can be changed, and the method defaults to GET. Null params send no
 * form at all.
 */
package com.calvodor.sdkbase;

import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 一次 API 请求
 */
public class Request {

	public enum RequestType {
		DEFAULT, MESSAGE
	}

	public enum Method {
		GET, POST
	}

	public final int type;
	/**
	 * A null host is sent to the API host that the request queue was given.
	 */
	public final HttpHost host;
	public final String path;

	public HashMap<String, String> params;
	public Object obj;
	public HttpCallback mHttpCallback;
	public String requesterId;
	public RequestType requestType = RequestType.DEFAULT;
	public Method method = Method.GET;

	public Request(int type, HttpHost host, String path) {
		this.type = type;
		this.host = host;
		this.path = path;
	}
}
