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

    public int getSjaId() {
        return sjaId;
    }

    public void setSjaId(int sjaId) {
        this.sjaId = sjaId;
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

    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getWhichActions() {
        return whichActions;
    }

    public void setWhichActions(String whichActions) {
        this.whichActions = whichActions;
    }

    public int getActionPerformed() {
        return actionPerformed;
    }

    public void setActionPerformed(int actionPerformed) {
        this.actionPerformed = actionPerformed;
    }

    public int getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(int riskValue) {
        this.riskValue = riskValue;
    }

    public int getNewRiskValue() {
        return newRiskValue;
    }

    public void setNewRiskValue(int newRiskValue) {
        this.newRiskValue = newRiskValue;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }
}
