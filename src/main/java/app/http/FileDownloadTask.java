/*
 * Streams an HTTP response body straight into a file and resumes at the offset that a
 * Content-Range header gives. The async client first calls onResponseReceived, then
 * onEntityEnclosed, which opens the file, sized to the total when known, and a ProgressStore
 * holding offset and total. onContentReceived then writes chunks at the stored offset and
 * periodically flushes and reports progress to the HttpItem listener. On completion the progress
 * record is deleted and resources are released, and buildResult returns the original response with
 * the file as its entity.
 */
package app.http;

import ext.cache.CacheException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileDownloadTask extends org.apache.http.nio.protocol.AbstractAsyncResponseConsumer {
    public HttpItem listener;
    /**
     * Offset at the last flush and report; the next report waits until the offset has moved far
     * enough past it.
     */
    private long lastSyncOffset = 0;
    private ProgressStore progressStore;
    private RandomAccessFile randomAccessFile;
    private FileChannel channel;
    private File file;
    private HttpResponse response;
    private CacheException rangeError;

    public FileDownloadTask(HttpItem listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    /**
     * A negative total, meaning an unknown length, deletes any earlier file and restarts at zero
     * with no preallocation. A positive total presizes the file, which is the length
     * parseContentRange later compares against on a resume.
     */
    public void openFile(long offset, long total) throws IOException {
        file.getParentFile().mkdirs();
        if (total < 0) {
            file.delete();
            total = offset = 0;
        }
        progressStore = new ProgressStore(file, false);
        progressStore.setOffsetAndTotal(offset, total);
        randomAccessFile = new RandomAccessFile(file, "rw");
        if (total > 0) {
            randomAccessFile.setLength(total);
            randomAccessFile.close();
            randomAccessFile = new RandomAccessFile(file, "rw");
        }
    }

    @Override
    protected void onResponseReceived(HttpResponse res) {
        response = res;
    }

    @Override
    protected void onEntityEnclosed(HttpEntity mes, org.apache.http.entity.ContentType contentType) throws IOException {
        if (randomAccessFile != null) {
            return;
        }
        boolean i = parseContentRange();
        if (!i) {
            if (rangeError != null) {
                throw rangeError;
            }
            // Without a usable Content-Range, writing starts at byte 0 with mes.getContentLength() as the total.
            openFile(0, mes.getContentLength());
        }
        channel = randomAccessFile.getChannel();
    }

    // resumes from a "Content-Range: bytes start-end/total" header
    protected boolean parseContentRange() {
        Header header;
        if ((header = response.getFirstHeader("Content-Range")) != null) {
            // Removes every character in the class (parentheses, the letters b, y, t, e, s and
            // whitespace), so "bytes 100-199/1000" becomes "100-199/1000".
            String str = header.getValue().replaceAll("[(bytes) \t\r\n]", "");
            if (str == null || str.length() == 0)
                return false;
            long index = str.indexOf('-');
            if (index < 0) {
                return false;
            }
            long indexOfSlash = str.indexOf('/', (int) (index + 1));
            if (indexOfSlash < 0)
                return false;
            try {
                // For "100-199/1000" the offset is 100, the text before '-', and the total is
                // 1000, the text after '/'; the end value 199 is not used.
                long offset = Long.parseLong(str.substring(0, (int) index));
                long total = Long.parseLong(str.substring((int) indexOfSlash + 1));
                // A resume from a nonzero offset requires the existing file to already have the
                // total length that openFile gave it; otherwise the file is deleted and the
                // size-mismatch error is kept for onEntityEnclosed to throw.
                if (offset > 0) {
                    if (total != file.length()) {
                        file.delete();
                        throw new CacheException("Error:dataFile size dismatch!", HttpConstants.ERROR_SIZE_MISMATCH);
                    }
                }
                openFile(offset, total);
                return true;
            } catch (CacheException e) {
                rangeError = e;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onContentReceived(org.apache.http.nio.ContentDecoder source, org.apache.http.nio.IOControl control) throws IOException {
        // Aborts with ERROR_CANCELLED once the consumer is done or cancelled, or when no file
        // channel was opened.
        if (isDone() || channel == null)
            throw new CacheException("request is cancelled", HttpConstants.ERROR_CANCELLED);
        // The chunk is the remaining byte count capped at 20480, or 4096 when the total is unknown
        // or already reached: with total 100000 and offset 95000 at most 5000 bytes are read, and
        // at offset 0 at most 20480.
        long max = progressStore.total - progressStore.offset;
        if (max <= 0) {
            max = 4096;
        } else if (max > 20480) {
            max = 20480;
        }
        long readBytes;
        if (source instanceof org.apache.http.nio.FileContentDecoder) {
            readBytes = ((org.apache.http.nio.FileContentDecoder) source).transfer(channel, progressStore.offset, max);
        } else {
            ReadableByteChannel rChannel = new org.apache.http.nio.ContentDecoderChannel(source);
            readBytes = channel.transferFrom(rChannel, progressStore.offset, max);
        }
        if (readBytes > 0) {
            progressStore.offset += readBytes;
        }
        // When source.isCompleted() holds, the progress record is deleted, resources are closed, and the
        // listener gets the final length as both current and total.
        if (source.isCompleted()) {
            long len = progressStore.offset;
            progressStore.delete();
            releaseResources();
            listener.updateProgress(len, len);
        } else {
            // With an unknown total, the listener is given an estimate 102400 bytes ahead of the
            // current offset.
            long total = progressStore.total > 0 ? progressStore.total : progressStore.offset + 102400;
            // Reports when more than THRESHOLD_BYTES (40960) or more than 1% of the total arrived
            // since the last report, or when the total is reached; for a 10,000,000-byte file the
            // 40960-byte step fires before the 100,000-byte ratio.
            if (progressStore.offset - lastSyncOffset > HttpConstants.THRESHOLD_BYTES ||
                    progressStore.offset - lastSyncOffset > (long) (HttpConstants.PROGRESS_RATIO * total) ||
                    (progressStore.total > 0 && progressStore.offset >= progressStore.total)
                    ) {
                lastSyncOffset = progressStore.offset;
                // File data is forced to storage before the progress record is synced, so the
                // recorded offset does not run ahead of bytes that were only buffered.
                channel.force(true);
                progressStore.syncMeta(true);
                listener.updateProgress(progressStore.offset, total);
            }
        }
    }

    @Override
    protected Object buildResult(org.apache.http.protocol.HttpContext request) throws Exception {
        return buildResponse(request);
    }

    protected HttpResponse buildResponse(org.apache.http.protocol.HttpContext request) throws Exception {
        // Keeps the server's Content-Type header on the file entity.
        org.apache.http.entity.FileEntity body = new org.apache.http.entity.FileEntity(file);
        body.setContentType(response.getFirstHeader("Content-Type"));
        response.setEntity(body);
        return response;
    }

    @Override
    protected void releaseResources() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            randomAccessFile = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            channel = null;
        }
        if (progressStore != null) {
            progressStore.close();
            progressStore = null;
        }
    }
}
