// Stand-in for ORMDroid's entity-to-table mapping (the library is not served by Maven Central).
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table of one Entity subclass: named after the class; its columns are the public, non-static,
 * non-transient fields of a supported type declared below Entity. The key is the
 * {@code @Column(primaryKey = true)} field, else a field named "id" or "_id".
 */
final class EntityMapping {
    private static final Map<Class<?>, EntityMapping> CACHE = new ConcurrentHashMap<Class<?>, EntityMapping>();

    final Class<?> type;
    final String table;
    final List<Field> columns = new ArrayList<Field>();
    final Field key;

    private EntityMapping(Class<?> type) {
        this.type = type;
        this.table = type.getSimpleName();
        Field pk = null;
        for (Class<?> c = type; c != null && c != Entity.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isPublic(m) || Modifier.isStatic(m) || Modifier.isTransient(m) || sqlType(f.getType()) == null) {
                    continue;
                }
                Column col = f.getAnnotation(Column.class);
                if (col != null && col.primaryKey()) {
                    pk = f;
                }
                columns.add(f);
            }
        }
        if (pk == null) {
            for (Field f : columns) {
                if (f.getName().equals("id") || f.getName().equals("_id")) {
                    pk = f;
                }
            }
        }
        if (pk == null) {
            throw new IllegalArgumentException(type.getName() + " has no primary key field");
        }
        key = pk;
    }

    static EntityMapping of(Class<?> type) {
        EntityMapping m = CACHE.get(type);
        if (m == null) {
            m = new EntityMapping(type);
            CACHE.put(type, m);
        }
        return m;
    }

    static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class || t == Date.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return null;
    }

    /** The database, with this table created and any missing column added. */
    SQLiteDatabase db() {
        SQLiteDatabase db = ORMDroidApplication.getDatabase();
        synchronized (ORMDroidApplication.readyTables) {
            if (ORMDroidApplication.readyTables.add(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(table) + " ("
                        + q(key.getName()) + " INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : columns) {
                    if (f != key) sql.append(", ").append(q(f.getName())).append(' ').append(sqlType(f.getType()));
                }
                db.execSQL(sql.append(')').toString());
                Set<String> existing = new HashSet<String>();
                Cursor c = db.rawQuery("PRAGMA table_info(" + q(table) + ")", null);
                try {
                    while (c.moveToNext()) existing.add(c.getString(c.getColumnIndexOrThrow("name")));
                } finally {
                    c.close();
                }
                for (Field f : columns) {
                    if (!existing.contains(f.getName())) {
                        db.execSQL("ALTER TABLE " + q(table) + " ADD COLUMN " + q(f.getName()) + ' ' + sqlType(f.getType()));
                    }
                }
            }
        }
        return db;
    }

    int keyOf(Object e) {
        try {
            return ((Number) key.get(e)).intValue();
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void setKey(Object e, long value) {
        try {
            if (key.getType() == long.class || key.getType() == Long.class) key.set(e, value);
            else key.set(e, (int) value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Binds v to index i (1-based) of the statement. */
    static void bind(SQLiteStatement st, int i, Object v) {
        if (v == null) st.bindNull(i);
        else if (v instanceof Boolean) st.bindLong(i, ((Boolean) v) ? 1 : 0);
        else if (v instanceof Date) st.bindLong(i, ((Date) v).getTime());
        else if (v instanceof Double || v instanceof Float) st.bindDouble(i, ((Number) v).doubleValue());
        else if (v instanceof Number) st.bindLong(i, ((Number) v).longValue());
        else st.bindString(i, v.toString());
    }

    /** A value as the text rawQuery binds; booleans and dates as the numbers they are stored as. */
    static String arg(Object v) {
        if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
        if (v instanceof Date) return Long.toString(((Date) v).getTime());
        return v == null ? null : v.toString();
    }

    /** Inserts e, or updates its row when it has a key that is stored; then e holds its key. */
    void save(Object e, boolean isTransient) {
        SQLiteDatabase db = db();
        try {
            List<Field> values = new ArrayList<Field>(columns);
            values.remove(key);
            int k = keyOf(e);
            if (k > 0 || !isTransient) {
                StringBuilder sql = new StringBuilder("UPDATE " + q(table) + " SET ");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(q(values.get(i).getName())).append(" = ?");
                }
                if (values.isEmpty()) sql.append(q(key.getName())).append(" = ").append(q(key.getName()));
                SQLiteStatement st = db.compileStatement(sql.append(" WHERE ").append(q(key.getName())).append(" = ?").toString());
                try {
                    for (int i = 0; i < values.size(); i++) bind(st, i + 1, values.get(i).get(e));
                    st.bindLong(values.size() + 1, k);
                    if (st.executeUpdateDelete() > 0) return;
                } finally {
                    st.close();
                }
            }
            if (k > 0) values.add(key);
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                names.append(i == 0 ? "" : ", ").append(q(values.get(i).getName()));
                marks.append(i == 0 ? "?" : ", ?");
            }
            String sql = values.isEmpty() ? "INSERT INTO " + q(table) + " DEFAULT VALUES"
                    : "INSERT INTO " + q(table) + " (" + names + ") VALUES (" + marks + ")";
            SQLiteStatement st = db.compileStatement(sql);
            try {
                for (int i = 0; i < values.size(); i++) bind(st, i + 1, values.get(i).get(e));
                setKey(e, st.executeInsert());
            } finally {
                st.close();
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void delete(Object e) {
        db().delete(q(table), q(key.getName()) + " = ?", new String[] { Integer.toString(keyOf(e)) });
    }

    /** Runs a SELECT over this table; where may be null. */
    <T> List<T> select(String where, String[] args, String orderBy, int limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + q(table));
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit > 0) sql.append(" LIMIT ").append(limit);
        Cursor c = db().rawQuery(sql.toString(), args);
        List<T> out = new ArrayList<T>();
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                @SuppressWarnings("unchecked")
                T e = (T) ctor.newInstance();
                for (Field f : columns) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0) read(c, i, f, e);
                }
                ((Entity) e).setTransient(false);
                out.add(e);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        } finally {
            c.close();
        }
        return out;
    }

    private static void read(Cursor c, int i, Field f, Object e) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) f.set(e, null);
            return;
        }
        if (t == String.class) f.set(e, c.getString(i));
        else if (t == int.class || t == Integer.class) f.set(e, c.getInt(i));
        else if (t == long.class || t == Long.class) f.set(e, c.getLong(i));
        else if (t == short.class || t == Short.class) f.set(e, c.getShort(i));
        else if (t == boolean.class || t == Boolean.class) f.set(e, c.getLong(i) != 0);
        else if (t == double.class || t == Double.class) f.set(e, c.getDouble(i));
        else if (t == float.class || t == Float.class) f.set(e, c.getFloat(i));
        else if (t == Date.class) f.set(e, new Date(c.getLong(i)));
    }
}
