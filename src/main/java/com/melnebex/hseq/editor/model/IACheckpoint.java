package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One checkpoint of an inspection/audit template; texts holds its question per language.
 */
public class IACheckpoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private ArrayList<HSEQLabel> texts;

    public IACheckpoint() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<HSEQLabel> getTexts() {
        return texts;
    }

    public void setTexts(ArrayList<HSEQLabel> texts) {
        this.texts = texts;
    }
}
