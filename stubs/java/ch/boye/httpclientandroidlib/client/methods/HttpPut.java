// Stand-in for the HTTP client library's HttpPut (not served here): a PUT request with a body.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.net.URI;

public class HttpPut extends HttpRequestBase {
    public HttpPut(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
