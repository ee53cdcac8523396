package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The side menu: the parsed modules in the order of res/xml/sidebar.xml.
 */
public class Sidebar {
    private final List<SidebarModule> modules;

    public Sidebar(Context ctx, List<SidebarModule> modules) {
        this.modules = Collections.unmodifiableList(new ArrayList<SidebarModule>(modules));
    }

    public List<SidebarModule> getModules() {
        return modules;
    }
}
