// Stand-in for the HTTP client library's HttpResponse (not served here): status line, headers, body.
package ch.boye.httpclientandroidlib;

public interface HttpResponse {
    StatusLine getStatusLine();

    /** The first header of that name (case-insensitive), or null. */
    Header getFirstHeader(String name);

    HttpEntity getEntity();
}
