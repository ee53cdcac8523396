package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * A quick report as kept in the archive. json holds its ReportItem list; indexOfReport is the
 * form number (1-8) and attr2 the server's template id of that form.
 */
public class Report extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;
    public String type;
    public String date;
    public String locationStr;
    public String json;
    public int indexOfReport;
    public String attr2;
    /** 0 not sent to the server, 1 sent, 2 waiting to be sent when online. */
    public int upload;
    /** 1 once the report was sent (mail or server), 0 while in progress. */
    public int sent;
    /** Image file names in AppConfiguration.FILE_PATH, without ".jpg". */
    public String imagePath1;
    public String imagePath2;
    public String imagePath3;
    public String lat;
    public String lon;
    public String address;
    public String receiverMail;
    public int receiverMailIndex;
    public String receiverMailSettingId;
    public String receiverMailAddress;

    public boolean isSent() {
        return sent == 1;
    }

    public void setSent() {
        sent = 1;
    }

    public void setInProgress() {
        sent = 0;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The location text shown in the archive: locationStr, else the reverse-geocoded address. */
    public String getLocationStr() {
        return locationStr != null && locationStr.length() > 0 ? locationStr : address;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getIndexOfReport() {
        return indexOfReport;
    }

    public void setIndexOfReport(int indexOfReport) {
        this.indexOfReport = indexOfReport;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getImagePath2() {
        return imagePath2;
    }

    public void setImagePath2(String imagePath2) {
        this.imagePath2 = imagePath2;
    }

    public String getImagePath3() {
        return imagePath3;
    }

    public void setImagePath3(String imagePath3) {
        this.imagePath3 = imagePath3;
    }

    public void setReceiverMail(String receiverMail) {
        this.receiverMail = receiverMail;
    }

    public void setReceiverMailIndex(int receiverMailIndex) {
        this.receiverMailIndex = receiverMailIndex;
    }

    public String getReceiverMailSettingId() {
        return receiverMailSettingId;
    }

    public void setReceiverMailSettingId(String receiverMailSettingId) {
        this.receiverMailSettingId = receiverMailSettingId;
    }

    public String getReceiverMailAddress() {
        return receiverMailAddress;
    }

    public void setReceiverMailAddress(String receiverMailAddress) {
        this.receiverMailAddress = receiverMailAddress;
    }
}
