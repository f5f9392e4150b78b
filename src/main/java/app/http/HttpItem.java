/*
 * Describes one asynchronous HTTP request and carries it through send, retry, cancel and result
 * delivery. Callers configure it with the chained setters. A RequestCallback client supplies the
 * async HTTP client and routes every message: network callbacks from the listener become MSG_*
 * codes through dispatch, and the client returns them through onTask, where retries call send and
 * results reach the BaseListener as a string or a byte array. The in-flight Future is swapped
 * under a lock, so only one of send, cancel and the callbacks takes a given task. The mode field
 * decides both how the request is built and how the response is consumed.
 */
package app.http;

import android.util.Log;

import ext.cache.CacheException;
import app.ext.frame.DelayedTaskQueue;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.Future;

/**
 * Http请求数据类
 */
public class HttpItem implements HttpConstants, HttpConstants.FullListener, DelayedTaskQueue.TaskCallback
{
	// low byte: request method (0 = GET, 1 = POST); high byte: response handling (0 = string/bytes, 256 = download to file)
	protected int mode = 1;

	/**
	 * Byte position to resume a download from. When it is positive in download mode it becomes a
	 * Range header, and a negative value makes prepareResume read it from the meta file.
	 */
	protected long offset = 0;
	
	/**
	 * Decremented on each MSG_RETRY, and failed only schedules a retry while it is above zero.
	 * With the default of 5, up to five resends follow the first attempt.
	 */
	protected int retries = 5;
	/**
	 * Earliest time for the next resend. It is set to now plus 1000 ms just before each send.
	 */
	protected long retryAt = 0;

	protected String charset = "UTF-8";
	protected String url;
	protected File file;
	protected RequestParams params;

	protected Object attachment;            //附加数据

	protected int tag;

	/**
	 * Holds {current, total}. updateProgress and prepareResume keep the total at least 1, so a
	 * ratio of the two never divides by zero.
	 */
	protected long[] progress;

	/**
	 * Defaults to this item, whose listener methods are empty, so results are dropped until
	 * setCallback installs a real listener.
	 */
	protected BaseListener callback = this;
	protected boolean cancelled = false;

	protected RequestCallback client;
	protected Future<HttpResponse> task;

	protected boolean logEnabled = true;

	//连接成功
	public static final int MSG_COMPLETE = 1000;
	//连接失败
	public static final int MSG_FAILED = 1001;

	public static final int MSG_PROGRESS = 1002;

	//重新连接
	public static final int MSG_RETRY = 1003;

	public static final int MSG_CANCEL = 1004;

	/**
	 * Writes to the Android error log only while logEnabled is set; the stack trace goes to
	 * standard error.
	 */
	protected void log(String msg, Throwable ex)
	{
		if (this.logEnabled) {
			Log.e("ZHttpItem", this + "[" + this.url + "]" + msg);
			if (ex != null)
				ex.printStackTrace();
		}
	}

	/**
	 * Runs on the HTTP client's thread. Each callback first clears task so that a later cancel
	 * finds nothing to cancel, then defers the real work to the client through dispatch.
	 */
	protected org.apache.http.concurrent.FutureCallback<HttpResponse> listener = new org.apache.http.concurrent.FutureCallback<HttpResponse>() {

		@Override
		public void cancelled()
		{
			log("cancelled:" + this + url, null);
			if (task != null)
				swapTask(null);

			// The attachment is handed back even after an explicit cancel, because this runs
			// before the cancelled check.
			releaseAttachment(false);

			if (cancelled || callback == null)
				return ;
		}

		@Override
		public void completed(HttpResponse response)
		{
			log("completed", null);
			if (task != null)
				swapTask(null);

			if (cancelled || callback == null)
				return;

			dispatch(MSG_COMPLETE, response, 0);
		}

		@Override
		public void failed(Exception ex)
		{
            log("failed:", ex);
			if (task != null)
				swapTask(null);

			if (cancelled || callback == null)
				return ;

			// Only connection-level failures, plus a CacheException carrying that one error code,
			// are retried. All other errors are reported at once as MSG_FAILED.
			if (retries > 0 && (ex instanceof org.apache.http.conn.ConnectTimeoutException
					|| ex instanceof org.apache.http.conn.HttpHostConnectException
					|| (ex instanceof ConnectException)
					|| (ex instanceof UnknownHostException)
					|| (ex instanceof CacheException && ((CacheException) ex).errorCode == 4099))
                    ) {
				long tick = System.currentTimeMillis();
				// A failure more than a second after the last send is retried at once; otherwise
				// the retry waits out the rest of that second. Example: send at 10,000 ms and
				// failure at 10,300 ms give retryAt 11,000 and a 700 ms delay.
				if (tick > retryAt)
					dispatch(MSG_RETRY, null, 257);
				else
				client.dispatch(MSG_RETRY, null, HttpItem.this, 257, (int) (retryAt - tick));
			} else {
				dispatch(MSG_FAILED, ex, 0);
			}
		}
	};
	
