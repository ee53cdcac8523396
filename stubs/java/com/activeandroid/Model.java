// Stand-in for ActiveAndroid's com.activeandroid.Model (the library is not served by Maven Central).
package com.activeandroid;

/** A stored object: its @Column fields are the columns of its @Table, its key is getId(). */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /** Inserts this object (giving it an id) or updates its row; returns the id. */
    public Long save() {
        mId = TableInfo.of(getClass()).save(this, mId);
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            TableInfo.of(getClass()).delete(mId);
        }
    }

    /** Equal when both are stored with the same id in the same table. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId)
                    && TableInfo.of(getClass()).getTableName().equals(TableInfo.of(other.getClass()).getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this)
                : 31 * TableInfo.of(getClass()).getTableName().hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        return TableInfo.of(getClass()).getTableName() + "@" + mId;
    }
}
