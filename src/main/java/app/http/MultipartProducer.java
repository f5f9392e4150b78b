/*
 * Turns an HttpItem's text and file params into a multipart/form-data POST body and hands it to
 * the non-blocking client piece by piece. generateRequest builds an ordered list of parts — byte
 * buffers for the text fields, file headers and closing boundary, and FileParts for file contents
 * — and sets the exact Content-Length. produceContent then writes from the head of that list each
 * time the encoder is ready, drops parts once they are fully sent and reports progress to the
 * item. failed, resetRequest and close all close open files and empty the list.
 */
package app.http;

import android.util.Log;

import org.apache.http.nio.IOControl;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Streams a multipart/form-data body. The parts are built in generateRequest() and written in chunks over
 * repeated calls, resuming where the last call stopped. Not repeatable.
 */
public class MultipartProducer implements org.apache.http.nio.protocol.HttpAsyncRequestProducer
{
    protected void log(String msg)
    {
        if (this.item != null && this.item.logEnabled)
            Log.e("FileUploadProducer", msg);
    }

    /**
     * Stamped with the current time so that each producer gets its own separator string.
     */
    private final String boundary = "--------FUZFileUploadboundary" + System.currentTimeMillis();

    public org.apache.http.client.methods.HttpPost request;

    public HttpItem item;

    public MultipartProducer(HttpItem item, org.apache.http.client.methods.HttpPost request){
        this.item = item;
        this.request = request;
    }

    /**
     * Sum of all part sizes, sent as Content-Length, so it has to equal the bytes produceContent
     * writes.
     */
    private long totalLength = 0;
    private long writtenBytes = 0;

    /**
     * Holds the parts in send order; each is a ByteBuffer or a FilePart.
     */
    private ArrayList<Object> parts;

