/*
 * Shared codes, flags and callback interfaces for the HTTP layer; HttpCenter implements it to use
 * the constants unqualified.
 */
package app.http;

import app.ext.frame.DelayedTaskQueue;
import org.apache.http.HttpResponse;

public interface HttpConstants {
    int RESULT_OK = 0;

    int ACTION_DATA = 1;
    int ACTION_HEADER = 2;
    int ACTION_CLOSE = 3;
    int ACTION_RETRY = 4;
    int ACTION_FINISH = 5;

    /**
     * Bit that sends a dispatch to the background queue, while the low byte (MASK_BYTE) carries
     * the mode 0 to 5.
     */
    int FLAG_ASYNC = 0x100;
    int FLAG_ONE = 1;
    int FLAG_NONE = 0;
    int MASK_BYTE = 255;
    int MASK_LOW_BYTE = 255;
    int MASK_HIGH_BYTE = 0xFF00;

    //my error code
    int ERROR_SIZE_MISMATCH = 4099;
    int ERROR_CANCELLED = 4100;
    int MODE_DEFAULT = 0;
    int SIZE_BLOCK = 256;
    /**
     * 40960 bytes: download progress is flushed and reported after more new data than this.
     */
    int THRESHOLD_BYTES = 128 * 320;

    /**
     * Second progress trigger: more than 1% of the total since the last report.
     */
    float PROGRESS_RATIO = 0.01f;
    int RETRY_LIMIT = 5;

    int STATE_IDLE = 0;

    interface BaseListener {
    }

    interface ResponseListener extends BaseListener {
        void onResponse(final HttpItem item, final HttpResponse response, final Exception e);
    }

    interface ResultListener extends BaseListener {
        void onStringResult(final HttpItem item, final int responseCode, final String text, final Exception e);
    }

    interface ProgressListener extends BaseListener {
        void onDownloadProgress(final HttpItem item, final long current, final long total);
    }

    interface ProgressAndResultListener extends ProgressListener, ResultListener {
    }

    interface DataListener extends BaseListener {
        void onBytesResult(final HttpItem sender, final int responseCode, final byte[] data, final Exception e);
    }

    interface DataResultListener extends DataListener, ResultListener {

    }

    interface DataProgressListener extends DataListener, ProgressListener {
    }
    interface FullListener extends DataListener, ProgressListener, ResultListener {
        
    }

    interface RequestCallback {
        org.apache.http.nio.client.HttpAsyncClient getClient();

        /**
         * HttpCenter's implementation treats the fourth argument as the flags word and the fifth
         * as the delay given to the queue.
         */
        int dispatch(int what, Object args, DelayedTaskQueue.TaskCallback callback, int mode, int flags);

        void updateListeners(Object tag, HttpItem item, boolean add);
    }
}
