package no.melnebex.views.tag;

import java.io.Serializable;

/** One choice of a checkbox field: its label, the template option id and whether it is chosen. */
public class HSEQTagEntity implements Serializable {

    private String title;
    private String id;
    private boolean checked;

    public HSEQTagEntity(String title, String id, boolean checked) {
        this.title = title;
        this.id = id;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return title;
    }
}
