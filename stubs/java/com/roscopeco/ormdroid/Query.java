// Stand-in for ORMDroid's com.roscopeco.ormdroid.Query (the library is not served by Maven Central).
package com.roscopeco.ormdroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A SELECT over the table of one Entity class; values are bound as parameters. */
public class Query<T extends Entity> {
    private static final int LIMIT = 200;

    private final EntityMapping mapping;
    private SQLExpression where;

    /** A condition with its parameter values. */
    public static final class SQLExpression {
        final String sql;
        final List<String> args;

        SQLExpression(String sql, List<String> args) {
            this.sql = sql;
            this.args = args;
        }

        @Override
        public String toString() {
            return sql + " " + args;
        }
    }

    public Query(Class<T> type) {
        mapping = EntityMapping.of(type);
    }

    public static SQLExpression eql(String column, Object value) {
        if (value == null) {
            return new SQLExpression(EntityMapping.q(column) + " IS NULL", new ArrayList<String>());
        }
        return new SQLExpression(EntityMapping.q(column) + " = ?", Arrays.asList(EntityMapping.arg(value)));
    }

    public static SQLExpression geq(String column, Object value) {
        return new SQLExpression(EntityMapping.q(column) + " >= ?", Arrays.asList(EntityMapping.arg(value)));
    }

    public static SQLExpression or(SQLExpression left, SQLExpression right) {
        List<String> args = new ArrayList<String>(left.args);
        args.addAll(right.args);
        return new SQLExpression("(" + left.sql + ") OR (" + right.sql + ")", args);
    }

    /** Sets the condition rows must meet (replacing an earlier one). */
    public Query<T> where(SQLExpression condition) {
        where = condition;
        return this;
    }

    /** At most 200 matching rows, newest (highest key) first. */
    public List<T> execute200OrderByIdDesc() {
        return run(where, EntityMapping.q(mapping.key.getName()) + " DESC", LIMIT);
    }

    /** The matching rows of the SJA with id sjaId (Risk rows), by their "sort" column. */
    public List<T> executeOrderBySort(int sjaId) {
        return bySort("sjaId", sjaId);
    }

    /** The matching rows of the IA with id iaId (Checkpoint rows), by their "sort" column. */
    public List<T> executeCheckpointOrderBySort(int iaId) {
        return bySort("iaId", iaId);
    }

    private List<T> bySort(String parentColumn, int parentId) {
        SQLExpression cond = eql(parentColumn, parentId);
        if (where != null) {
            List<String> args = new ArrayList<String>(where.args);
            args.addAll(cond.args);
            cond = new SQLExpression("(" + where.sql + ") AND " + cond.sql, args);
        }
        return run(cond, EntityMapping.q("sort") + ", " + EntityMapping.q(mapping.key.getName()), 0);
    }

    private List<T> run(SQLExpression cond, String orderBy, int limit) {
        return mapping.select(cond == null ? null : cond.sql,
                cond == null ? null : cond.args.toArray(new String[0]), orderBy, limit);
    }
}
