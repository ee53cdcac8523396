/*
 * Tests the dialog for choosing a quick report form. It must list exactly the form1 and form2
 * strings, close after a pick and pass the listener a one-based choice, so position 1 is reported
 * as 2.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.melnebex.hseq.HseqTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class QuickreportDialogTest extends HseqTestBase {

    @Test
    public void listsTwoFormsAndReportsOneBasedChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        QuickreportDialog dialog = new QuickreportDialog(activity);
        // Records every number the dialog reports, so the test can check that exactly one choice
        // was made.
        dialog.setListener(chosen::add);
        dialog.show();
        ListView list = dialog.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        assertEquals(context.getString(R.string.form1), list.getItemAtPosition(0));
        assertEquals(context.getString(R.string.form2), list.getItemAtPosition(1));

        // Clicks position 1, which must close the dialog and report [2].
        list.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("[2]", chosen.toString());
    }
}
