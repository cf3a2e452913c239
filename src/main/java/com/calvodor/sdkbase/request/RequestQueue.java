/*
 * Sends HTTP requests one at a time. enqueue hands each Request to a single worker thread, which
 * calls send and passes the Result to the request's callback on that thread. send uses the
 * request's host, or the stored API host when that is null. It encodes params as a form for the
 * query or the POST body, and builds a Result whose code comes from the HTTP status or from the
 * JSON code field.
 */
package com.calvodor.sdkbase.request;

import android.content.Context;

import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.json.JSONObject;

/**
 * 请求队列：在工作线程中按顺序发送 HTTP 请求
 */
final class RequestQueue {
	private static final String TAG = RequestQueue.class.getSimpleName();

	// 连接或解析失败时的结果码
	private static final int CONNECTION_FAILED = -1;

	private static RequestQueue instance;

	/**
	 * One core and one maximum thread over an unbounded FIFO queue, so requests run strictly in
	 * submission order and none is rejected.
	 */
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());

	// 未指定主机的请求发往该地址
	private volatile HttpHost apiHost;

	private RequestQueue() {
	}

	/**
	 * The context is unused; the first call creates the single instance.
	 */
	static synchronized RequestQueue getInstance(Context context) {
		if (instance == null) {
			instance = new RequestQueue();
		}
		return instance;
	}

	/**
	 * Sends on the worker thread and hands the result to the request's callback there.
	 */
	void enqueue(final Request req) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Result result = send(req);
				if (null != req.mHttpCallback) {
					req.mHttpCallback.onThreadResponse(result);
				}
			}
		});
	}

	void enqueueMessage(Request req) {
		enqueue(req);
	}

	/**
	 * Drops the requests that have not been sent yet.
	 */
	void cancelAll() {
		// Only waiting tasks are removed; a request already being sent still completes and calls
		// its callback.
		worker.getQueue().clear();
	}

	void setApiHost(String apiAddress) {
		// Expects host:port, so h:8080 gives host h and port 8080. Without a colon the index
		// throws, and a non-numeric port throws NumberFormatException.
		String[] hostAddress = apiAddress.split(":");
		apiHost = new HttpHost(hostAddress[0], Integer.parseInt(hostAddress[1]));
	}

	/**
	 * Sends on the caller's thread. The server's JSON answer carries the result code in "code".
	 */
	Result send(Request req) {
		// If neither host is set, host is null and the dereference below throws, which the catch
		// turns into code -1.
		HttpHost host = (null != req.host) ? req.host : apiHost;
		HttpURLConnection connection = null;
		try {
			String form = encode(req.params);
			boolean post = (req.method == Request.Method.POST);
			// For GET the form becomes the query: path /p with a=1 and b=x y appends /p?a=1&b=x+y,
			// with pairs in HashMap order. For POST the URL stays bare and the form goes in the
			// body.
			String url = host.toURI() + req.path + ((!post && form.length() > 0) ? "?" + form : "");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}

			// Any status other than 200, such as 404, becomes the result code itself, with no
			// JSON.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new Result(connection.getResponseCode(), null, req);
			}
			String json = read(connection.getInputStream());
			// A 200 body that is not JSON, or that lacks an integer code, throws and ends as -1.
			return new Result(new JSONObject(json).getInt("code"), json, req);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "send " + req.path + " failed, info=" + e.getMessage());
			return new Result(CONNECTION_FAILED, null, req);
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Skips pairs whose value is null and URL-encodes keys and values as UTF-8, turning spaces
	 * into +. Null or empty params give an empty string.
	 */
	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (null != params) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (null == param.getValue()) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return form.toString();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Collects every chunk until the stream ends and decodes once at the end, so a multi-byte
		// character split across reads stays intact.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
