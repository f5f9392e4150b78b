package app.http;

import e.a.b.n_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses the wrapped entity as it is read. It reports a length of -1 because the unzipped
 * size is not known before reading.
 */
class GzipResponseBody extends e.a.b.h.f_2 {

    public GzipResponseBody(n_2 entity) {
        super(entity);
    }

    @Override
    public InputStream f() throws IOException {
        return new GZIPInputStream(c.f());
    }

    @Override
    public long c() {
        return -1;
    }
}
