// Stand-in for the HTTP client library's StatusLine (not served here): e.g. "HTTP/1.1 200 OK".
package ch.boye.httpclientandroidlib;

public class StatusLine {
    private final String protocol;
    private final int statusCode;
    private final String reasonPhrase;

    public StatusLine(String protocol, int statusCode, String reasonPhrase) {
        this.protocol = protocol;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return protocol + " " + statusCode + (reasonPhrase == null ? "" : " " + reasonPhrase);
    }
}
