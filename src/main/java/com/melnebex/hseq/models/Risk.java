package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * One risk (subtask) of an SJA or QRA, ordered by sort within its SJA.
 */
public class Risk extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;
    public int sjaId;
    public int sort;
    public String subtask;
    /** The potential hazard. */
    public String desc;
    public String whichActions;
    /** 0 unanswered, 1 yes, 2 no. */
    public int actionPerformed;
    /** 1 green, 2 yellow, 3 red (0 not chosen); newRiskValue the same after the actions. */
    public int riskValue;
    public int newRiskValue;
    /** Comments. */
    public String attr1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSubtask() {
        return subtask;
    }

    public String getDesc() {
        return desc;
    }

    public String getWhichActions() {
        return whichActions;
    }

    public int getActionPerformed() {
        return actionPerformed;
    }

    public int getRiskValue() {
        return riskValue;
    }

    public int getNewRiskValue() {
        return newRiskValue;
    }

    public String getAttr1() {
        return attr1;
    }
}
