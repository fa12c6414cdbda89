// Stand-in for the HTTP client library's CloseableHttpClient (not served here): sends each request
// through java.net.HttpURLConnection (HTTPS through HttpsURLConnection and the JVM's default trust
// store). Redirects are not followed; the caller sees the 3xx.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloseableHttpClient implements Closeable {
    private final RequestConfig config;
    private volatile boolean closed;

    CloseableHttpClient(RequestConfig config) {
        this.config = config;
    }

    public CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        if (closed) {
            throw new IllegalStateException("Connection pool shut down");
        }
        if (request.isAborted()) {
            throw new IOException("Request aborted");
        }
        HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
        request.setConnection(conn);
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            // Only the connect timeout is applied here; the library also applies the config's
            // socket timeout as the read timeout, which this stub never sets.
            if (config.getConnectTimeout() > 0) {
                conn.setConnectTimeout(config.getConnectTimeout());
            }
            conn.setRequestMethod(request.getMethod());
            boolean hasContentType = false;
            for (Header h : request.getAllHeaders()) {
                conn.setRequestProperty(h.getName(), h.getValue());
                hasContentType |= h.getName().equalsIgnoreCase("Content-Type");
            }
            HttpEntity entity = request.getEntity();
            if (entity != null) {
                // as the library does: the entity's type only when the request names none
                if (!hasContentType && entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                conn.setDoOutput(true);
                long len = entity.getContentLength();
                if (entity.isChunked() || len < 0) {
                    conn.setChunkedStreamingMode(0);
                } else {
                    conn.setFixedLengthStreamingMode(len);
                }
                OutputStream out = conn.getOutputStream();
                try {
                    entity.writeTo(out);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            String protocol = "HTTP/1.1";
            String first = conn.getHeaderField(0);
            if (first != null && first.startsWith("HTTP/") && first.indexOf(' ') > 0) {
                protocol = first.substring(0, first.indexOf(' '));
            }
            StatusLine status = new StatusLine(protocol, code, conn.getResponseMessage());

            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                for (String v : e.getValue()) {
                    headers.add(new Header(e.getKey(), v));
                }
            }

            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (body == null) {
                body = new ByteArrayInputStream(new byte[0]);
            }
            HttpEntity responseEntity = new InputStreamEntity(body, conn.getContentLengthLong(), null);
            return new CloseableHttpResponse(status, headers, responseEntity, conn);
        } catch (IOException | RuntimeException e) {
            conn.disconnect();
            if (request.isAborted()) {
                throw new IOException("Request aborted", e);
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // Only marks the client closed, so that later execute calls throw; the library's close
        // also shuts down its connection manager, while this stub closes or disconnects no
        // connection here.
        closed = true;
    }
}
