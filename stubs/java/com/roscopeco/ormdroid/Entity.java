// Stand-in for ORMDroid's com.roscopeco.ormdroid.Entity (the library is not served by Maven Central).
package com.roscopeco.ormdroid;

/**
 * Base of a stored object. The public fields of the subclass are the columns of a table named after
 * the class (see {@link EntityMapping}); fields declared here are not columns. The database is the
 * one {@link ORMDroidApplication#initialize} opened.
 */
public abstract class Entity {
    /** True until the object is saved or read back; false means "already stored". */
    private boolean mTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> type) {
        return new Query<T>(type);
    }

    /** Inserts this object (setting its key) or, when it is already stored, updates its row. */
    public int save() {
        EntityMapping m = EntityMapping.of(getClass());
        m.save(this, mTransient);
        mTransient = false;
        return m.keyOf(this);
    }

    /** Deletes the row with this object's key. */
    public void delete() {
        EntityMapping.of(getClass()).delete(this);
        mTransient = true;
    }

    public boolean isTransient() {
        return mTransient;
    }

    /** false marks an object made outside the database (e.g. read from an Intent) as stored. */
    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }
}
