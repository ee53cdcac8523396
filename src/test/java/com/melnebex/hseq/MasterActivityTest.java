/*
 * Checks MasterActivity's side menu and the parser that feeds it. The first test opens the
 * activity and expects six English entries, with News shown first. It toggles the drawer, then
 * taps each of the first four entries to check the fragment in content_frame, that the drawer has
 * closed, and that the fragment's own menu button opens it again. Entries 4 and 5 start other
 * activities and leave the last fragment in place. The second test runs SidebarParser directly and
 * checks the ids and titles in the order it reports them.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.quickreports.HandbookActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsActivity;
import com.melnebex.hseq.sidebar.SidebarParser;
import com.melnebex.hseq.sja.SJAMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class MasterActivityTest extends HseqTestBase {

    @Test
    public void sideMenuSwitchesModules() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        ListView menu = master.findViewById(R.id.menu_list);
        DrawerLayout drawer = master.findViewById(R.id.drawer_layout);
        ViewGroup frame = master.findViewById(R.id.content_frame);
        // English titles, because the base setup clears the cached sidebar and no language has
        // been saved.
        assertEquals(6, menu.getCount());
        assertEquals("News", menu.getItemAtPosition(0));
        assertEquals("Settings", menu.getItemAtPosition(5));
        // The first module is shown at launch without any menu tap.
        assertTrue(current(master) instanceof NewsFragment);

        // Each toggle flips the drawer between open and closed.
        master.toggle();
        assertTrue(drawer.isDrawerOpen(menu));
        master.toggle();
        assertFalse(drawer.isDrawerOpen(menu));

        Class<?>[] fragments = {NewsFragment.class, QuickReportsFragment.class, SJAMainFragment.class, IAMainFragment.class};
        // The IA fragment uses R.id.menu for its menu button, while the other three use
        // R.id.buttonMenu.
        int[] menuButtons = {R.id.buttonMenu, R.id.buttonMenu, R.id.buttonMenu, R.id.menu};
        for (int i = 0; i < 4; i++) {
            // The item view is passed as null, so the menu handler has to go by position alone.
            menu.performItemClick(null, i, i);
            assertFalse(drawer.isDrawerOpen(menu));
            assertEquals(fragments[i], current(master).getClass());
            // Exactly one child: the old fragment's view is replaced, not stacked under the new
            // one.
            assertEquals(1, frame.getChildCount());
            // Only the SJA and IA modules show an android.R.id.list ListView.
            if (i >= 2) assertTrue(((ListView) master.findViewById(android.R.id.list)).getAdapter() != null);
            // Reopens the drawer so the next loop pass starts from the same state.
            click(current(master).getView(), menuButtons[i]);
            assertTrue(drawer.isDrawerOpen(menu));
        }
        menu.performItemClick(null, 4, 4);
        // Handbook and Settings are activities, not fragments, so they are read from the
        // started-activity queue.
        assertEquals(HandbookActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 5, 5);
        assertEquals(SettingsActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        // Still the fourth module, because the last two taps did not replace the fragment.
        assertTrue(current(master) instanceof IAMainFragment);
        assertFalse(drawer.isDrawerOpen(menu));
    }

    @Test
    public void sidebarParsedInFileOrder() throws Exception {
        List<String> ids = new ArrayList<>();
        // A failure adds a marker, so waitFor still ends and the assertion then shows "failed".
        new SidebarParser(context, new SidebarParser.SidebarParserListener() {
            public void parsingCompleted(List<SidebarModule> modules) {
                for (SidebarModule m : modules) ids.add(m.getId() + ":" + m.getTitle());
            }

            public void parsingFailed() {
                ids.add("failed");
            }
        }).execute();
        // execute runs the parser in the background and reports back through the main looper,
        // which waitFor pumps.
        waitFor(() -> !ids.isEmpty());
        assertEquals("[news:News, quickreports:Quick reports, sja:SJA / QRA, ia:Inspections & audits, "
                + "handbook:Handbook, settings:Settings]", ids.toString());
    }

    /**
     * The fragment currently placed in content_frame, or null if none is there.
     */
    private static Fragment current(MasterActivity master) {
        return master.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
