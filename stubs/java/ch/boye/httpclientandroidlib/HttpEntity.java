// Stand-in for the HTTP client library's HttpEntity (not served here): a request or response body.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {
    /** The body as a stream (a response body streams from the connection). */
    InputStream getContent() throws IOException;

    /** Length in bytes, or -1 when unknown. */
    long getContentLength();

    /** The Content-Type header of the body, or null. */
    Header getContentType();

    /** Sent chunked rather than with a Content-Length. */
    boolean isChunked();

    void writeTo(OutputStream out) throws IOException;
}
