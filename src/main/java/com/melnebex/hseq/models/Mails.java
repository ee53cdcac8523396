package com.melnebex.hseq.models;

/**
 * One report receiver from the get_emails reply, read with Gson. report_type lists the form
 * template ids it receives as ",2,5,".
 */
public class Mails {
    private String email;
    private String setting_id;
    private String full_name;
    private String report_type;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSetting_id() {
        return setting_id;
    }

    public void setSetting_id(String setting_id) {
        this.setting_id = setting_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getReport_type() {
        return report_type;
    }
}
