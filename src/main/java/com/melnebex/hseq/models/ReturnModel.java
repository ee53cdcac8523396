package com.melnebex.hseq.models;

/**
 * The backend's reply to a new report ({"id":"57"}), read with Gson.
 */
public class ReturnModel {
    private String id;

    public String getId() {
        return id;
    }
}
