// Stand-in for the HTTP client library's StringEntity (not served here): a text body in one charset.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Only the string-and-charset constructor exists here; the library's StringEntity also takes a
 * ContentType, a charset name, or the string alone.
 */
public class StringEntity implements HttpEntity {
    private final byte[] content;
    private final ContentType contentType;

    public StringEntity(String string, Charset charset) {
        if (string == null) {
            throw new IllegalArgumentException("Source string may not be null");
        }
        Charset cs = charset != null ? charset : StandardCharsets.ISO_8859_1;
        this.contentType = ContentType.create("text/plain", cs);
        this.content = string.getBytes(cs);
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public Header getContentType() {
        return new Header("Content-Type", contentType.toString());
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
    }
}
