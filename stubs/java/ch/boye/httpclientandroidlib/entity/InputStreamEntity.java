// Stand-in for the HTTP client library's InputStreamEntity (not served here): a body read once from a
// stream, sent with a Content-Length (length known, not chunked) or chunked. Response bodies use it too.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamEntity implements HttpEntity {
    private final InputStream content;
    private final long length;
    private final ContentType contentType;
    private boolean chunked;

    /** length is the byte count, or -1 when unknown; contentType may be null. */
    public InputStreamEntity(InputStream content, long length, ContentType contentType) {
        if (content == null) {
            throw new IllegalArgumentException("Source input stream may not be null");
        }
        this.content = content;
        this.length = length;
        this.contentType = contentType;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    @Override
    public boolean isChunked() {
        return chunked;
    }

    @Override
    public InputStream getContent() {
        return content;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public Header getContentType() {
        return contentType == null ? null : new Header("Content-Type", contentType.toString());
    }

    /** Copies length bytes (or everything, when the length is unknown) and closes the stream. */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        try {
            long left = length;
            while (left != 0) {
                int want = left < 0 ? buf.length : (int) Math.min(buf.length, left);
                int n = content.read(buf, 0, want);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                if (left > 0) {
                    left -= n;
                }
            }
            out.flush();
        } finally {
            content.close();
        }
    }
}