    /**
     * Returns the body size in bytes. All text fields share one leading buffer, so the list needs
     * about one header and one content entry per file plus two more.
     */
    private long buildBody()
    {
        RequestParams params = this.item.params;
        this.parts = new ArrayList<Object>(1 + params.fileParams.size() * 2 + 1);

        StringBuilder sb = new StringBuilder(8096);

        // Records whether a file has been added, so the CRLF that ends its content goes in front
        // of the next header.
        boolean newline = false;

        for (Map.Entry<String, RequestParams.Param> e : params.params.entrySet()) {
            RequestParams.Param param = e.getValue();
            sb.append("--")
                    .append(this.boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"")
                    .append(param.name).append("\"\r\n\r\n")
                    .append(param.value)
                    .append("\r\n");
        }

        long readed = 0;
        // The length is counted in encoded bytes rather than characters, so non-ASCII names stay
        // consistent with Content-Length.
        byte[] header = sb.toString().getBytes();
        this.parts.add(ByteBuffer.wrap(header));
        readed += header.length;

        for (Map.Entry<String, RequestParams.Param> e : params.fileParams.entrySet()) {
            RequestParams.Param param = e.getValue();
            FilePart part = new FilePart(param.file);
            // An empty file is skipped entirely, header included, and adds nothing to the length.
            if (part.length == 0)
                continue;

            sb.setLength(0);
            if (newline)
                sb.append("\r\n");
            else
                newline = true;

            // For file params, param.value holds the MIME type, which becomes the part's
            // Content-Type.
            sb.append("--").append(this.boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(param.name)
                    .append("\"; filename=\"").append(param.file.getName()).append("\"")
                    .append("\r\nContent-Type: ").append(param.value).append("\r\n\r\n");

            header = sb.toString().getBytes();
            this.parts.add(ByteBuffer.wrap(header));
            readed += header.length;

            this.parts.add(part);
            readed += part.length;
        }

        sb.setLength(0);
        // The leading CRLF ends the last file's content; text fields already end with CRLF.
        if (newline)
            sb.append("\r\n");
        sb.append("--")
                .append(this.boundary)
                .append("--\r\n");

        header = sb.toString().getBytes();
        this.parts.add(ByteBuffer.wrap(header));
        readed += header.length;

        return readed;
    }

    /**
     * One file's content. It is opened lazily on first write, and position counts the bytes
     * already sent.
     */
    public static class FilePart
    {
        private RandomAccessFile raf;
        private FileChannel channel;

        private long position = 0;
        private long length = 0;

        private File file;

        public FilePart(File f) {
            this.file = f;
            // The length is fixed here and is what Content-Length counts.
            this.length = f.length();
        }

        public void close()
        {
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.channel = null;
            }

            if (this.raf != null) {
                try {
                    this.raf.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.raf = null;
            }
        }
    }

    @Override
    public synchronized HttpRequest generateRequest() throws IOException, HttpException
    {
        // The body is rebuilt and the write counter reset on each call, so the parts list always
        // starts complete.
        this.totalLength = buildBody();
        org.apache.http.entity.BasicHttpEntity header = new org.apache.http.entity.BasicHttpEntity();
        // Fixed-length rather than chunked, which is why totalLength must be exact.
        header.setChunked(false);
        this.writtenBytes = 0;

        header.setContentLength(this.totalLength);

        log("generateRequest:len=" + this.totalLength);
        header.setContentType("multipart/form-data; boundary=" + this.boundary);

        this.request.setEntity(header);
        return this.request;
    }

    @Override
    public synchronized HttpHost getTarget()
    {
        return org.apache.http.client.utils.URIUtils.extractHost(this.request.getURI());
    }

    @Override
    public synchronized void produceContent(org.apache.http.nio.ContentEncoder encoder, IOControl context) throws IOException
    {
        log("produceContent:");

        // Nothing left to write, so the request body is finished.
        if (this.parts == null || this.parts.size() == 0) {
            encoder.complete();
            return;
        }

        // Snapshot used to measure how much this call wrote, for progress.
        long hasread = this.writtenBytes;

        Iterator<Object> itr = this.parts.iterator();
        while (itr.hasNext()) {
            Object part = itr.next();
            if (part instanceof ByteBuffer) {
                ByteBuffer data = (ByteBuffer) part;
                if (data.hasRemaining()) {
                    this.writtenBytes += encoder.write(data);
                    // A full encoder leaves the buffer at the head with its position kept, and the
                    // next call continues from there.
                    if (data.hasRemaining())
                        break;                  //encoder缓存已满
                }

                itr.remove();
            } else if (part instanceof FilePart) {

                FilePart fp = (FilePart) part;
                if (fp.raf == null) {
                    fp.raf = new RandomAccessFile(fp.file, "r");
                    fp.channel = fp.raf.getChannel();
                }

                long bytes;
                // A FileContentEncoder can copy straight from the file channel, starting at the
                // part's position.
                if (encoder instanceof org.apache.http.nio.FileContentEncoder) {
                    bytes = ((org.apache.http.nio.FileContentEncoder) encoder).transfer(fp.channel, fp.position, fp.length - fp.position);
                } else {
                    WritableByteChannel wbc = new org.apache.http.nio.ContentEncoderChannel(encoder);
                    bytes = fp.channel.transferTo(fp.position, fp.length, wbc);
                }

                if (bytes > 0) {
                    fp.position += bytes;
                    this.writtenBytes += bytes;
                }

                // A partly sent file stays at the head, and the next call resumes at fp.position.
                if (fp.position < fp.length)
                    break;

                fp.close();
                itr.remove();
            }
        }

        // Reports when this call wrote over 40 KB, over 1% of the total, or finished the body.
        // Example: with a 1,000,000-byte body, 12,000 bytes report and 8,000 do not unless they
        // end it.
        long pb = this.writtenBytes - hasread;
        if (pb > 40 * 1024 || pb > (long) (0.01f * this.totalLength)  //1%
                || (pb > 0 && this.writtenBytes == this.totalLength)) {
            item.updateProgress(this.writtenBytes, this.totalLength);
        }

        // complete() is signalled only once every part has been removed.
        if (this.parts.size() == 0)
            encoder.complete();
    }

    @Override
    public void requestCompleted(org.apache.http.protocol.HttpContext result)
    {
        log("requestCompleted!");
    }

    @Override
    public synchronized void failed(Exception ex)
    {
        log("failed!");
        releaseParts();
    }

    @Override
    public boolean isRepeatable()
    {
        log("isRepeatable!");
        // Parts are consumed as they are written, so the body cannot be sent a second time.
        return false;
    }

    @Override
    public synchronized void resetRequest() throws IOException
    {
        log("resetRequest!");
        releaseParts();
    }

    @Override
    public synchronized void close() throws IOException
    {
        log("close!");
        releaseParts();
    }

    /**
     * Only FileParts hold open files; buffers just need dropping.
     */
    private void releaseParts()
    {
        if (this.parts == null || this.parts.size() == 0)
            return;

        for (Object part : this.parts) {
            if (part instanceof ByteBuffer)
                continue;

            if (part instanceof FilePart) {
                FilePart fp = (FilePart) part;
                fp.close();
            }
        }

        this.parts.clear();
    }
}
