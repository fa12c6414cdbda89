// Stand-in for the HTTP client library's HttpClientBuilder (not served here): a client with a
// default request config.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.client.config.RequestConfig;

public class HttpClientBuilder {
    private RequestConfig config = RequestConfig.DEFAULT;

    private HttpClientBuilder() {
    }

    public static HttpClientBuilder create() {
        return new HttpClientBuilder();
    }

    public HttpClientBuilder setDefaultRequestConfig(RequestConfig config) {
        this.config = config != null ? config : RequestConfig.DEFAULT;
        return this;
    }

    public CloseableHttpClient build() {
        return new CloseableHttpClient(config);
    }
}
