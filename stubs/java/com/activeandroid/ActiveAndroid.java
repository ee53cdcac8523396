// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the library is not served by Maven Central).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Holds the database every {@link Model} is stored in; tables are made on first use. */
public final class ActiveAndroid {
    public static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;
    static final Set<String> readyTables = new HashSet<String>();
    /** As in the library: one object per stored row ("table@id"), reused and reloaded by every query. */
    static final Map<String, Model> entities = new LinkedHashMap<String, Model>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) {
            return size() > 1024;
        }
    };

    private ActiveAndroid() {
    }

    /** Opens (or reopens, for a new context) the database. */
    public static synchronized void initialize(Context ctx) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = ctx.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        readyTables.clear();
        synchronized (entities) {
            entities.clear();
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return database;
    }
}
