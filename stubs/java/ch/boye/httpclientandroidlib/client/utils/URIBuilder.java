// Stand-in for the HTTP client library's URIBuilder (not served here): adds form-encoded query
// parameters to a URI.
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Only a URI constructor, addParameters and build exist in this stub, while the library's
 * URIBuilder also sets scheme, host, path and single parameters.
 */
public class URIBuilder {
    private final URI base;
    private final StringBuilder query = new StringBuilder();

    public URIBuilder(URI uri) {
        this.base = uri;
        if (uri.getRawQuery() != null) {
            query.append(uri.getRawQuery());
        }
    }

    /** Appends name=value pairs after any query the URI already had. */
    public URIBuilder addParameters(List<NameValuePair> params) {
        if (params == null) {
            return this;
        }
        try {
            for (NameValuePair p : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(p.getName(), "UTF-8"));
                if (p.getValue() != null) {
                    query.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public URI build() throws URISyntaxException {
        StringBuilder s = new StringBuilder();
        if (base.getScheme() != null) {
            s.append(base.getScheme()).append(':');
        }
        if (base.getRawAuthority() != null) {
            s.append("//").append(base.getRawAuthority());
        }
        if (base.getRawPath() != null) {
            s.append(base.getRawPath());
        }
        if (query.length() > 0) {
            s.append('?').append(query);
        }
        if (base.getRawFragment() != null) {
            s.append('#').append(base.getRawFragment());
        }
        return new URI(s.toString());
    }
}
