/*
 * Tests the archive of saved quick reports. Three reports are stored: one saved through the real
 * form with a picture, and two saved directly with upload states 2 and 1. The list shows them
 * newest first with an icon for each state. Tapping a row reopens its form with the saved text and
 * picture. Edit mode shows remove controls, and confirming a removal deletes the row from both the
 * list and the database. Rotation keeps the rows and the edit mode.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivityTest extends HseqTestBase {

    /**
     * Stores a minimal report with form index 1, an empty item list and the given date and upload
     * state.
     */
    private void save(String date, int upload) {
        Report r = new Report();
        r.setType("Deviation report");
        r.setDate(date);
        r.setIndexOfReport(1);
        r.setUpload(upload);
        r.setJson("[]");
        r.save();
    }

    /**
     * Returns the i-th form row. Row 4 holds a text field and row 8 a spinner.
     */
    private static View row(QuickReportActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.ll_content)).getChildAt(i);
    }

    /**
     * Compares the sync icon by the drawable resource it was created from.
     */
    private int icon(ListView list, int row) {
        ImageView sync = list.getChildAt(row).findViewById(R.id.sync);
        return shadowOf(sync.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsOpensAndDeletesSavedReports() throws Exception {
        // Templates are stored first because the form builds its rows from them. The spinner in
        // row 8 gets its adapter later, so the test waits for it.
        sph.putValue("HSEQEditor", new HttpsURLConnectionHelper().getPostData(
                AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=lakeside", ""));
        QuickReportActivity form = Robolectric.buildActivity(QuickReportActivity.class, new Intent().putExtra("index", 1)).setup().get();
        waitFor(() -> ((Spinner) row(form, 8).findViewById(R.id.spinner)).getAdapter() != null);
        ((EditText) row(form, 4).findViewById(R.id.EditText)).setText("P-1");
        // The "YES" flag for picture 1 and the hseq11.jpg file together make the saved report
        // include picture 1.
        sph.putValue(SharedPreferencesHelper.PIC_PATH1 + 1, "YES");
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(AppConfiguration.FILE_PATH, "hseq11.jpg"));
        click(form.getWindow().getDecorView(), R.id.buttonSave);
        // The date the form saved is kept so it can be matched after the deletion.
        String date = Entity.query(Report.class).execute200OrderByIdDesc().get(0).getDate();
        save("02.02.2026 11:00", 2);
        save("03.02.2026 12:00", 1);

        ReportsArchiveActivity a = Robolectric.buildActivity(ReportsArchiveActivity.class).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        // Idling lets the list lay out its rows so getChildAt can reach them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        assertEquals("Deviation report", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("03.02.2026 12:00", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        // The newest report, upload 1, shows sync. The one with upload 2 shows un_sync. The report
        // saved from the form is oldest and shows inprogress.
        assertEquals(R.drawable.sync, icon(list, 0));
        assertEquals(R.drawable.un_sync, icon(list, 1));
        assertEquals(R.drawable.inprogress, icon(list, 2));

        // Row 2 is the report saved through the form. Reopening it must bring back the "P-1" text
        // and the picture.
        list.getChildAt(2).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        QuickReportActivity qr = Robolectric.buildActivity(QuickReportActivity.class, open).setup().get();
        assertEquals("P-1", ((EditText) row(qr, 4).findViewById(R.id.EditText)).getText().toString());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.imageView1).getVisibility());

        Button edit = a.findViewById(R.id.buttonEdit);
        // Edit mode changes the button to Done and shows the remove control on each row.
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.Done), edit.getText().toString());
        View remove = list.getChildAt(1).findViewById(R.id.click_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        List<Report> left = Entity.query(Report.class).execute200OrderByIdDesc();
        assertEquals(2, left.size());
        // Row 1, the upload-2 report, is gone. The form-saved report and the newest report remain,
        // in id-descending order.
        assertEquals(date, left.get(1).getDate());
        assertEquals("03.02.2026 12:00", left.get(0).getDate());
    }

    @Test
    public void rotationKeepsTheListAndTheEditMode() {
        save("02.02.2026 11:00", 2);
        ActivityController<ReportsArchiveActivity> c = Robolectric.buildActivity(ReportsArchiveActivity.class).setup();
        c.get().findViewById(R.id.buttonEdit).performClick();
        // Copies the current configuration and only switches it to landscape.
        Configuration turned = new Configuration(c.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(turned);
        ListView list = c.get().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The button still reading Done shows that edit mode survived the change.
        assertEquals(c.get().getString(R.string.Done), ((Button) c.get().findViewById(R.id.buttonEdit)).getText().toString());
    }
}
