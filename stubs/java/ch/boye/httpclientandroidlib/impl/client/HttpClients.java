// Stand-in for the HTTP client library's HttpClients (not served here): the builder entry point.
package ch.boye.httpclientandroidlib.impl.client;

public final class HttpClients {
    private HttpClients() {
    }

    public static HttpClientBuilder custom() {
        return HttpClientBuilder.create();
    }
}
