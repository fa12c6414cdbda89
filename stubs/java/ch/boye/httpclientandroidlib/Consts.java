// Stand-in for the HTTP client library's Consts (not served here): the charset the app names.
package ch.boye.httpclientandroidlib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Consts {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Consts() {
    }
}
