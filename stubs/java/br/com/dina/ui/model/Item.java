// Stand-in for UITableView's br.com.dina.ui.model.Item (the library is not served by Maven Central).
package br.com.dina.ui.model;

/** One row of a UITableView: a title and an optional summary line. */
public class Item {
    private final String title;
    private String summary;

    public Item(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
