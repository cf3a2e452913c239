/*
 * Immutable outcome of one request: the result code, the raw JSON body and the Request it answers.
 * RequestQueue leaves the JSON null when the HTTP status is not 200 or the call failed.
 */
package com.calvodor.sdkbase;

/**
 * 请求结果：结果码（0 为成功）、服务器返回的 JSON 与所属的请求
 */
public class Result {
	private final int resultCode;
	private final String jsonResult;
	private final Request request;

	public Result(int resultCode, String jsonResult, Request request) {
		this.resultCode = resultCode;
		this.jsonResult = jsonResult;
		this.request = request;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getJsonResult() {
		return jsonResult;
	}

	public Request getRequest() {
		return request;
	}
}
