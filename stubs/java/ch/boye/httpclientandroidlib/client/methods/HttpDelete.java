// Stand-in for the HTTP client library's HttpDelete (not served here): a DELETE request without a body.
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

public class HttpDelete extends HttpRequestBase {
    public HttpDelete(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
