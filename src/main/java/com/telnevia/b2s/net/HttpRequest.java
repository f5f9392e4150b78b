package com.telnevia.b2s.net;

import app.http.HttpCenter;
import app.http.HttpConstants;
import app.http.HttpItem;
import app.http.RequestParams;

import java.io.File;

/**
 * One call to the backend, set up by chained calls and sent with send(tag).
 * <p>
 * The params go as a UTF-8 form POST (multipart once a file is added), together with the common
 * params and their signature (CommonParams.fillCommonParams). The reply
 * {"code":..,"msg":..,"data":..} comes back on the main thread as a BaseResponse whose code is
 * the request code and whose body is the params sent:
 * <ul>
 * <li>status ApiCodes.STATUS_OK: onHttpOK(msg, response);</li>
 * <li>any other status: onHttpError(requestCode, status, msg, null), when the callback is an
 * ApiCallback;</li>
 * <li>no reply, or one that is not a JSON object: onHttpError(requestCode, CODE_GENERAL_ERROR,
 * DEFAULT_ERROR_MESSAGE, the exception or null).</li>
 * </ul>
 * Upload progress goes to a callback that also implements HttpProgressListener. The tag given to
 * send groups requests: HttpCenter.cancelRequests(tag) cancels them, and a cancelled request calls
 * back nothing. Needs HttpCenter.createInstance first.
 */
public class HttpRequest implements ApiCodes {

	/**
	 * Receives replies with status STATUS_OK. The return value is not used.
	 */
	public interface HttpOkListener {
		boolean onHttpOK(String msg, BaseResponse response);
	}

	/**
	 * Receives every other outcome of a request.
	 */
	public interface ApiCallback {
		void onHttpError(int requestCode, int errCode, String msg, Throwable e);
	}

	public interface HttpCallback extends HttpOkListener, ApiCallback {
	}

	/**
	 * Bytes sent so far of a multipart upload, and its whole length.
	 */
	public interface HttpProgressListener {
		void onProgress(int requestCode, long current, long total);
	}

	/**
	 * Replies are always read into a BaseResponse; this type only names the argument of setParser.
	 */
	public interface ResultParser {
	}

	private final HttpItem item = new HttpItem();
	private int requestCode;
	private HttpOkListener callback;

	private final HttpConstants.ProgressAndResultListener listener = new HttpConstants.ProgressAndResultListener() {

		@Override
		public void onStringResult(HttpItem sender, int responseCode, String text, Exception e) {
			onResult(text, e);
		}

		@Override
		public void onDownloadProgress(HttpItem sender, long current, long total) {
			if (callback instanceof HttpProgressListener)
				((HttpProgressListener) callback).onProgress(requestCode, current, total);
		}
	};

	public HttpRequest() {
		item.setCallback(listener);
	}

	public HttpRequest setUrl(String url) {
		item.setUrl(url);
		return this;
	}

	/**
	 * A null callback makes the request silent.
	 */
	public HttpRequest setCallback(HttpOkListener callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Comes back as BaseResponse.code and as the first argument of onHttpError.
	 */
	public HttpRequest setRequestCode(int code) {
		this.requestCode = code;
		return this;
	}

	public HttpRequest addParam(String name, String value) {
		item.getParams().put(name, value);
		return this;
	}

	public HttpRequest addParam(String name, int value) {
		item.getParams().put(name, value);
		return this;
	}

	public HttpRequest addParam(String name, long value) {
		item.getParams().put(name, value);
		return this;
	}

	public HttpRequest addParam(String name, double value) {
		item.getParams().put(name, value);
		return this;
	}

	/**
	 * Makes the request multipart.
	 */
	public HttpRequest addParam(String name, File file) {
		item.getParams().putFile(name, file);
		return this;
	}

	public RequestParams getParams() {
		return item.getParams();
	}

	public HttpRequest setParser(ResultParser parser) {
		return this;
	}

	/**
	 * Adds the common params and the sign, then posts. Any earlier send of this request is dropped.
	 */
	public void send(Object tag) {
		CommonParams.getInstance().fillCommonParams(item.getParams());
		item.setClient(HttpCenter.getCallbackHandler()).setAttachment(tag);
		item.restart();
	}

	/**
	 * No callback follows; the request also leaves its tag's group.
	 */
	public void cancel() {
		cancel(true);
	}

	/**
	 * No callback follows; with leaveGroup false the request stays listed under its tag until the
	 * tag is cancelled.
	 */
	public void cancel(boolean leaveGroup) {
		item.cancel(leaveGroup);
	}

	private void onResult(String text, Exception e) {
		if (callback == null)
			return;

		BaseResponse response = new BaseResponse();
		response.code = requestCode;
		response.body = item.getParams();
		Exception error = e;
		if (error == null) {
			try {
				response.parseResponse(text);
			} catch (Exception ex) {
				error = ex;
			}
		}

		if (error != null || response.root == null) {
			if (callback instanceof ApiCallback)
				((ApiCallback) callback).onHttpError(requestCode, CODE_GENERAL_ERROR, DEFAULT_ERROR_MESSAGE, error);
			return;
		}

		int status = response.getCode();
		if (status == STATUS_OK)
			callback.onHttpOK(response.getMessage(), response);
		else if (callback instanceof ApiCallback)
			((ApiCallback) callback).onHttpError(requestCode, status, response.getMessage(), null);
	}
}
