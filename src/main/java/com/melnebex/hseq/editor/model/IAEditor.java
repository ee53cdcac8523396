package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An inspection/audit template: its id (stored as IA.dbId), title per language and checkpoints.
 */
public class IAEditor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<IACheckpoint> checkpoints;

    public IAEditor() {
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

    public ArrayList<IACheckpoint> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(ArrayList<IACheckpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }
}
