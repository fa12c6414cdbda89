// Stand-in for Couchbase Lite's Database (see Manager): documents stored as JSON files (Gson), each
// holding its revision id "_rev" and its properties.
package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Database {
    private static final Type MAP = new TypeToken<LinkedHashMap<String, Object>>() { }.getType();
    private static final Gson GSON = new Gson();

    private final String name;
    private final File dir;
    private final Map<String, Document> documents = new HashMap<String, Document>();

    Database(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    /** The document with this id, stored or not yet (then it has no current revision); null for an
     * empty id. */
    public synchronized Document getDocument(String documentId) {
        if (documentId == null || documentId.isEmpty()) {
            return null;
        }
        Document doc = documents.get(documentId);
        if (doc == null) {
            doc = new Document(this, documentId);
            documents.put(documentId, doc);
        }
        return doc;
    }

    /** A new document with a random id, stored at its first putProperties. */
    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString().replace("-", ""));
    }

    private File file(String id) {
        try {
            return new File(dir, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored body ("_rev" plus properties), or null. */
    synchronized Map<String, Object> read(String id) {
        File f = file(id);
        if (!f.isFile()) {
            return null;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, MAP);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
    }

    synchronized void write(String id, Map<String, Object> body) throws CouchbaseLiteException {
        File f = file(id);
        File tmp = new File(dir, f.getName() + ".tmp");
        try {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                GSON.toJson(body, w);
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) {
                    throw new IOException("rename failed");
                }
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot write " + f, e, 500);
        }
    }
}
