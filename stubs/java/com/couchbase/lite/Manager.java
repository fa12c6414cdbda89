// Stand-in for Couchbase Lite's Manager (couchbase-lite-android 1.1.0 needs its Android-only native
// libraries, so it cannot open a database on this JVM). Databases are folders under
// <files dir>/couchbase-lite/, one JSON file per document, so documents persist across opens.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();
    private static final Pattern VALID_NAME = Pattern.compile("^[a-z][a-z0-9_$()+/-]*$");

    private final File directory;
    private final Map<String, Database> databases = new HashMap<String, Database>();

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        directory = new File(context.getFilesDir(), "couchbase-lite");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create directory " + directory);
        }
    }

    /** Lower-case letter first, then lower-case letters, digits and _$()+-/ . */
    public static boolean isValidDatabaseName(String name) {
        return name != null && name.length() < 240 && VALID_NAME.matcher(name).matches();
    }

    /** Opens the database, creating it when missing. */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        if (!isValidDatabaseName(name)) {
            throw new CouchbaseLiteException("Invalid database name: " + name, 400);
        }
        Database db = databases.get(name);
        if (db == null) {
            File dir = new File(directory, name.replace('/', ':') + ".cblite-json");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new CouchbaseLiteException("Unable to create " + dir, 500);
            }
            db = new Database(name, dir);
            databases.put(name, db);
        }
        return db;
    }
}
