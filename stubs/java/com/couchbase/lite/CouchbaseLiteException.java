// Stand-in for Couchbase Lite's CouchbaseLiteException (see Manager): a failed call and its HTTP-like
// status (400 bad request, 404 not found, 409 conflict, 500 storage error).
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final int status;

    public CouchbaseLiteException(String message, int status) {
        super(message + " (" + status + ")");
        this.status = status;
    }

    public CouchbaseLiteException(String message, Throwable cause, int status) {
        super(message + " (" + status + ")", cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
