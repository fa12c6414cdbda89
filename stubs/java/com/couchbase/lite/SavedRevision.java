// Stand-in for Couchbase Lite's SavedRevision (see Manager): a stored revision of a document.
package com.couchbase.lite;

public class SavedRevision {
    private final String id;

    SavedRevision(String id) {
        this.id = id;
    }

    /** The revision id, "generation-hex". */
    public String getId() {
        return id;
    }
}
