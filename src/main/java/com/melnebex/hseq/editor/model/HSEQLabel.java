package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * One translation of a template text: language is a template code such as "en_US" or "nb_NO".
 */
public class HSEQLabel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String language;
    private String value;

    public HSEQLabel() {
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
