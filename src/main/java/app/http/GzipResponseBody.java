/*
 * Wraps an entity so that its content is gunzipped as it is read.
 */
package app.http;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

class GzipResponseBody extends org.apache.http.entity.HttpEntityWrapper {

    public GzipResponseBody(HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
        return new GZIPInputStream(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
        // The decompressed size is unknown, so -1 is reported.
        return -1;
    }
}
