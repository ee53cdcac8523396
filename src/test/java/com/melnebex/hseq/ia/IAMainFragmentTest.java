/*
 * Tests the IA list behind side-menu position 3 and the upload of waiting IAs. Templates are
 * stored before each test, and the two static switches that tests may turn off are turned back on
 * afterwards. ia() and cp() save rows directly, with upload -1 for a draft, 0 for waiting and 1
 * for sent, as the assertions read them. Opening the list sends every waiting IA, with its
 * signatures and checkpoint photos, to the local backend. Other tests cover the tabs, opening and
 * deleting drafts, the JSON built for an IA, and an upload interrupted by a lifecycle change.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.google.gson.*;
import com.melnebex.hseq.*;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.*;
import com.melnebex.hseq.server.BackendServer;
import com.melnebex.hseq.util.*;
import com.roscopeco.ormdroid.Entity;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.*;

public class IAMainFragmentTest extends ModuleTestBase {

    /** Stores the stand-in's IA templates as the quick reports screen does. */
    static void loadTemplates(SharedPreferencesHelper sph) throws Exception {
        // The response body is stored as it arrives and later parsed by
        // HSEQEditorUtils.getIAEditorList.
        sph.putValue("HSEQIAEditor", new HttpsURLConnectionHelper().getPostData(
                AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, ""));
        sph.commit();
    }

    @Before
    public void templates() throws Exception {
        loadTemplates(sph);
    }

    @After
    public void switches() {
        // Static switches outlive a test, so they are reset here for the tests that follow.
        AppConfiguration.AUTOMAIL_ENABLED = true;
        AppConfiguration.SEND_TO_DB = true;
    }

    /** sign "x" stands for signatures x1.jpg and x2.jpg. */
    private static IA ia(String dbId, int upload, String sign) {
        IA ia = new IA();
        ia.dbId = dbId;
        ia.title = "Site inspection";
        ia.date = "Mar 5, 2014";
        ia.parti = "Ola";
        ia.conclusion = "Good";
        // An empty sign leaves both signature names empty, meaning an unsigned IA.
        ia.signature1 = sign.isEmpty() ? "" : sign + "1.jpg";
        ia.signature2 = sign.isEmpty() ? "" : sign + "2.jpg";
        ia.upload = upload;
        ia.save();
        return ia;
    }

    private static Checkpoint cp(IA ia, String dbId, int answer, int cause, String image) {
        Checkpoint c = new Checkpoint();
        c.iaId = ia.id;
        c.dbId = dbId;
        c.checkpoint = answer;
        c.cpIndex = cause;
        c.imagePath = image;
        // iaId links the checkpoint to an IA already saved, since ia.id is set only by save.
        c.save();
        return c;
    }

    @Test
    public void tabsOpenDeleteAndMissingTemplate() throws Exception {
        // A draft with a signature pair and one checkpoint photo; the files are created so
        // deleting the draft can be shown to remove them.
        IA saved = ia("1", -1, "a");
        cp(saved, "11", 2, 0, "p1");
        File[] files = { file("a1.jpg"), file("a2.jpg"), file("p1.jpg") };
        // A draft whose dbId matches no loaded template.
        ia("99", -1, "");
        ia("2", 1, "");
        ia("2", 0, "");
        // Turned off so the waiting IA is not sent while the tabs are inspected.
        AppConfiguration.SEND_TO_DB = false;
        show(3);

        assertEquals(Arrays.asList("Site inspection", "Workshop audit"), Arrays.asList(text(0, R.id.title), text(1, R.id.title)));
        // Opening a template without login starts LoginActivity.
        row(1).performClick();
        assertEquals(LoginActivity.class.getName(), opened().getComponent().getClassName());
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.commit();
        row(1).performClick();
        // Logged in but without settings: no activity starts and a dialog is shown.
        assertNull(opened());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        loginAndSetup();
        row(1).performClick();
        // With login and settings, the second template opens with its id "2".
        assertEquals("2", ((IAEditor) opened().getSerializableExtra("iaEditor")).getId());

        tap(R.id.buttonIndex3);
        // The tab for waiting and sent IAs lists both dbId "2" rows.
        assertEquals(2, list().getCount());
        tap(R.id.buttonIndex2);
        // The drafts tab lists the two upload -1 rows, the newer one first.
        assertEquals(2, list().getCount());
        assertEquals("Site inspection", text(1, R.id.subtitle));
        row(1).performClick();
        Intent next = opened();
        assertEquals(IAActivity.class.getName(), next.getComponent().getClassName());
        // The older draft opens with its own saved row and the template matching dbId "1".
        assertEquals(saved.id, ((IA) next.getSerializableExtra("ia")).id);
        assertEquals("1", ((IAEditor) next.getSerializableExtra("iaEditor")).getId());
        row(0).performClick();
        assertNull(opened());
        // The draft whose template is missing opens nothing and shows a dialog about deletion
        // instead.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("deleted"));

        tap(R.id.buttonEdit);
        row(1).findViewById(R.id.click_remove).performClick();
        // In this confirm dialog the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Four IAs were saved; deleting the draft leaves three, and its checkpoints and files go
        // with it.
        assertEquals(3, Entity.query(IA.class).execute200OrderByIdDesc().size());
        assertTrue(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(saved.id).isEmpty());
        for (File f : files) assertFalse(f.getName(), f.exists());
        assertEquals(1, list().getCount());
    }

    @Test
    public void waitingIasAreUploadedWithSignaturesAndPhotos() throws Exception {
        // Two waiting IAs are uploaded: one with a checkpoint photo and no signatures, and one
        // with both signatures and a photo on one of its two checkpoints.
        cp(ia("2", 0, ""), "21", 2, 0, "p3");
        IA w = ia("1", 0, "w");
        cp(w, "11", 1, 0, "");
        cp(w, "12", 2, 1, "p2");
        for (String n : new String[] { "w1.jpg", "w2.jpg", "p2.jpg", "p3.jpg" }) file(n);
        // A draft is never sent and keeps upload -1.
        IA draft = ia("1", -1, "");
        show(3);

        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // Two IAs are sent; the first one received is the one with two checkpoints.
        assertEquals(2, server.ias.size());
        JsonObject sent = server.ias.get(0);
        assertEquals(2, sent.getAsJsonArray("checkpoints").size());
        // File names are built from the id sent in the JSON, so the expected names read it back
        // from there.
        String id = sent.get("id").getAsString();
        Map<String, String> files = new TreeMap<>(), expected = new TreeMap<>();
        for (BackendServer.Upload u : server.uploads)
            files.put(u.fileName, new String(u.data) + " " + u.fields.get("report") + "/" + u.fields.get("sub_report") + "/" + u.fields.get("id"));
        expected.put("ia_" + id + "_sign1.jpg", "w1.jpg ia/sign/" + id);
        expected.put("ia_" + id + "_sign2.jpg", "w2.jpg ia/sign/" + id);
        // The photo is named after the checkpoint's dbId; checkpoint "11" has no image, so no file
        // is sent for it.
        expected.put("ia_" + id + "_checkpointf_12.jpg", "p2.jpg iafcm/checkpoint/" + id);
        String unsigned = server.ias.get(1).get("id").getAsString();
        expected.put("ia_" + unsigned + "_checkpointf_21.jpg", "p3.jpg iafcm/checkpoint/" + unsigned);
        assertEquals(expected, files);
        for (IA each : Entity.query(IA.class).execute200OrderByIdDesc())
            assertEquals(each.id == draft.id ? -1 : 1, each.upload);
    }

    @Test
    public void aMissingSignatureKeepsTheIaWaiting() throws Exception {
        ia("1", 0, "gone");
        // The signature file is never created, and deleting it makes sure it does not exist.
        new File(AppConfiguration.FILE_PATH + "gone1.jpg").delete();
        show(3);
        waitFor(() -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // A failed upload leaves the IA waiting (0), so it can be tried again.
        assertEquals(0, Entity.query(IA.class).execute200OrderByIdDesc().get(0).upload);
    }

    @Test
    public void iaJsonStatusCausesAndReceiver() {
        IA ia = ia("1", 0, "");
        ia.emailAddressReceiver = "hse@lakeside.example";
        // A yes with a cause set and an n/a: with no "no" answer the status is Completed.
        Checkpoint yes = cp(ia, "11", 1, 4, ""), na = cp(ia, "12", 3, 0, "");
        JsonObject o = JsonParser.parseString(HSEQReportsUtils.getIAJson(ia, Arrays.asList(yes, na), context)).getAsJsonObject();
        assertEquals("Completed", o.get("status").getAsString());
        assertEquals("hse@lakeside.example", o.get("receiver_mail").getAsString());
        JsonObject first = o.getAsJsonArray("checkpoints").get(0).getAsJsonObject();
        assertEquals("yes", first.get("cp_value").getAsString());
        // A yes answer sends an empty cause, even though cpIndex is 4.
        assertEquals("", first.get("cause").getAsString());

        AppConfiguration.AUTOMAIL_ENABLED = false;
        // Turning the n/a into a no (2) gives "In Progress"; its cause index 0 is sent as
        // "cause1".
        na.checkpoint = 2;
        o = JsonParser.parseString(HSEQReportsUtils.getIAJson(ia, Arrays.asList(yes, na), context)).getAsJsonObject();
        assertEquals("In Progress", o.get("status").getAsString());
        assertEquals("cause1", o.getAsJsonArray("checkpoints").get(1).getAsJsonObject().get("cause").getAsString());
        // With AUTOMAIL_ENABLED off, the receiver field is left out altogether.
        assertFalse(o.has("receiver_mail"));
    }

    @Test
    public void norskDateAndQuotedLocationArrive() throws Exception {
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        loginAndSetup();
        show(3);
        // Opens the first template and builds the form from the intent it started.
        row(0).performClick();
        IAActivity a = Robolectric.buildActivity(IAActivity.class, opened()).setup().get();
        type(a.getWindow().getDecorView(), R.id.editTextLocation, "Hall \"B\" by the gate");
        // Completing marks the IA as waiting, so the next list open sends it.
        click(a.getWindow().getDecorView(), R.id.buttonComplete);
        show(3);
        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject sent = server.ias.get(0);
        // Quotes in the location reach the server intact, and the date goes out as dd.MM.yyyy,
        // today's date.
        assertEquals("Hall \"B\" by the gate " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
                sent.get("location").getAsString() + " " + sent.get("ia_date").getAsString());
    }

    /** Held request log: a slow network. Back during the upload sends nothing twice; its end refreshes the list. */
    @Test
    public void returningDuringAnUploadSendsOnceAndTheListFollows() throws Exception {
        cp(ia("1", 0, ""), "11", 1, 0, "");
        // Holding the request log's lock keeps the upload from finishing while the activity goes
        // through stop and restart.
        synchronized (server.received) {
            show(3);
            tap(R.id.buttonIndex3);
            controller.pause().stop();
            controller.restart().resume();
        }
        // Ends either on a second send or once the upload's dialogs have closed, whichever comes
        // first.
        waitFor(() -> server.ias.size() > 1 || noDialogShows());
        assertEquals(1, server.ias.size());
        assertTrue(noDialogShows());
        ImageView sync = row(0).findViewById(R.id.sync);
        // The list was refreshed after the upload ended, so the row now shows the sync icon.
        assertEquals(R.drawable.sync, shadowOf(sync.getDrawable()).getCreatedFromResId());
    }
}