	/**
	 * When data is true the attachment goes back to the client through releaseAttachment;
	 * otherwise the reference is simply dropped.
	 */
	public void cancel(boolean data)
	{
		cancelled = true;

		// The future is only detached here; the actual cancel runs later in onTask under
		// MSG_CANCEL, on whatever thread the client dispatches to.
		Future<HttpResponse> ft = swapTask(null);
		  
		if (ft != null)
			dispatch(MSG_CANCEL, ft, 256);

		if (attachment != null) {
			if (data)
				 releaseAttachment(false);
			else
				attachment = null;
		}
	}
	
	/**
	 * BasicFuture uses its own no-argument cancel(); other futures are cancelled with
	 * interruption. Returns false only for a null task.
	 */
	protected boolean cancelTask(Object task)
	{
		if (task == null)
			return false;
		
		Future<HttpResponse> ft = (Future<HttpResponse>)task;
		if (ft instanceof org.apache.http.concurrent.BasicFuture)
			((org.apache.http.concurrent.BasicFuture)ft).cancel();
		else 
			ft.cancel(true);
		
		return true;
	}
	
	private synchronized Future<HttpResponse> swapTask(Future<HttpResponse> ft)
	{
		Future<HttpResponse> ret = task;
		task = ft;
		return ret;
	}
	
	public HttpItem setClient(RequestCallback client)
	{
		this.client = client;
		return this;
	}

	public RequestCallback getClient() {
		return this.client;
	}
	
	public HttpItem setCallback(BaseListener cb)
	{
        // Passing null restores this item as the no-op listener, so callback stays non-null
        // through this setter.
        this.callback = cb != null ? cb : this;
		return this;
	}
	
	public HttpItem setCharset(String charset)
	{
		this.charset = charset;
		return this;
	}
	
	public HttpItem setUrl(String url)
	{
		// Trims surrounding whitespace so a pasted URL does not fail to parse.
		this.url = url != null ? url.trim() : null;
		return this;
	}

	public String getUrl() {
		return url;
	}
	
	public HttpItem setTag(int tag)
	{
		this.tag = tag;
		return this;
	}
	
	public int getTag() {
		return tag;
	}
	
	public HttpItem setAttachment(Object att)
	{
		this.attachment = att;
		return this;
	}
	
	public HttpItem setMode(int mode)
	{
		this.mode = mode;
		return this;
	}

	public HttpItem setRetries(int retries)
	{
		this.retries = retries;
		return this;
	}

	/**
	 * This only records the target. The mode's high byte must also be 256, or buildHandler never
	 * uses the file.
	 */
	public HttpItem setDownloadFile(String path, long offset)
	{
		this.file = new File(path);
		this.offset = offset;
		return this;
	}

	public File getFile()
	{
		return this.file;
	}

	/**
	 * Created on first use, so a request built without ever calling this sends no parameters.
	 */
	public RequestParams getParams()
	{
		if (this.params == null)
			this.params = new RequestParams();

		return this.params;
	}

	/**
	 * Clears the cancelled flag first so that MSG_RETRY is not ignored. It keeps the attachment
	 * registered and uses up one retry.
	 */
	public void restart()
	{
		this.cancelled = false;

		releaseAttachment(true);
		dispatch(MSG_RETRY, null, 257);
	}

	/**
	 * Any earlier future is cancelled so two transfers never run for this item. prepareResume must
	 * run before buildRequest, which reads offset to build the Range header.
	 */
	protected void send()
	{
		Future<HttpResponse> ft = swapTask(null);
		if (ft != null)
			cancelTask(ft);

		prepareResume();

		ft = client.getClient().execute(buildRequest(), buildHandler(), listener);

		swapTask(ft);
	}

