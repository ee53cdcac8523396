// Stand-in for ActiveAndroid's com.activeandroid.query.From (the library is not served by Maven Central).
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/** The rows of one Model table; where clauses use the @Column names, their ? take the args. */
public final class From {
    private final Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Adds a condition (joined to earlier ones with AND). */
    public From where(String clause, Object... values) {
        where.append(where.length() == 0 ? "(" : " AND (").append(clause).append(')');
        for (Object v : values) args.add(TableInfo.arg(v));
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        StringBuilder tail = new StringBuilder();
        if (where.length() > 0) tail.append(" WHERE ").append(where);
        if (orderBy != null) tail.append(" ORDER BY ").append(orderBy);
        if (limit != null) tail.append(" LIMIT ").append(limit);
        return TableInfo.of(type).<T>select(tail.toString(), args.toArray(new String[0]));
    }
}
