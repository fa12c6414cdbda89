// Stand-in for the HTTP client library's ContentType (not served here): a MIME type and charset.
package ch.boye.httpclientandroidlib.entity;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ContentType {
    public static final ContentType APPLICATION_OCTET_STREAM = create("application/octet-stream");
    /** What text parts and string bodies get unless told otherwise. */
    public static final ContentType DEFAULT_TEXT = create("text/plain", StandardCharsets.ISO_8859_1);

    private final String mimeType;
    private final Charset charset;

    private ContentType(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public static ContentType create(String mimeType) {
        return create(mimeType, null);
    }

    public static ContentType create(String mimeType, Charset charset) {
        if (mimeType == null || mimeType.trim().isEmpty()) {
            throw new IllegalArgumentException("MIME type may not be empty");
        }
        return new ContentType(mimeType.trim(), charset);
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The charset, or null when none was given. */
    public Charset getCharset() {
        return charset;
    }

    @Override
    public String toString() {
        return charset == null ? mimeType : mimeType + "; charset=" + charset.name();
    }
}
