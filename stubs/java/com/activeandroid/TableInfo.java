// Stand-in for ActiveAndroid's com.activeandroid.TableInfo (the library is not served by Maven Central).
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table of one Model class: named by @Table(name) (else the class name), key column "Id", one column
 * per @Column field (String, int/Integer, long/Long, boolean/Boolean, double/Double, float/Float,
 * Date as long millis).
 */
public final class TableInfo {
    public static final String ID = "Id";
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> type;
    private final String table;
    private final Map<String, Field> columns = new LinkedHashMap<String, Field>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table t = type.getAnnotation(Table.class);
        table = t != null ? t.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col != null && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    columns.put(col.name().length() > 0 ? col.name() : f.getName(), f);
                }
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return table;
    }

    private static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                || t == Boolean.class || t == Date.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        // Any other field type, such as a Model reference, an enum or a byte array, gives null
        // here and the field is not stored. The library stores these too: references by id, enums
        // by name and byte arrays as blobs.
        return null;
    }

    /** The database with this table created and missing columns added. */
    SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (ActiveAndroid.readyTables) {
            // Tables are created and given missing columns on first use, once per table per
            // initialize. The library creates tables when the database opens and leaves added
            // columns to its migration scripts.
            if (ActiveAndroid.readyTables.add(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(table) + " (" + q(ID)
                        + " INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    sql.append(", ").append(q(e.getKey())).append(' ').append(sqlType(e.getValue().getType()));
                }
                db.execSQL(sql.append(')').toString());
                Set<String> existing = new HashSet<String>();
                Cursor c = db.rawQuery("PRAGMA table_info(" + q(table) + ")", null);
                try {
                    while (c.moveToNext()) existing.add(c.getString(c.getColumnIndexOrThrow("name")));
                } finally {
                    c.close();
                }
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    if (!existing.contains(e.getKey())) {
                        db.execSQL("ALTER TABLE " + q(table) + " ADD COLUMN " + q(e.getKey()) + ' '
                                + sqlType(e.getValue().getType()));
                    }
                }
            }
        }
        return db;
    }

    /** Updates the row with id, or inserts one when id is null or gone; returns the row's id. */
    long save(Model m, Long id) {
        SQLiteDatabase db = db();
        List<String> names = new ArrayList<String>(columns.keySet());
        try {
            if (id != null) {
                StringBuilder sql = new StringBuilder("UPDATE " + q(table) + " SET " + q(ID) + " = " + q(ID));
                for (String n : names) sql.append(", ").append(q(n)).append(" = ?");
                SQLiteStatement st = db.compileStatement(sql.append(" WHERE ").append(q(ID)).append(" = ?").toString());
                try {
                    for (int i = 0; i < names.size(); i++) bind(st, i + 1, columns.get(names.get(i)).get(m));
                    st.bindLong(names.size() + 1, id);
                    // When the update touches no row, this stub falls through to an insert that
                    // keeps the given id. The library's save only updates once a model has an id.
                    if (st.executeUpdateDelete() > 0) return id;
                } finally {
                    st.close();
                }
            }
            StringBuilder cols = new StringBuilder(q(ID));
            StringBuilder marks = new StringBuilder("?");
            for (String n : names) {
                cols.append(", ").append(q(n));
                marks.append(", ?");
            }
            SQLiteStatement st = db.compileStatement("INSERT INTO " + q(table) + " (" + cols + ") VALUES (" + marks + ")");
            try {
                if (id == null) st.bindNull(1);
                else st.bindLong(1, id);
                for (int i = 0; i < names.size(); i++) bind(st, i + 2, columns.get(names.get(i)).get(m));
                long newId = st.executeInsert();
                synchronized (ActiveAndroid.entities) {
                    ActiveAndroid.entities.put(table + "@" + newId, m);
                }
                return newId;
            } finally {
                st.close();
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void delete(long id) {
        db().delete(q(table), q(ID) + " = ?", new String[] { Long.toString(id) });
        synchronized (ActiveAndroid.entities) {
            ActiveAndroid.entities.remove(table + "@" + id);
        }
    }

    private static void bind(SQLiteStatement st, int i, Object v) {
        if (v == null) st.bindNull(i);
        else if (v instanceof Boolean) st.bindLong(i, ((Boolean) v) ? 1 : 0);
        else if (v instanceof Date) st.bindLong(i, ((Date) v).getTime());
        else if (v instanceof Double || v instanceof Float) st.bindDouble(i, ((Number) v).doubleValue());
        else if (v instanceof Number) st.bindLong(i, ((Number) v).longValue());
        else st.bindString(i, v.toString());
    }

    /** A parameter as the text rawQuery binds: booleans and dates as the numbers they are stored as. */
    public static String arg(Object v) {
        if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
        if (v instanceof Date) return Long.toString(((Date) v).getTime());
        return v == null ? null : v.toString();
    }

    /**
     * Rows of "SELECT * FROM table" + tail (WHERE/ORDER BY/LIMIT, with ? bound to args) as models; a row
     * already loaded or saved comes back as the same object, its fields reloaded.
     */
    public <T extends Model> List<T> select(String tail, String[] args) {
        Cursor c = db().rawQuery("SELECT * FROM " + q(table) + tail, args);
        List<T> out = new ArrayList<T>();
        try {
            Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(ID));
                Model m;
                synchronized (ActiveAndroid.entities) {
                    m = ActiveAndroid.entities.get(table + "@" + id);
                    if (m == null) {
                        m = ctor.newInstance();
                        m.setId(id);
                        ActiveAndroid.entities.put(table + "@" + id, m);
                    }
                }
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    int i = c.getColumnIndex(e.getKey());
                    if (i >= 0) read(c, i, e.getValue(), m);
                }
                @SuppressWarnings("unchecked")
                T t = (T) m;
                out.add(t);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        } finally {
            c.close();
        }
        return out;
    }

    private static void read(Cursor c, int i, Field f, Object m) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) f.set(m, null);
            return;
        }
        if (t == String.class) f.set(m, c.getString(i));
        else if (t == int.class || t == Integer.class) f.set(m, c.getInt(i));
        else if (t == long.class || t == Long.class) f.set(m, c.getLong(i));
        else if (t == boolean.class || t == Boolean.class) f.set(m, c.getLong(i) != 0);
        else if (t == double.class || t == Double.class) f.set(m, c.getDouble(i));
        else if (t == float.class || t == Float.class) f.set(m, c.getFloat(i));
        else if (t == Date.class) f.set(m, new Date(c.getLong(i)));
    }
}
