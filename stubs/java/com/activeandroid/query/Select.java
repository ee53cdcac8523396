// Stand-in for ActiveAndroid's com.activeandroid.query.Select (the library is not served by Maven Central).
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query: {@code new Select().from(Event.class).where("eventId = ?", id).executeSingle()}. */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
