package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * The answer to one template checkpoint of an IA, ordered by sort within its IA.
 */
public class Checkpoint extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;
    public int iaId;
    public int sort;
    /** The template checkpoint's id. */
    public String dbId;
    /** 1 yes, 2 no, 3 not applicable (0 unanswered). */
    public int checkpoint;
    /** Position of the chosen cause in the cause list (for "no"). */
    public int cpIndex;
    public String comment;
    /** Photo file name in AppConfiguration.FILE_PATH, without ".jpg". */
    public String imagePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIaId(int iaId) {
        this.iaId = iaId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public int getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(int checkpoint) {
        this.checkpoint = checkpoint;
    }

    public int getCpIndex() {
        return cpIndex;
    }

    public void setCpIndex(int cpIndex) {
        this.cpIndex = cpIndex;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
