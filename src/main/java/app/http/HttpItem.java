package app.http;

import android.util.Log;

import ext.cache.CacheException;
import app.ext.frame.DelayedTaskQueue;
import e.a.b.c.c.o;
import e.a.b.g_2;
import e.a.b.h_2;
import e.a.b.n_2;
import e.a.b.w;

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
	 * Byte position a download resumes from. It is sent as a Range header only for GET in download
	 * mode.
	 */
	protected long offset = 0;
	
	/**
	 * Retries are scheduled only while this is above 0. onTask decrements it once per retry.
	 */
	protected int retries = 5;
	/**
	 * Earliest time in ms for the next retry, set to now + 1000 before each resend.
	 */
	protected long retryAt = 0;

	protected String charset = "UTF-8";
	protected String url;
	protected File file;
	protected RequestParams params;

	protected Object attachment;            //附加数据

	protected int tag;

	/**
	 * Holds {current, total}. updateProgress keeps total at least 1 and never below current.
	 */
	protected long[] progress;

	protected BaseListener callback = this;
	protected boolean cancelled = false;

	protected RequestCallback client;
	protected Future<w> task;

	protected boolean logEnabled = true;

	//连接成功
	public static final int MSG_COMPLETE = 1000;
	//连接失败
	public static final int MSG_FAILED = 1001;

	public static final int MSG_PROGRESS = 1002;

	//重新连接
	public static final int MSG_RETRY = 1003;

	public static final int MSG_CANCEL = 1004;

	protected void log(String msg, Throwable ex)
	{
		if (this.logEnabled) {
			Log.e("ZHttpItem", this + "[" + this.url + "]" + msg);
			if (ex != null)
				ex.printStackTrace();
		}
	}

	protected e.a.b.d.c_2<w> listener = new e.a.b.d.c_2<w>() {

		@Override
		public void a()
		{
			log("cancelled:" + this + url, null);
			if (task != null)
				swapTask(null);

			releaseAttachment(false);

			if (cancelled || callback == null)
				return ;
		}

		@Override
		public void a(w response)
		{
			log("completed", null);
			if (task != null)
				swapTask(null);

			if (cancelled || callback == null)
				return;

			dispatch(MSG_COMPLETE, response, 0);
		}

		@Override
		public void a(Exception ex)
		{
            log("failed:", ex);
			if (task != null)
				swapTask(null);

			if (cancelled || callback == null)
				return ;

			// Only these failure types are retried while retries remain. Any other exception is
			// reported as MSG_FAILED at once.
			if (retries > 0 && (ex instanceof e.a.b.f.f_2
					|| ex instanceof e.a.b.f.d_2
					|| (ex instanceof ConnectException)
					|| (ex instanceof UnknownHostException)
					|| (ex instanceof CacheException && ((CacheException) ex).errorCode == 4099))
                    ) {
				long tick = System.currentTimeMillis();
				// Retries are spaced at least a second apart. If a send fails 300 ms after it
				// started, the retry is posted with a 700 ms delay.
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
	 * Sets cancelled first so that queued messages are dropped in onTask. Then the running task
	 * goes to the client as MSG_CANCEL. When data is true the attachment is handed back through
	 * the client; when false it is dropped without notice.
	 */
	public void cancel(boolean data)
	{
		cancelled = true;

		// swapTask takes the task and clears it in one step, so only one of cancel and the
		// listener callbacks gets it.
		Future<w> ft = swapTask(null);
		  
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
	 * Returns false only when task is null.
	 */
	protected boolean cancelTask(Object task)
	{
		if (task == null)
			return false;
		
		Future<w> ft = (Future<w>)task;
		if (ft instanceof e.a.b.d.a_2)
			((e.a.b.d.a_2)ft).b();
		else 
			ft.cancel(true);
		
		return true;
	}
	
	/**
	 * This get-and-set is synchronized, so each task object is handed to one caller only.
	 */
	private synchronized Future<w> swapTask(Future<w> ft)
	{
		Future<w> ret = task;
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
        // A null argument falls back to this item, so callback is never null after this call.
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
		this.url = url != null ? url.trim() : null;
		return this;
	}

	public String getUrl() {
		return url;
	}
	
	public HttpItem setTag(int type)
	{
		this.tag = type;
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

	public HttpItem setRetries(int transferLength)
	{
		this.retries = transferLength;
		return this;
	}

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

	public RequestParams getParams()
	{
		if (this.params == null)
			this.params = new RequestParams();

		return this.params;
	}

	/**
	 * Clears cancelled before dispatching, because onTask drops MSG_RETRY for a cancelled item.
	 * The queued retry also uses up one of retries.
	 */
	public void restart()
	{
		this.cancelled = false;

		releaseAttachment(true);
		dispatch(MSG_RETRY, null, 257);
	}

	protected void send()
	{
		// Any previous task is cancelled before a new one starts.
		Future<w> ft = swapTask(null);
		if (ft != null)
			cancelTask(ft);

		// This must run before buildRequest, which reads offset for the Range header.
		prepareResume();

		ft = client.getClient().a(buildRequest(), buildHandler(), listener);

		swapTask(ft);
	}

	// hands the attachment back to the client; it is kept only when replace is true
	protected void releaseAttachment(boolean replace)
	{
		if (this.attachment ==null)
			return;

		Object att = this.attachment;
		if (!replace)
			this.attachment = null;

		client.updateListeners(att, this, replace);
	}

	/**
	 * Runs only in download mode (high byte 256). If the file exists, progress[0] is used when
	 * progress[1] equals the file length, and a negative offset is replaced by the one in the .ts
	 * meta file. For example, with a 5000-byte file an offset of 3000 is kept, while 8000 falls
	 * through to reset everything to 0.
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
	 * Returns null for any high byte other than 0 or 256.
	 */
	protected e.a.b.l.f.k<w> buildHandler()
	{
		e.a.b.l.f.k<w> handler = null;
		int method = this.mode & 0xFF00;
		switch (method) {
			case 0:
				handler = e.a.b.l.a.a.d_2.a();
				break;

			case 256:
				handler = new FileDownloadTask(this, file);
				break;
		}

		return handler;
	}

	/**
	 * Returns null for any low byte other than 0 or 1.
	 */
	protected e.a.b.l.f.i buildRequest()
	{
		e.a.b.l.f.i producer = null;
		int method = this.mode & 0xFF;
		switch (method) {
			case 0:
				String url = this.params != null ? this.params.buildUrl(this.url) : this.url;
				e.a.b.c.c.g req = new e.a.b.c.c.g(url);
                // Offset 4096 sends "bytes=4096-".
                if (this.offset > 0 && ((this.mode & 0xFF00) == 256)) {
                    req.a("Range", String.format("bytes=%d-", this.offset));
                }

				applyEncodingHeader(req);

				producer = e.a.b.l.a.a.d_2.a(req);
				break;

			case 1:
				e.a.b.c.c.j post = new e.a.b.c.c.j(this.url);
				if (this.params != null) {
					// Without files, the fields go as a form body that is always UTF-8. With
					// files, MultipartProducer builds the body and progress is reset for upload
					// reporting.
					if (this.params.fileParams == null || this.params.fileParams.size() == 0) {
						try {
							if (this.params.params.size() > 0)
								post.a(new e.a.b.c.b.a_2(this.params.toPairs(), "UTF-8"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						if (this.progress == null)
							this.progress = new long[2];

						this.progress[0] = 0;
						this.progress[1] = 1;
						producer = new MultipartProducer(this, post);
					}
				}

				applyEncodingHeader(post);

				// The multipart producer is returned as it is; post already carries the encoding
				// header.
				if (producer != null) {
					return producer;
				}
				producer = e.a.b.l.a.a.d_2.a(post);
				break;
		}

		return producer;
	}

	protected boolean gzipEnabled = false;

	protected void applyEncodingHeader(o request)
	{
		if (!this.gzipEnabled)
			return;

		if (!request.a("Accept-Encoding"))
			request.a("Accept-Encoding", GZIP_ENCODING);
	}

	public static final String GZIP_ENCODING = "gzip";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";

	// wraps a gzip-encoded response body so it is decompressed when read
	protected void decompressResponse(w response)
	{
		n_2 rbody = response.b();
		if (rbody == null)
			return;

		g_2 header = rbody.e();
		if (header == null){
			return;
		}

		h_2[] els = header.e();
		for (h_2 el : els) {
			if (el.a().equalsIgnoreCase(GZIP_ENCODING)) {
				response.a(new GzipResponseBody(rbody));
				return;
			}
		}
	}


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

				w response = (w)params;
				decompressResponse(response);
				int result = response.a().b();
				if (this.callback instanceof ResultListener) {
					try {
						String sbody = (this.mode & 0xFF00) == 0 ? e.a.b.p.g.a(response.b(), this.charset) : "";
						((ResultListener) this.callback).onStringResult(this, result, sbody, null);
					} catch (Exception ex) {
						log("IA_Complete", ex);
						((ResultListener) this.callback).onStringResult(this, result, null, ex);
					}
				} else if (this.callback instanceof DataListener) {
					try {
						byte[] rawdata = e.a.b.p.g.c(response.b());
						((DataListener) this.callback).onBytesResult(this, result, rawdata, null);
					} catch (Exception ex) {
						log("IA_Complete", ex);
						((DataListener) this.callback).onBytesResult(this, result, null, ex);
					}
				}
				// The attachment is released only after the callback has run, on success and on
				// failure alike.
				releaseAttachment(false);
				break;

			case MSG_FAILED:
				if (this.cancelled || this.callback == null)
					return;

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

				this.retries--;
				log("request,retry count left:" + this.retries, null);
				try {
					this.retryAt = System.currentTimeMillis() + 1000;
					send();
				} catch (Exception e) {
					dispatch(MSG_FAILED, e, 0);
				}
				break;

			case MSG_CANCEL:
				cancelTask(params);
				break;
		}

	}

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
	 * A count of 0 becomes 1. current 500 with count 300 stores {500, 500}.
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

		if (this.callback != null && this.callback instanceof ProgressListener) {
			dispatch(MSG_PROGRESS, null, 1);
		}
	}

}