	// hands the attachment back to the client; it is kept only when replace is true
	protected void releaseAttachment(boolean replace)
	{
		// A null attachment means nothing was registered with the client, so there is nothing to
		// hand back.
		if (this.attachment ==null)
			return;

		Object att = this.attachment;
		if (!replace)
			this.attachment = null;

		client.updateListeners(att, this, replace);
	}

	/**
	 * Used only in download mode. An existing file with offset at most its length keeps that
	 * offset, or takes progress[0] when the recorded total equals the file length. A negative
	 * offset falls back to the meta file. A missing file, or an offset past the file's end (say
	 * 5000 against 3000 bytes), restarts from 0.
	 */
	protected void prepareResume()
	{
		int medth = mode & 0xFF00;
		if (medth != 256)
			return;

		if (progress == null)
			progress = new long[]{0, 1};

		if (file.exists() && (offset <= 0 || offset <= file.length())) {
			if (progress[0] > 0 && progress[1] > 0 && progress[1] == file.length()) {
				offset = progress[0];
			} else if (offset < 0) {
				//原偏移不合法，尝试meta文件
				ProgressStore meta = new ProgressStore(file, true);
				offset = meta.getOffset();
				meta.close();
			}
		} else {
			offset = 0;
			progress[0] = 0;
			progress[1] = 1;
		}
	}

	/**
	 * A high byte of 0 buffers the body in memory for onTask; 256 streams it into the file through
	 * FileDownloadTask.
	 */
	protected org.apache.http.nio.protocol.HttpAsyncResponseConsumer<HttpResponse> buildHandler()
	{
		org.apache.http.nio.protocol.HttpAsyncResponseConsumer<HttpResponse> handler = null;
		int method = this.mode & 0xFF00;
		switch (method) {
			case 0:
				handler = org.apache.http.nio.client.methods.HttpAsyncMethods.createConsumer();
				break;

			case 256:
				handler = new FileDownloadTask(this, file);
				break;
		}

		return handler;
	}

