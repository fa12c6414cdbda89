// Stand-in for the HTTP client library's MultipartEntityBuilder (not served here): builds a real
// multipart/form-data body (random boundary, one part per field, text parts then file parts in the
// order added).
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Only text, byte-array and file parts can be added here; the library's builder also has
 * setBoundary, setMode, setCharset and addPart.
 */
public class MultipartEntityBuilder {
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final List<Part> parts = new ArrayList<Part>();

    private MultipartEntityBuilder() {
    }

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    /** A text field, sent as text/plain; charset=ISO-8859-1. */
    public MultipartEntityBuilder addTextBody(String name, String text) {
        ContentType type = ContentType.DEFAULT_TEXT;
        parts.add(new Part(name, null, type, text.getBytes(type.getCharset()), null));
        return this;
    }

    public MultipartEntityBuilder addBinaryBody(String name, byte[] data, ContentType contentType,
            String filename) {
        parts.add(new Part(name, filename, contentType, data, null));
        return this;
    }

    /** The file is read when the body is written. */
    public MultipartEntityBuilder addBinaryBody(String name, File file, ContentType contentType,
            String filename) {
        parts.add(new Part(name, filename, contentType, null, file));
        return this;
    }

    public HttpEntity build() {
        SecureRandom rnd = new SecureRandom();
        StringBuilder b = new StringBuilder();
        int n = 30 + rnd.nextInt(11);
        for (int i = 0; i < n; i++) {
            b.append(BOUNDARY_CHARS[rnd.nextInt(BOUNDARY_CHARS.length)]);
        }
        return new FormEntity(b.toString(), new ArrayList<Part>(parts));
    }

    private static final class Part {
        final String name;
        final String filename;
        final ContentType type;
        final byte[] data;
        final File file;

        Part(String name, String filename, ContentType type, byte[] data, File file) {
            this.name = name;
            this.filename = filename;
            this.type = type != null ? type : ContentType.APPLICATION_OCTET_STREAM;
            this.data = data;
            this.file = file;
        }

        long length() {
            return data != null ? data.length : file.length();
        }

        InputStream open() throws IOException {
            return data != null ? new ByteArrayInputStream(data) : new FileInputStream(file);
        }
    }

    private static final class FormEntity implements HttpEntity {
        private static final Charset HEAD = StandardCharsets.UTF_8;
        private final String boundary;
        private final List<Part> parts;

        FormEntity(String boundary, List<Part> parts) {
            this.boundary = boundary;
            this.parts = parts;
        }

        private byte[] head(Part p) {
            StringBuilder s = new StringBuilder();
            s.append("--").append(boundary).append("\r\n");
            s.append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
            if (p.filename != null) {
                s.append("; filename=\"").append(p.filename).append('"');
            }
            s.append("\r\n");
            s.append("Content-Type: ").append(p.type).append("\r\n");
            s.append("\r\n");
            return s.toString().getBytes(HEAD);
        }

        private byte[] tail() {
            return ("--" + boundary + "--\r\n").getBytes(HEAD);
        }

        @Override
        public long getContentLength() {
            long len = tail().length;
            for (Part p : parts) {
                len += head(p).length + p.length() + 2;
            }
            return len;
        }

        @Override
        public Header getContentType() {
            return new Header("Content-Type", "multipart/form-data; boundary=" + boundary);
        }

        @Override
        public boolean isChunked() {
            return false;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buf = new byte[8192];
            for (Part p : parts) {
                out.write(head(p));
                InputStream in = p.open();
                try {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write('\r');
                out.write('\n');
            }
            out.write(tail());
            out.flush();
        }

        /**
         * Writes the whole body into memory and returns it; the library's multipart entity throws
         * UnsupportedOperationException from getContent instead.
         */
        @Override
        public InputStream getContent() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeTo(bytes);
            return new ByteArrayInputStream(bytes.toByteArray());
        }
    }
}
