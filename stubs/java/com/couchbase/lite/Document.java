// Stand-in for Couchbase Lite's Document (see Manager): properties read from and saved to the
// database's JSON file. Saving needs the current revision id in "_rev" (else 409 conflict), as the
// real store does. Top-level keys starting with '_' are metadata: "_id" and "_rev" are given on
// read, any others are dropped on save (the real store rejects unknown ones; nothing here relies on it).
package com.couchbase.lite;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Document {
    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The stored properties with "_id" and "_rev", or null when never saved. */
    public Map<String, Object> getProperties() {
        Map<String, Object> body = database.read(id);
        if (body == null) {
            return null;
        }
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("_id", id);
        props.putAll(body);
        return props;
    }

    /** One property (maps, lists, numbers as Double, booleans, strings), or null. */
    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public SavedRevision getCurrentRevision() {
        String rev = getCurrentRevisionId();
        return rev == null ? null : new SavedRevision(rev);
    }

    public String getCurrentRevisionId() {
        Map<String, Object> body = database.read(id);
        return body == null ? null : (String) body.get("_rev");
    }

    /** Saves a new revision; "_rev" must name the current one (none for a new document). */
    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        synchronized (database) {
            Object prev = properties.get("_rev");
            String current = getCurrentRevisionId();
            if (current == null ? prev != null : !current.equals(prev)) {
                throw new CouchbaseLiteException("Document update conflict", current == null ? 404 : 409);
            }
            int generation = current == null ? 1 : Integer.parseInt(current.substring(0, current.indexOf('-'))) + 1;
            String rev = generation + "-" + UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("_rev", rev);
            for (Iterator<Map.Entry<String, Object>> it = properties.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> e = it.next();
                if (!e.getKey().startsWith("_")) {
                    body.put(e.getKey(), e.getValue());
                }
            }
            database.write(id, body);
            return new SavedRevision(rev);
        }
    }
}
