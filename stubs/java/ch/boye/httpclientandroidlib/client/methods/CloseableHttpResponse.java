// Stand-in for the HTTP client library's CloseableHttpResponse (not served here): the reply read from
// an HttpURLConnection; close() releases the connection.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * A class built around an HttpURLConnection here, whereas the library declares
 * CloseableHttpResponse as an interface; close() always disconnects that connection.
 */
public class CloseableHttpResponse implements HttpResponse, Closeable {
    private final StatusLine statusLine;
    private final List<Header> headers;
    private final HttpEntity entity;
    private final HttpURLConnection connection;

    public CloseableHttpResponse(StatusLine statusLine, List<Header> headers, HttpEntity entity,
            HttpURLConnection connection) {
        this.statusLine = statusLine;
        this.headers = headers;
        this.entity = entity;
        this.connection = connection;
    }

    @Override
    public StatusLine getStatusLine() {
        return statusLine;
    }

    @Override
    public Header getFirstHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    @Override
    public HttpEntity getEntity() {
        return entity;
    }

    @Override
    public void close() throws IOException {
        try {
            if (entity != null) {
                entity.getContent().close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
