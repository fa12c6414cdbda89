// Stand-in for the HTTP client library's NameValuePair (not served here): a query parameter.
package ch.boye.httpclientandroidlib;

public interface NameValuePair {
    String getName();

    String getValue();
}