	/**
	 * GET puts the params into the query string. POST sends a URL-encoded form when there are no
	 * files and a MultipartProducer when there are; empty or null params give a POST with no body.
	 */
	protected org.apache.http.nio.protocol.HttpAsyncRequestProducer buildRequest()
	{
		org.apache.http.nio.protocol.HttpAsyncRequestProducer producer = null;
		int method = this.mode & 0xFF;
		switch (method) {
			case 0:
				String url = this.params != null ? this.params.buildUrl(this.url) : this.url;
				org.apache.http.client.methods.HttpGet req = new org.apache.http.client.methods.HttpGet(url);
                if (this.offset > 0 && ((this.mode & 0xFF00) == 256)) {
                    req.addHeader("Range", String.format("bytes=%d-", this.offset));
                }

				applyEncodingHeader(req);

				producer = org.apache.http.nio.client.methods.HttpAsyncMethods.create(req);
				break;

			case 1:
				org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(this.url);
				if (this.params != null) {
					// The form body is always encoded as UTF-8, whatever the charset field holds.
					if (this.params.fileParams == null || this.params.fileParams.size() == 0) {
						try {
							if (this.params.params.size() > 0)
								post.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(this.params.toPairs(), "UTF-8"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						// Upload progress restarts at {0, 1} on every build, so a resend reports
						// from zero.
						if (this.progress == null)
							this.progress = new long[2];

						this.progress[0] = 0;
						this.progress[1] = 1;
						producer = new MultipartProducer(this, post);
					}
				}

				// The header goes onto the same HttpPost object that the multipart producer holds,
				// so it is applied before returning either producer.
				applyEncodingHeader(post);

				if (producer != null) {
					return producer;
				}
				producer = org.apache.http.nio.client.methods.HttpAsyncMethods.create(post);
				break;
		}

		return producer;
	}

	protected boolean gzipEnabled = false;

	protected void applyEncodingHeader(HttpUriRequest request)
	{
		if (!this.gzipEnabled)
			return;

		// A header set by the caller is kept rather than duplicated.
		if (!request.containsHeader("Accept-Encoding"))
			request.addHeader("Accept-Encoding", GZIP_ENCODING);
	}

	public static final String GZIP_ENCODING = "gzip";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";

	// wraps a gzip-encoded response body so it is decompressed when read
	protected void decompressResponse(HttpResponse response)
	{
		HttpEntity rbody = response.getEntity();
		if (rbody == null)
			return;

		Header header = rbody.getContentEncoding();
		if (header == null){
			return;
		}

		// Content-Encoding may list several values, so each element is checked and any one naming
		// gzip is enough.
		HeaderElement[] els = header.getElements();
		for (HeaderElement el : els) {
			if (el.getName().equalsIgnoreCase(GZIP_ENCODING)) {
				response.setEntity(new GzipResponseBody(rbody));
				return;
			}
		}
	}


	/**
	 * Zero delay. Every result passes through the client, which decides which thread runs onTask.
	 */
	protected int dispatch(int message, Object params, int priority)
	{
		return this.client.dispatch(message, params, this, priority, 0);
	}

	@Override
	public void onTask(int messageCode, int priority, Object params)
	{
		switch (messageCode) {
			case MSG_COMPLETE:
				//此阶段后续回调判断到已经失效
				if (this.cancelled || this.callback == null)
					return;

				HttpResponse response = (HttpResponse)params;
				decompressResponse(response);
				int result = response.getStatusLine().getStatusCode();
				if (this.callback instanceof ResultListener) {
					try {
						// In download mode the body has already gone to the file, so the listener
						// gets an empty string instead of the entity.
						String sbody = (this.mode & 0xFF00) == 0 ? org.apache.http.util.EntityUtils.toString(response.getEntity(), this.charset) : "";
						((ResultListener) this.callback).onStringResult(this, result, sbody, null);
					} catch (Exception ex) {
						log("IA_Complete", ex);
						((ResultListener) this.callback).onStringResult(this, result, null, ex);
					}
				} else if (this.callback instanceof DataListener) {
					try {
						byte[] rawdata = org.apache.http.util.EntityUtils.toByteArray(response.getEntity());
						((DataListener) this.callback).onBytesResult(this, result, rawdata, null);
					} catch (Exception ex) {
						log("IA_Complete", ex);
						((DataListener) this.callback).onBytesResult(this, result, null, ex);
					}
				}
				// The attachment is handed back only after the listener has seen the result.
				releaseAttachment(false);
				break;

			case MSG_FAILED:
				if (this.cancelled || this.callback == null)
					return;

				// A failure reports result code 0, since no HTTP status exists.
				Exception ex = (Exception)params;
				if (this.callback instanceof ResultListener) {
					((ResultListener)this.callback).onStringResult(this, 0, null, ex);
				} else if (this.callback instanceof DataListener) {
					((DataListener)this.callback).onBytesResult(this, 0, null, ex);
				}
				releaseAttachment(false);
				break;

			case MSG_PROGRESS:
				if (this.cancelled || this.callback == null)
					return;

				if (this.callback instanceof ProgressListener)
					((ProgressListener)this.callback).onDownloadProgress(this, this.progress[0], this.progress[1]);
				break;

			case MSG_RETRY:
				if (this.cancelled || this.callback == null)
					return;

				// Retries are counted here rather than in failed, so restart also uses one.
				// retryAt is set before send so that a quick failure gets delayed.
				this.retries--;
				log("request,retry count left:" + this.retries, null);
				try {
					this.retryAt = System.currentTimeMillis() + 1000;
					send();
				} catch (Exception e) {
					// An exception thrown while building or starting the request is reported as an
					// ordinary failure.
					dispatch(MSG_FAILED, e, 0);
				}
				break;

			case MSG_CANCEL:
				// params is the future detached by cancel.
				cancelTask(params);
				break;
		}

	}

	/**
	 * Empty default listener methods, used while callback still points at this item.
	 */
	@Override
	public void onStringResult(HttpItem item, int resultCode, String result, Exception ex) {
	}

	@Override
	public void onBytesResult(HttpItem item, int resultCode, byte[] bytes, Exception ex) {
	}

	@Override
	public void onDownloadProgress(HttpItem item, long current, long count) {
	}

	/**
	 * Normalises the pair before storing it: a count of 0 becomes 1, then a count below current is
	 * raised to current. Example: (500, 0) becomes {500, 500}.
	 */
	public void updateProgress(long current, long count)
	{
		if (this.progress == null)
			this.progress = new long[2];

		if (count == 0)
			count = 1;
		if (count < current)
			count = current;

		this.progress[0] = current;
		this.progress[1] = count;

		// Progress messages are dispatched only when someone listens for them.
		if (this.callback != null && this.callback instanceof ProgressListener) {
			dispatch(MSG_PROGRESS, null, 1);
		}
	}

}
