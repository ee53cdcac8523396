package com.melnebex.hseq;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.quickreports.HandbookActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsActivity;
import com.melnebex.hseq.sidebar.SidebarParser;
import com.melnebex.hseq.sja.SJAMainFragment;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Main screen: a side menu of the sidebar modules and one module fragment in content_frame.
 */
public class MasterActivity extends BaseHSEQActivity {

    private static final String STATE_MODULE = "module";

    private DrawerLayout drawerLayout;
    private ListView menuList;
    private final List<String> moduleIds = new ArrayList<String>();
    private final List<String> moduleTitles = new ArrayList<String>();
    private String currentModule;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if (language.length() > 0) LanguageUtil.setDefaultLocale(this, language);
        setContentView(R.layout.master_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ListView) findViewById(R.id.menu_list);
        loadModules();
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, moduleTitles));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectModule(moduleIds.get(position));
            }
        });

        if (savedInstanceState != null) {
            // The fragment manager restores the module fragment itself.
            currentModule = savedInstanceState.getString(STATE_MODULE);
            return;
        }
        for (String id : moduleIds) {
            if (fragmentFor(id) != null) {
                selectModule(id);
                break;
            }
        }
        Intent intent = getIntent();
        final String id = intent.getStringExtra("id");
        if (id != null && "news".equals(intent.getStringExtra("type"))) {
            // A pushed event is usually not stored yet: download the events first, then open it.
            NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {
                @Override
                public void onSuccess(List<Event> events) {
                    openEvent(id);
                }

                @Override
                public void onError(String message) {
                    openEvent(id);
                }
            }, this);
        }
    }

    private void openEvent(String id) {
        Intent details = new Intent(this, NewsDetailsActivity.class);
        details.putExtra("eventId", id);
        startActivity(details);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings with another language: rebuild the menu and module in it.
        if (!language.equals(sph.getValue(SharedPreferencesHelper.LANGUAGE))) {
            DataManager.getInstance().setSidebar(null);
            recreate();
        } else {
            // Back from a form: the module shown refreshes its list and uploads what is waiting.
            Fragment module = getFragmentManager().findFragmentById(R.id.content_frame);
            if (module != null) module.onHiddenChanged(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_MODULE, currentModule);
    }

    /**
     * Opens the side menu when closed, closes it when open. Without the slide animation, so the
     * state is final at once (the animation only runs on drawn frames).
     */
    public void toggle() {
        if (drawerLayout.isDrawerOpen(menuList)) {
            drawerLayout.closeDrawer(menuList, false);
        } else {
            drawerLayout.openDrawer(menuList, false);
        }
    }

    private void selectModule(String id) {
        if ("handbook".equals(id)) {
            startActivity(new Intent(this, HandbookActivity.class));
        } else if ("settings".equals(id)) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (!id.equals(currentModule)) {
            Fragment f = fragmentFor(id);
            if (f != null) {
                // The old module leaves the view tree before the new one is created: SJA and IA
                // look up android.R.id.list through the activity.
                Fragment old = getFragmentManager().findFragmentById(R.id.content_frame);
                if (old != null) getFragmentManager().beginTransaction().remove(old).commitNow();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, f).commitNow();
                currentModule = id;
                menuList.setItemChecked(moduleIds.indexOf(id), true);
            }
        }
        drawerLayout.closeDrawer(menuList, false);
    }

    private static Fragment fragmentFor(String id) {
        if ("news".equals(id)) return new NewsFragment();
        if ("quickreports".equals(id)) return new QuickReportsFragment();
        if ("sja".equals(id)) return new SJAMainFragment();
        if ("ia".equals(id)) return new IAMainFragment();
        return null;
    }

    /** Modules of the parsed sidebar; without one (no splash before) res/xml/sidebar.xml is read here. */
    private void loadModules() {
        Sidebar sidebar = DataManager.getInstance().getSidebar();
        if (sidebar == null || sidebar.getModules() == null) {
            List<SidebarModule> modules = new SidebarParser(this, null).doInBackground();
            sidebar = new Sidebar(this, modules != null ? modules : new ArrayList<SidebarModule>());
            DataManager.getInstance().setSidebar(sidebar);
        }
        for (SidebarModule m : sidebar.getModules()) {
            moduleIds.add(m.getId());
            moduleTitles.add(m.getTitle());
        }
    }
}
