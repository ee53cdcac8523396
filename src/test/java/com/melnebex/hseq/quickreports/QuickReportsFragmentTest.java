package com.melnebex.hseq.quickreports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Tests the quick reports module inside the master screen. The first visit downloads the report
 * templates, the IA templates and the email list behind a loading dialog and stores them in
 * preferences. A form tile then leads to login when logged out, to a settings-required dialog when
 * logged in without setup, and to the form with its index once set up. Saved reports with upload
 * state 2 are sent on entering the module, but only while online and only when every stored
 * picture file exists. Upload then becomes 1. Leaving and returning during a slow send must still
 * post the report only once.
 */
public class QuickReportsFragmentTest extends HseqTestBase {
    /**
     * Set by each test before showModule or tap is used.
     */
    private MasterActivity master;

    /**
     * Clicks a side-menu entry. Position 1 opens quick reports. Going to position 0 and back
     * enters the module again, and that is when waiting reports are sent.
     */
    private void showModule(int position) {
        ((ListView) master.findViewById(R.id.menu_list)).performItemClick(null, position, position);
    }

    /**
     * Returns the activity started by the click, or null when the click started none.
     */
    private Intent tap(int id) {
        click(master.getWindow().getDecorView(), id);
        return shadowOf(master).getNextStartedActivity();
    }

    /** Stores the stand-in's report and IA templates as the first visit does. */
    private void loadTemplates() throws Exception {
        HttpsURLConnectionHelper h = new HttpsURLConnectionHelper();
        // %s becomes "Types" or "IaTypes". The responses are stored under the preference keys that
        // the first test shows the module writing.
        String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/read%s&uid=lakeside";
        sph.putValue("HSEQEditor", h.getPostData(String.format(url, "Types"), ""));
        sph.putValue("HSEQIAEditor", h.getPostData(String.format(url, "IaTypes"), ""));
    }

    @Test
    public void firstOpenLoadsTemplatesThenFormsAreGated() throws Exception {
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        showModule(1);
        // Straight after the module opens, the latest dialog is its loading dialog, which closes
        // once the downloads finish.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        assertTrue(sph.getValue("HSEQEditor").contains("Non conformance"));
        // Longer than 2 characters means more than an empty pair of brackets was stored.
        assertTrue(sph.getValue("HSEQIAEditor").length() > 2);
        assertTrue(sph.getValue(SharedPreferencesHelper.EMAILS_JSON).contains("Hanna Berg"));

        assertEquals(LoginActivity.class.getName(), tap(R.id.ll_from1).getComponent().getClassName());
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        // Logged in without setup, no activity starts. The settings-required dialog is shown
        // instead.
        assertNull(tap(R.id.ll_from1));
        assertEquals(master.getString(R.string.lib_settings_required_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        loginAndSetup();
        Intent form = tap(R.id.ll_from3);
        assertEquals(QuickReportActivity.class.getName(), form.getComponent().getClassName());
        // The third form tile passes index 3.
        assertEquals(3, form.getIntExtra("index", 0));
        assertEquals(ReportsArchiveActivity.class.getName(), tap(R.id.archiveButton).getComponent().getClassName());
    }

    @Test
    public void waitingReportsAreSentWhenOnline() throws Exception {
        loginAndSetup();
        loadTemplates();
        // Fills the template 5 items. Items 1 and 3 get an option index, and items 4, 5, 7 and 8
        // get text. The options become t2 and t4 in the post, and the texts become t6, t12, t27
        // and t28.
        List<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 5);
        items.get(1).setIndex(2);
        items.get(3).setIndex(3);
        items.get(4).setValue("P-7");
        items.get(5).setValue("Quay 2");
        items.get(7).setValue("##427##428##");
        items.get(8).setValue("Broken rail & post");
        Report r = new Report();
        r.setIndexOfReport(5);
        r.setAttr2("15");
        // Upload 2 marks the report as waiting to be sent. It must become 1 once the send
        // finishes.
        r.setUpload(2);
        r.setJson(new Gson().toJson(items));
        // Picture 1 was deleted; 2 and 3 stay.
        r.setImagePath2("report2_9");
        r.setImagePath3("report3_9");
        // Writes a small JPEG for picture 2 only. Picture 3 is deleted, so the report cannot be
        // sent yet.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(AppConfiguration.FILE_PATH, "report2_9.jpg"));
        File third = new File(AppConfiguration.FILE_PATH, "report3_9.jpg");
        third.delete();
        r.save();

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored. A null active network means
        // offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        showModule(1);
        // Offline, no loading dialog appears. The module still requests templates, so the count
        // goes past the one request from loadTemplates, but no report is posted.
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> server.received("readTypes").size() > 1);
        assertTrue(server.received("report/api/add").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        showModule(0);
        showModule(1);
        // The third picture is missing: the report keeps waiting.
        waitFor(() -> noDialogShows());
        // Row 0 of the id-descending query is the saved report, still waiting.
        assertEquals(2, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());

        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", third);
        showModule(0);
        showModule(1);
        // Once picture 3 exists, the send goes through and the server logs three uploads.
        waitFor(() -> server.uploads.size() == 3 && noDialogShows());
        Map<String, String> post = server.reports.get(1);
        assertEquals("15", post.get("HrReport[type_id]"));
        // report_by comes from the login setup, not from the report.
        assertEquals("Kari Nordmann", post.get("HrReport[report_by]"));
        assertEquals("202", post.get("HrReport[t2]"));
        assertEquals("423", post.get("HrReport[t4]"));
        assertEquals("P-7", post.get("HrReport[t6]"));
        assertEquals("Quay 2", post.get("HrReport[t12]"));
        assertEquals("##427##428##", post.get("HrReport[t27]"));
        assertEquals("Broken rail & post", post.get("HrReport[t28]"));
        // The third upload is named after the report id sent in the post plus slot 3.
        assertEquals(post.get("id") + "_3.jpg", server.uploads.get(2).fileName);
        assertEquals(1, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());
    }

    @Test
    public void returningDuringAnUploadSendsTheReportOnce() throws Exception {
        loginAndSetup();
        loadTemplates();
        Report r = new Report();
        r.setIndexOfReport(5);
        r.setAttr2("15");
        r.setUpload(2);
        r.setJson(new Gson().toJson(DynamicReport.getReportItemListByIndex(context, 5)));
        r.save();
        // Held request log: the server sends no answers while the block holds the lock on its log,
        // as on a slow network.
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        master = controller.get();
        // Held request log: the stand-in answers nothing, as on a slow network.
        synchronized (server.received) {
            showModule(1);
            // The activity is stopped and resumed while the first send is still pending.
            controller.pause().stop();
            controller.restart().resume();
        }
        // The wait ends either when a second post appears, which the next assertion rejects, or
        // when no dialog shows any more.
        waitFor(() -> server.reports.size() > 1 || noDialogShows());
        assertEquals(1, server.reports.size());
        assertTrue(noDialogShows());
    }
}
