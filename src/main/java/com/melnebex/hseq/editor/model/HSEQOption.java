package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One choice of a dropdown or checkbox field; children are the choices of the next level
 * ("dropdown2"/"dropdown3").
 */
public class HSEQOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /** "" for the blank first choice (HSEQReportsUtils.getOptionList), so an unset spinner saves and reopens as blank. */
    private String id = "";
    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQOption> children;

    public HSEQOption() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<HSEQLabel> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<HSEQLabel> labels) {
        this.labels = labels;
    }

    public ArrayList<HSEQOption> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<HSEQOption> children) {
        this.children = children;
    }
}
