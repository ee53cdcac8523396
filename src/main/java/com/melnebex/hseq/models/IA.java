/*
 * Persistent ormdroid entity holding the header of one inspection/audit (title, date, parties,
 * conclusion, signature files and receiver) plus its upload and completion flags. Plain getters
 * and setters store values without checks. It also implements Serializable, so a whole instance
 * can be passed along as one object.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * An inspection/audit filled in from an IAEditor template (dbId is the template's id).
 */
public class IA extends Entity implements Serializable {
    /**
     * Fixed at 1 so serialized instances stay readable after fields are added; changing it makes
     * older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marks id as the primary key for ormdroid.
     */
    @Column(primaryKey = true)
    public int id;
    public String dbId;
    public String title;
    /**
     * The date is kept as text, so no parsing or format check happens here.
     */
    public String date;
    public String company;
    public String location;
    public String name;
    public String parti;
    public String conclusion;
    /** File names in AppConfiguration.FILE_PATH. */
    public String signature1;
    public String signature2;
    /** -1 in progress, 0 completed and waiting to be sent, 1 sent. */
    public int upload = -1;
    /**
     * Initialised to 0 on construction, separately from upload; this class does not keep the two
     * flags in step.
     */
    public int complete = 0;
    /**
     * The receiver address and setting id are stored as separate strings; nothing here keeps them
     * consistent with each other.
     */
    public String emailAddressReceiver;
    public String settingIdReceiver;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getSignature1() {
        return signature1;
    }

    public void setSignature1(String signature1) {
        this.signature1 = signature1;
    }

    public String getSignature2() {
        return signature2;
    }

    public void setSignature2(String signature2) {
        this.signature2 = signature2;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getEmailAddressReceiver() {
        return emailAddressReceiver;
    }

    public void setEmailAddressReceiver(String emailAddressReceiver) {
        this.emailAddressReceiver = emailAddressReceiver;
    }

    public String getSettingIdReceiver() {
        return settingIdReceiver;
    }

    public void setSettingIdReceiver(String settingIdReceiver) {
        this.settingIdReceiver = settingIdReceiver;
    }
}
