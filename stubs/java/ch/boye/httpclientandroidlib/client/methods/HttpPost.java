// Stand-in for the HTTP client library's HttpPost (not served here): a POST request with a body.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.net.URI;

public class HttpPost extends HttpRequestBase {
    public HttpPost(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
