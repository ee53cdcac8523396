/*
 * Tests the handbook screen, which lists the titles of R.array.handbook as table rows. A tap on a
 * row opens a dialog whose title is the row's title and whose body is in the language stored in
 * preferences. Title rows sit at even child indexes with one other view between each pair, so i
 * maps to child 2i. With the language set to "no", the side menu, the back button and the handbook
 * titles are in Norwegian.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.MasterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class HandbookActivityTest extends HseqTestBase {

    @Test
    public void titlesListedAndTapShowsInfoInSavedLanguage() {
        String[] titles = context.getResources().getStringArray(R.array.handbook);
        ViewGroup table = Robolectric.buildActivity(HandbookActivity.class).setup().get().findViewById(R.id.tableView);
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], title(table, i));
        // n title rows with one view between each pair give 2n - 1 children, for example 9 for 5
        // titles.
        assertEquals(2 * titles.length - 1, table.getChildCount());

        // Child 6 is the row of the fourth title, index 3.
        table.getChildAt(2 * 3).performClick();
        assertTrue(info().startsWith(titles[3] + "|In customised versions"));

        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        // The activity is built again after the language is stored, so the new screen reads the
        // Norwegian setting.
        table = Robolectric.buildActivity(HandbookActivity.class).setup().get().findViewById(R.id.tableView);
        table.getChildAt(0).performClick();
        assertTrue(info().startsWith(titles[0] + "|I bedriftstilpassede"));
    }

    @Test
    public void norskShowsSideMenuAndHandbookInNorwegian() {
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        ListView menu = Robolectric.buildActivity(MasterActivity.class).setup().get().findViewById(R.id.menu_list);
        // Positions 0 and 4 of the side menu are the news and handbook entries.
        assertEquals("Nyheter", menu.getItemAtPosition(0));
        assertEquals("Håndbok", menu.getItemAtPosition(4));
        HandbookActivity h = Robolectric.buildActivity(HandbookActivity.class).setup().get();
        assertEquals("Tilbake", ((TextView) h.findViewById(R.id.buttonBack)).getText().toString());
        ViewGroup table = h.findViewById(R.id.tableView);
        assertEquals("Personlig verneutstyr", title(table, 2));
        table.getChildAt(2 * 2).performClick();
        assertTrue(info().startsWith("Personlig verneutstyr|I bedriftstilpassede"));
    }

    /**
     * Reads the text of the first child inside the row at child index 2i.
     */
    private static String title(ViewGroup table, int i) {
        return ((TextView) ((ViewGroup) table.getChildAt(2 * i)).getChildAt(0)).getText().toString();
    }

    /**
     * Returns "title|content" of the most recent dialog, after first asserting that it is showing.
     */
    private static String info() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return shadowOf(d).getTitle() + "|" + ((TextView) d.findViewById(R.id.TV_content)).getText();
    }
}
