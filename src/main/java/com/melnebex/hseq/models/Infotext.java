package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The app's information text in one language ("en", "no"), shown by the handbook.
 */
@Table(name = "Infotext")
public class Infotext extends Model {

    @Column(name = "language")
    public String language;

    @Column(name = "content")
    public String content;

    public Infotext() {
        super();
    }
}
