// Stand-in for the HTTP client library's HttpRequestBase (not served here): method, URI, headers,
// body and abort of one request; CloseableHttpClient sends it through HttpURLConnection.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestBase {
    private URI uri;
    private final List<Header> headers = new ArrayList<Header>();
    HttpEntity entity;
    private volatile boolean aborted;
    private volatile HttpURLConnection connection;

    public abstract String getMethod();

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    /** Replaces every header of that name (case-insensitive) with this one. */
    public void setHeader(String name, String value) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        headers.add(new Header(name, value));
    }

    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }

    /** The body, or null (only POST and PUT carry one). */
    public HttpEntity getEntity() {
        return entity;
    }

    /** "METHOD uri HTTP/1.1". */
    public String getRequestLine() {
        return getMethod() + " " + uri + " HTTP/1.1";
    }

    /** Drops the connection in use, so a blocked execute() fails; a later execute() fails at once. */
    public void abort() {
        aborted = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isAborted() {
        return aborted;
    }

    /** Stand-in detail: CloseableHttpClient hands over the connection that abort() drops. */
    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }
}
