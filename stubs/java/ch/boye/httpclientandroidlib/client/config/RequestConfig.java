// Stand-in for the HTTP client library's RequestConfig (not served here): the connect timeout.
package ch.boye.httpclientandroidlib.client.config;

public class RequestConfig {
    public static final RequestConfig DEFAULT = new RequestConfig(-1);

    private final int connectTimeout;

    private RequestConfig(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Milliseconds; zero or less means the system default. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static Builder custom() {
        return new Builder();
    }

    public static class Builder {
        private int connectTimeout = -1;

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(connectTimeout);
        }
    }
}
