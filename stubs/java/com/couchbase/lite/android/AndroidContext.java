// Stand-in for Couchbase Lite's AndroidContext (couchbase-lite-android 1.1.0 loads Android-only native
// libraries and cannot open a database on this JVM): where the documents live.
package com.couchbase.lite.android;

import java.io.File;

public class AndroidContext {
    private final android.content.Context wrapped;

    public AndroidContext(android.content.Context wrapped) {
        this.wrapped = wrapped;
    }

    public File getFilesDir() {
        return wrapped.getFilesDir();
    }
}
