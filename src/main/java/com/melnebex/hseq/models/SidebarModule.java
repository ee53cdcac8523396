package com.melnebex.hseq.models;

/**
 * One entry of res/xml/sidebar.xml: the module id (news, quickreports, sja, ia, handbook,
 * settings) and its menu title.
 */
public class SidebarModule {
    private final String id;
    private final String title;

    public SidebarModule(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
