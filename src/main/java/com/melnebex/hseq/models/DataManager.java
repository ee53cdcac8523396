package com.melnebex.hseq.models;

/**
 * Process-wide holder of data shared between screens (the parsed side menu).
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    private volatile Sidebar sidebar;

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public Sidebar getSidebar() {
        return sidebar;
    }

    public void setSidebar(Sidebar sidebar) {
        this.sidebar = sidebar;
    }
}
