package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One field of a quick report template. column is the HrReport column it fills (column2/3 for
 * the deeper dropdown levels); is_mandatory is "1" or "0".
 */
public class HSEQField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String column;
    private String column2;
    private String column3;
    private String type;
    private String is_mandatory;
    private String comment;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQLabel> label2s;
    private ArrayList<HSEQLabel> label3s;
    private ArrayList<HSEQOption> options;

    public HSEQField() {
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumn2() {
        return column2;
    }

    public void setColumn2(String column2) {
        this.column2 = column2;
    }

    public String getColumn3() {
        return column3;
    }

    public void setColumn3(String column3) {
        this.column3 = column3;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIs_mandatory() {
        return is_mandatory;
    }

    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ArrayList<HSEQLabel> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<HSEQLabel> labels) {
        this.labels = labels;
    }

    public ArrayList<HSEQLabel> getLabel2s() {
        return label2s;
    }

    public void setLabel2s(ArrayList<HSEQLabel> label2s) {
        this.label2s = label2s;
    }

    public ArrayList<HSEQLabel> getLabel3s() {
        return label3s;
    }

    public void setLabel3s(ArrayList<HSEQLabel> label3s) {
        this.label3s = label3s;
    }

    public ArrayList<HSEQOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<HSEQOption> options) {
        this.options = options;
    }
}
