/*
 * Robolectric tests of the SJA and QRA list fragment. Each test saves SJA and Risk rows with the
 * helpers below, shows the screen through the base class, then taps tabs, rows and dialogs. It
 * then checks which activity each tap opens, what JSON and signature files the test server
 * received, which toasts appeared and what is left in the database. Uploads finish asynchronously,
 * so results are awaited with waitFor. Two tests hold the server's request log to keep an upload
 * in flight while the screen changes state.
 */
package com.melnebex.hseq.sja;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.google.gson.*;
import com.melnebex.hseq.*;
import com.melnebex.hseq.models.*;
import com.melnebex.hseq.server.BackendServer;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class SJAMainFragmentTest extends ModuleTestBase {

    /**
     * Saves one report with fixed text fields. In these tests complete 0 with upload -1 is an open
     * draft listed under tab 2, and complete 1 or 2 with upload 1 is listed under tab 3. Complete
     * 1 with upload 0 is sent as soon as the screen shows. The date "Mar 5, 2014" comes back as
     * "05.03.2014" in QRA JSON.
     */
    static SJA sja(String project, int complete, int upload, boolean qra, String sign1) {
        SJA s = new SJA();
        if (qra) s.setQRA();
        s.date = "Mar 5, 2014";
        s.name = "Kari Nordmann";
        s.projectName = project;
        s.location = "Dock";
        s.mainTask = "Lift";
        s.conclusion = "Fine";
        s.signature1 = sign1;
        s.complete = complete;
        s.upload = upload;
        s.save();
        return s;
    }

    /**
     * Saves one Risk linked by sjaId. In QRA JSON, riskValue 3 comes out as "red", newRiskValue 1
     * as "green" and actionPerformed 2 as "No". In SJA JSON, desc appears as potential_hazards.
     */
    static void risk(int sjaId) {
        Risk r = new Risk();
        r.sjaId = sjaId;
        r.subtask = "Rig";
        r.desc = "Fall";
        r.riskValue = 3;
        r.newRiskValue = 1;
        r.actionPerformed = 2;
        r.save();
    }

    /**
     * Class name of the activity the last tap started, or null when opened() gives null.
     */
    private String opens() {
        Intent next = opened();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tabsCreateOpenAndDelete() throws Exception {
        SJA open = sja("Bridge", 0, -1, false, "s1.jpg");
        risk(open.id);
        File sign = file("s1.jpg");
        SJA qra = sja("Crane", 0, -1, true, "");
        sja("Dock", 1, 1, false, "");
        sja("Quay", 2, 1, false, "");
        show(2);

        // On the open tab, rows 0 and 1 are the create-new SJA and create-new QRA rows, so row(0)
        // creates an SJA.
        assertEquals(master.getString(R.string.CreateNewQRA), text(1, R.id.title));
        row(0).performClick();
        assertEquals(LoginActivity.class.getName(), opens());
        // With the login flag set but loginAndSetup not yet run, the create row shows an alert
        // dialog instead of starting an activity.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.commit();
        row(0).performClick();
        assertNull(opens());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        loginAndSetup();
        row(0).performClick();
        assertEquals(SJAActivity.class.getName(), opens());
        row(1).performClick();
        assertEquals(QRAActivity.class.getName(), opens());

        // Lists are newest id first: Quay was saved after Dock, and Crane after Bridge.
        tap(R.id.buttonIndex3);
        assertEquals(Arrays.asList("Quay", "Dock"), Arrays.asList(text(0, R.id.title), text(1, R.id.title)));
        tap(R.id.buttonIndex2);
        assertEquals(Arrays.asList("Crane", "Bridge"), Arrays.asList(text(0, R.id.title), text(1, R.id.title)));
        row(0).performClick();
        Intent next = opened();
        assertEquals(QRAActivity.class.getName(), next.getComponent().getClassName());
        // The row passes the stored report itself as the serializable extra "sja", so the ids
        // match.
        assertEquals(qra.id, ((SJA) next.getSerializableExtra("sja")).id);

        // In edit mode, removing row 1 (Bridge) and pressing the dialog's negative button, then
        // idling, must delete the SJA, its Risk rows and its signature file s1.jpg, leaving only
        // Crane.
        tap(R.id.buttonEdit);
        row(1).findViewById(R.id.click_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Entity.query(SJA.class).where(Query.eql("id", open.id)).execute200OrderByIdDesc().isEmpty());
        assertTrue(Entity.query(Risk.class).executeOrderBySort(open.id).isEmpty());
        assertFalse(sign.exists());
        assertEquals(1, list().getCount());
        assertEquals("Crane", text(0, R.id.title));
    }

    @Test
    public void waitingSjasAndQrasAreUploadedWithSignatures() throws Exception {
        // Two reports wait for upload (complete 1, upload 0), one SJA with two signatures and one
        // QRA with one. The draft must not be sent.
        SJA s = sja("Bridge", 1, 0, false, "s1.jpg");
        s.signature2 = "s2.jpg";
        s.save();
        risk(s.id);
        sja("Crane", 1, 0, true, "q1.jpg");
        for (String n : new String[] { "s1.jpg", "s2.jpg", "q1.jpg" }) file(n);
        SJA draft = sja("Draft", 0, -1, false, "");
        show(2);

        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.sjas.size());
        JsonObject sent = server.sjas.get(0);
        assertEquals("Bridge", sent.get("project_name").getAsString());
        assertEquals("Fall", sent.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("potential_hazards").getAsString());
        assertEquals("Crane", server.qras.get(0).get("project_name").getAsString());
        String sid = sent.get("id").getAsString(), qid = server.qras.get(0).get("id").getAsString();
        Map<String, String> files = new TreeMap<>(), expected = new TreeMap<>();
        // Each signature goes up as kind_id_signN.jpg. The id field must equal the second
        // underscore-separated part, so "sja_7_sign1.jpg" carries id "7". The body must match the
        // source file written by file().
        for (BackendServer.Upload u : server.uploads) {
            files.put(u.fileName, new String(u.data));
            assertEquals("sign", u.fields.get("sub_report"));
            assertEquals(u.fileName.split("_")[1], u.fields.get("id"));
        }
        expected.put("sja_" + sid + "_sign1.jpg", "s1.jpg");
        expected.put("sja_" + sid + "_sign2.jpg", "s2.jpg");
        expected.put("qra_" + qid + "_sign1.jpg", "q1.jpg");
        assertEquals(expected, files);
        for (SJA each : Entity.query(SJA.class).execute200OrderByIdDesc())
            assertEquals(each.id == draft.id ? -1 : 1, each.upload);
    }

    @Test
    public void aMissingSignatureKeepsTheSjaWaiting() throws Exception {
        // The signature file is removed before showing, so the upload fails, the failure toast
        // appears and the row stays waiting at upload 0.
        sja("Bridge", 1, 0, false, "gone.jpg");
        new File(AppConfiguration.FILE_PATH + "gone.jpg").delete();
        show(2);
        waitFor(() -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Entity.query(SJA.class).execute200OrderByIdDesc().get(0).upload);
    }

    @Test
    public void finishedCompletedAndQraJson() throws Exception {
        SJA s = sja("Bridge", 0, -1, false, "s1.jpg");
        // Blank text such as " " counts as missing for isFinished, while isCompleted ignores
        // location. A QRA does not need mainTask. isTotal 0 fails both checks, an empty signature1
        // fails only isCompleted, and an empty projectName fails only isFinished.
        assertTrue(s.isFinished());
        s.location = " ";
        assertFalse(s.isFinished());
        assertTrue(s.isCompleted());
        s.setQRA();
        s.mainTask = null;
        assertTrue(s.isFinished());
        s.isTotal = 0;
        assertFalse(s.isCompleted() || s.isFinished());
        s.isTotal = 1;
        s.signature1 = "";
        assertFalse(s.isCompleted());
        s.signature1 = "s1.jpg";
        s.projectName = "";
        assertFalse(s.isFinished());
        assertTrue(s.isCompleted());

        SJA q = sja("Crane", 1, 0, true, "q1.jpg");
        risk(q.id);
        // QRA JSON moves mainTask into "comments" and the date into qra_date. Each subtask uses
        // process_step and potential_risks instead of title and potential_hazards.
        JsonObject o = JsonParser.parseString(HSEQReportsUtils.getSJAJson(q, context)).getAsJsonObject();
        assertEquals("Lift 05.03.2014", o.get("comments").getAsString() + " " + o.get("qra_date").getAsString());
        assertFalse(o.has("main_task") || o.has("sja_date"));
        JsonObject r = o.getAsJsonArray("subtasks").get(0).getAsJsonObject();
        assertEquals("Rig Fall red green No", r.get("process_step").getAsString() + " " + r.get("potential_risks").getAsString() + " "
                + r.get("risk_value").getAsString() + " " + r.get("new_risk_value").getAsString() + " " + r.get("action_performed").getAsString());
        assertFalse(r.has("title") || r.has("potential_hazards"));
    }

    @Test
    public void completedSjaMovesToCompletedOnReturn() throws Exception {
        loginAndSetup();
        sja("Bridge", 0, -1, false, "s1.jpg");
        file("s1.jpg");
        show(2);
        tap(R.id.buttonIndex2);
        row(0).performClick();
        // The draft opened from tab 2 is completed in a real SJAActivity. Pausing and stopping the
        // fragment's host first lets restart and resume play the return, after which the open list
        // must be empty and the report uploaded and listed as completed.
        SJAActivity a = Robolectric.buildActivity(SJAActivity.class, opened()).setup().get();
        controller.pause().stop();
        click(a.getWindow().getDecorView(), R.id.radioTotalYes);
        click(a.getWindow().getDecorView(), R.id.buttonComplete);
        controller.restart().resume();
        assertEquals(0, list().getCount());
        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        tap(R.id.buttonIndex3);
        assertEquals("Bridge", text(0, R.id.title));
        assertEquals(1, Entity.query(SJA.class).execute200OrderByIdDesc().get(0).complete);
    }

    @Test
    public void backLeavesTheUploadDialogOpen() throws Exception {
        sja("Bridge", 1, 0, false, "");
        show(2);
        AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
        // Back must not dismiss the upload dialog. It closes by itself once the upload ends.
        upload.onBackPressed();
        assertTrue(upload.isShowing());
        waitFor(() -> !upload.isShowing());
    }

    /** The stand-in answers nothing while the test holds its request log, as on a slow network. */
    @Test
    public void returningDuringAnUploadSendsItOnceAndClosesItsDialog() throws Exception {
        // The screen is shown and then restarted while the server cannot answer. waitFor stops on
        // a second send or on the dialog closing, and then exactly one send and no open dialog are
        // required.
        sja("Bridge", 1, 0, false, "");
        synchronized (server.received) {
            show(2);
            controller.pause().stop();
            controller.restart().resume();
        }
        waitFor(() -> server.sjas.size() > 1 || noDialogShows());
        assertEquals(1, server.sjas.size());
        assertTrue(noDialogShows());
    }

    @Test
    public void completedListShowsTheUploadOnceItEnds() throws Exception {
        // The tab switches to completed mid-upload. Once the upload succeeds, the row must show
        // the sync icon and pass a report with upload 1, so the list has been refreshed after the
        // upload.
        sja("Bridge", 1, 0, false, "");
        synchronized (server.received) {
            show(2);
            tap(R.id.buttonIndex3);
        }
        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        ImageView sync = row(0).findViewById(R.id.sync);
        assertEquals(R.drawable.sync, shadowOf(sync.getDrawable()).getCreatedFromResId());
        row(0).performClick();
        assertEquals(1, ((SJA) opened().getSerializableExtra("sja")).upload);
    }
}
