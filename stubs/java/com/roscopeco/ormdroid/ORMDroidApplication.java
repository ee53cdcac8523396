// Stand-in for ORMDroid's com.roscopeco.ormdroid.ORMDroidApplication (the library is not served by Maven Central).
package com.roscopeco.ormdroid;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the one SQLite database every {@link Entity} is stored in. Call {@link #initialize(Context)}
 * from the app's Application.onCreate (or use this class as the Application).
 */
public class ORMDroidApplication extends Application {
    public static final String DATABASE_NAME = "ormdroid.db";

    private static SQLiteDatabase database;
    /** Tables already created (and given their missing columns) in the current database. */
    static final Set<String> readyTables = new HashSet<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(this);
    }

    /** Opens (or reopens, for a new context) the database; tables are made on first use. */
    public static synchronized void initialize(Context ctx) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = ctx.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        readyTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ORMDroidApplication.initialize(Context) has not been called");
        }
        return database;
    }
}
