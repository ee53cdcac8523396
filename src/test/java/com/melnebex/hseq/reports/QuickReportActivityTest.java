/*
 * Robolectric tests for the quick report form. Each test opens QuickReportActivity with a form
 * index or a saved Report, then drives its rows, pickers, image slots and buttons. It then checks
 * the views, the stored Report, the posts and uploads the test server got, and the mail intent.
 * Setup points external storage at a fixed folder, stores the form templates read from the server
 * under HSEQEditor, and sets a mail address. Teardown restores the static SYNC flag and the
 * FileProvider cache that tests change. Rows are addressed by position in ll_content, so the
 * positions asserted depend on the template of the form index used.
 */
package com.melnebex.hseq.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.server.BackendServer;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.roscopeco.ormdroid.Entity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;

public class QuickReportActivityTest extends HseqTestBase {
    /**
     * Activity under test, set by each open call and by tests that build it directly. The row and
     * view helpers read from it, so they act on the screen opened last.
     */
    private QuickReportActivity a;

    @Before
    public void templates() throws Exception {
        // One external storage per run, as on a device: TARGET_BASE_PATH and FileProvider's roots are fixed once.
        ShadowEnvironment.setExternalStorageDirectory(new File(HSEQReportsUtils.TARGET_BASE_PATH).getParentFile().toPath());
        AppConfiguration.getInstance().init(context);
        // FileProvider keeps its path strategies in the private static sCache map. Emptying it
        // makes the next URI request build them again from the storage just set.
        clearFileProviderRoots();
        loginAndSetup();
        // Stores the readTypes answer of the test server for uid lakeside under HSEQEditor. It
        // must be in place before any open call, since the forms are built from these templates.
        sph.putValue("HSEQEditor", new HttpsURLConnectionHelper().getPostData(
                AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=lakeside", ""));
        // SETTING4 is the address the send tests expect in the mail's EXTRA_EMAIL.
        sph.putValue(SharedPreferencesHelper.SETTING4, "boss@lakeside.example");
        sph.commit();
    }

    @After
    public void restore() throws Exception {
        // SYNC is static and offlineSendKeepsTheReportWaiting sets it false. Resetting it here
        // keeps a failed assertion there from leaking into later tests.
        AppConfiguration.SYNC = true;
        // Clearing again keeps this run's cached roots out of the next test.
        clearFileProviderRoots();
    }

    private static void clearFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private QuickReportActivity open(int form) throws Exception {
        // The index extra selects the form template; these tests use 1, 2 and 3.
        return open(new Intent().putExtra("index", form));
    }

    /** Opens a saved report as the archive does. */
    private QuickReportActivity open(Report saved) throws Exception {
        return open(new Intent().putExtra("report", saved));
    }

    private QuickReportActivity open(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume, so views are ready when it
        // returns.
        a = Robolectric.buildActivity(QuickReportActivity.class, intent).setup().get();
        ViewGroup rows = a.findViewById(R.id.ll_content);
        // The last row holds the receiver spinner, and its adapter is only set once the receiver
        // list has come back. Waiting here keeps tests from selecting receivers too early.
        // saveBeforeTheReceiverListArrives builds the activity itself so that it does not block on
        // this wait.
        Spinner receiver = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.spinner);
        waitFor(() -> receiver.getAdapter() != null);
        return a;
    }

    /**
     * Row positions start at 0 in template order. text and spinner return null when the row has no
     * such view.
     */
    private View row(int i) { return ((ViewGroup) a.findViewById(R.id.ll_content)).getChildAt(i); }
    private EditText text(int i) { return row(i).findViewById(R.id.EditText); }
    private Spinner spinner(int i) { return row(i).findViewById(R.id.spinner); }
    private View view(int id) { return a.findViewById(id); }

    /**
     * With ids in descending order, 0 is the newest report and 1 the one before it.
     */
    private static Report saved(int newest) {
        return Entity.query(Report.class).execute200OrderByIdDesc().get(newest);
    }

    /**
     * Runs every task queued on the main looper, so posted dialog and UI work finishes before the
     * next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The newest dialog must be an AlertDialog; date and time pickers are. Idling afterwards lets
     * the click's posted work run.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Writes an all-black JPEG w pixels wide and w*3/4 high, creating missing folders first; for
     * example, 64 gives 64x48. Tests tell pictures apart by this width.
     */
    private static File jpg(File f, int w) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Picks a gallery picture of the given width into the slot whose add button or image was tapped. */
    private void gallery(int tapId, int width) throws Exception {
        // Taps an add button or an image, presses the negative button of the dialog that opens and
        // expects a gallery pick intent.
        view(tapId).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file name carries the width, so pictures of the same width share one cache file,
        // which is written again each time.
        Uri uri = Uri.fromFile(jpg(new File(context.getCacheDir(), "g" + width + ".jpg"), width));
        // Hands the file URI back as the pick result, as a gallery app would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private int width(int imageViewId) {
        // Assumes the image view shows a BitmapDrawable and returns the width of its bitmap.
        return ((android.graphics.drawable.BitmapDrawable) ((ImageView) view(imageViewId)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void formFromTemplateFilledAndSaved() throws Exception {
        // Form 3 has the date in row 0, spinners in rows 1 and 13, tags in row 6 and a long text
        // in row 9; row 13 is the receiver.
        open(3);
        assertEquals("Improvement proposal", ((TextView) view(no.melnebex.mellorautils.R.id.formName)).getText().toString());
        assertEquals("Improves", ((TextView) row(6).findViewById(R.id.tv_title)).getText().toString());
        // A star marks a mandatory row: row 1 has one and row 2 does not.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tv_star).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.tv_star).getVisibility());
        assertEquals(4, spinner(1).getCount());
        assertEquals("Office", spinner(1).getItemAtPosition(3));
        assertEquals("Ola Lind (Quality)", spinner(13).getItemAtPosition(2));

        // Tapping the date row opens a date picker, then a time picker. DatePicker months count
        // from 0, so month 2 is March, and the text becomes 05.03.2026 09:07 in dd.MM.yyyy HH:mm
        // form.
        text(0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 2, 5);
        button(AlertDialog.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 7);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("05.03.2026 09:07", text(0).getText().toString());

        // Row 9 is edited in LargeTextActivity: the row title goes over as the title extra, and
        // the value extra of the result fills the row.
        text(9).performClick();
        Intent large = shadowOf(a).getNextStartedActivity();
        assertEquals(LargeTextActivity.class.getName(), large.getComponent().getClassName());
        assertEquals("Describe the improvement", large.getStringExtra("title"));
        shadowOf(a).receiveResult(large, Activity.RESULT_OK, new Intent().putExtra("value", "Rail at quay 2"));
        assertEquals("Rail at quay 2", text(9).getText().toString());

        // Tags 0 and 2 are stored as their ids framed and joined by ##, here ##410##412##, with
        // their labels in checkboxStrings.
        ViewGroup tags = row(6).findViewById(R.id.ftl_checkbox);
        tags.getChildAt(0).performClick();
        tags.getChildAt(2).performClick();
        spinner(1).setSelection(2);
        spinner(13).setSelection(2);
        click(a.getWindow().getDecorView(), R.id.buttonSave);
        assertEquals(a.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());

        // A plain save keeps the report local, with upload 0 and not sent. attr2 holds 13, the
        // same value the send test posts as type_id.
        Report r = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertEquals("Improvement proposal", r.getType());
        assertEquals("05.03.2026 09:07", r.getDate());
        assertEquals("13", r.getAttr2());
        assertEquals(0, r.getUpload());
        assertFalse(r.isSent());
        // The receiver mail is the address behind item 2 of the receiver spinner.
        assertEquals("quality@lakeside.example", r.getReceiverMailAddress());
        assertTrue(r.getJson(), r.getJson().contains("\"value\":\"##410##412##\""));
        assertTrue(r.getJson().contains("\"checkboxStrings\":\"Safety, Environment\""));
        assertTrue(r.getJson().contains("\"value\":\"Rail at quay 2\""));
        // Location item 2 is stored by its value 202.
        assertTrue(r.getJson().contains("\"value\":\"202\""));

        // Opening form 2 after a save builds that template's own rows.
        open(2);
        assertEquals(2, spinner(9).getCount());
    }

    @Test
    public void sendPostsFieldsAndImageThenMailsPdfAndXml() throws Exception {
        open(3);
        // The date row keeps the value the form opened with, and the post must carry it unchanged.
        String date = text(0).getText().toString();
        spinner(1).setSelection(2);
        spinner(2).setSelection(1);
        text(3).setText("Guard rail");
        ((ViewGroup) row(6).findViewById(R.id.ftl_checkbox)).getChildAt(1).performClick();
        text(9).setText("Rail & gate at quay 2 + 5%");
        spinner(10).setSelection(3);
        spinner(13).setSelection(2);
        // One picture in slot 1 leads to exactly one upload below.
        gallery(R.id.ImageButton1, 64);
        click(a.getWindow().getDecorView(), R.id.buttonSent);
        // The send ends by starting the mail chooser, so once it appears the posts and uploads are
        // done.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        // Each row is posted as HrReport[tN] with N taken from the template. Here row 3 becomes
        // t37 and row 9 becomes t16.
        Map<String, String> post = server.reports.get(0);
        // hr_hash is the MD5 of the uid the templates were read with.
        assertEquals(BackendServer.md5("lakeside"), post.get("hr_hash"));
        assertEquals("13", post.get("HrReport[type_id]"));
        assertEquals("Kari Nordmann", post.get("HrReport[report_by]"));
        assertEquals(date, post.get("HrReport[t1]"));
        assertEquals("202", post.get("HrReport[t2]"));
        assertEquals("301", post.get("HrReport[t3]"));
        assertEquals("Guard rail", post.get("HrReport[t37]"));
        assertEquals("##411##", post.get("HrReport[t15]"));
        // The &, + and % in the text arrive unchanged, so the form encoding round-trips.
        assertEquals("Rail & gate at quay 2 + 5%", post.get("HrReport[t16]"));
        assertEquals("416", post.get("HrReport[t17]"));
        assertEquals("quality@lakeside.example", post.get("HrReport[receiver_mail]"));
        assertEquals("2", post.get("HrReport[setting_id]"));
        // The server's report id names the upload, id_1.jpg for slot 1, which is sent with the
        // same id and report=quick.
        String id = post.get("id");
        assertEquals(1, server.uploads.size());
        assertEquals(id + "_1.jpg", server.uploads.get(0).fileName);
        assertEquals(id, server.uploads.get(0).fields.get("id"));
        assertEquals("quick", server.uploads.get(0).fields.get("report"));

        // After a send the stored report is marked sent with upload 1, and its slot-1 picture is
        // named report1_ plus the row id.
        Report r = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertTrue(r.isSent());
        assertEquals(1, r.getUpload());
        assertEquals("report1_" + r.getId(), r.getImagePath1());

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the SETTING4 address from setup, with the PDF attached before the XML.
        assertArrayEquals(new String[]{"boss@lakeside.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Location : Workshop"));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Attachment names are Improvement plus the date with ':' turned into '_', for example
        // Improvement 05.03.2026 09_07. Uri.encode covers the space.
        String name = "Improvement " + date.replace(':', '_');
        assertTrue(files.get(0).toString().endsWith(Uri.encode(name + ".pdf")));
        assertTrue(files.get(1).toString().endsWith(Uri.encode(name + ".xml")));
        byte[] pdf = Files.readAllBytes(new File(HSEQReportsUtils.TARGET_BASE_PATH, name + ".pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        // An odd number of short fields: the last one, the receiver, still gets its row.
        assertTrue(new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).contains("Ola Lind (Quality)"));
        String xml = new String(Files.readAllBytes(new File(HSEQReportsUtils.TARGET_BASE_PATH, name + ".xml").toPath()), "UTF-8");
        assertTrue(xml.contains("<Type>Improvement</Type>") && xml.contains("Bilde1"));

        // Returning from the chooser finishes the activity within 3 seconds of looper time, with
        // result code 102.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(a.isFinishing());
        assertEquals(102, shadowOf(a).getResultCode());
    }

    @Test
    public void sendStopsAtAnEmptyMandatoryField() throws Exception {
        open(1);
        String date = text(0).getText().toString();
        // Each case leaves one mandatory field empty: spinner 1 at position 0, spinner 8 at
        // position 0, or the date text. Position 0 counts as no choice.
        Object[][] cases = {{0, 1, date}, {2, 0, date}, {2, 1, ""}};
        for (Object[] c : cases) {
            spinner(1).setSelection((Integer) c[0]);
            spinner(8).setSelection((Integer) c[1]);
            text(0).setText((String) c[2]);
            // Each attempt must add exactly one toast, the empty message naming the * marker.
            int toasts = ShadowToast.shownToastCount();
            click(a.getWindow().getDecorView(), R.id.buttonSent);
            idle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        }
        // None of the three attempts posted or saved anything.
        assertTrue(server.received("report/api/add").isEmpty());
        assertTrue(Entity.query(Report.class).execute200OrderByIdDesc().isEmpty());
    }

    @Test
    public void offlineSendKeepsTheReportWaiting() throws Exception {
        open(1);
        spinner(1).setSelection(1);
        spinner(8).setSelection(1);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        // With no active network and SYNC false the send ends in the failToDatabase dialog. With
        // SYNC true it asks whether to keep the report for a later upload.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppConfiguration.SYNC = false;
        click(a.getWindow().getDecorView(), R.id.buttonSent);
        idle();
        assertEquals(a.getString(R.string.failToDatabase), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        AppConfiguration.SYNC = true;

        click(a.getWindow().getDecorView(), R.id.buttonSent);
        idle();
        assertEquals(a.getString(R.string.offline_upload_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Negative drops the report, so nothing is stored.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Entity.query(Report.class).execute200OrderByIdDesc().isEmpty());

        click(a.getWindow().getDecorView(), R.id.buttonSent);
        idle();
        // Positive stores the report with upload 2 and still opens the mail chooser, without
        // posting.
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        Report r = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertEquals(2, r.getUpload());
        assertTrue(server.received("report/api/add").isEmpty());
    }

    @Test
    public void imageSlotsFromGalleryAndCameraDeleteChangeEdit() throws Exception {
        open(1);
        // Filling slot 1 hides its add button and shows the next slot's. PIC_PATH1 plus form index
        // 1 is set to YES, and the picture lands as hseq11.jpg in FILE_PATH.
        gallery(R.id.ImageButton1, 64);
        assertEquals(View.VISIBLE, view(R.id.imageView1).getVisibility());
        assertEquals(View.GONE, view(R.id.ImageButton1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ImageButton2).getVisibility());
        assertEquals("YES", sph.getValue(SharedPreferencesHelper.PIC_PATH1 + 1));
        assertTrue(new File(AppConfiguration.FILE_PATH, "hseq11.jpg").isFile());

        // With a camera present, the positive button starts a capture. The result is read from
        // Pic.jpg in FileUtils.getFileDir(), so that file is written before the result is
        // returned.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        view(R.id.ImageButton2).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        jpg(new File(FileUtils.getFileDir(), "Pic.jpg"), 80);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(80, width(R.id.imageView2));
        assertEquals(View.VISIBLE, view(R.id.ImageButton3).getVisibility());

        // Picking again from a filled image replaces the picture in that slot.
        gallery(R.id.imageView1, 48);
        assertEquals(48, width(R.id.imageView1));

        // Negative on image 2 deletes it: slot 2's add button returns, slot 3's add button hides
        // again, and slot 2's preference is emptied.
        view(R.id.imageView2).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, view(R.id.imageView2).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ImageButton2).getVisibility());
        assertEquals(View.GONE, view(R.id.ImageButton3).getVisibility());
        assertEquals("", sph.getValue(SharedPreferencesHelper.PIC_PATH2 + 1));

        // Neutral edits the picture. The report is stored first, so the file is named report1_
        // plus its id, and the deleted slot 2 is stored as null.
        view(R.id.imageView1).performClick();
        button(AlertDialog.BUTTON_NEUTRAL);
        Report r = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        String path = AppConfiguration.FILE_PATH + "report1_" + r.getId() + ".jpg";
        assertEquals(path, edit.getStringExtra("filepath"));
        assertNull(r.getImagePath2());
        // The editor's output is expected beside the original, with _edit before .jpg. On
        // RESULT_OK it replaces both the shown image and the stored file.
        jpg(new File(path.replace(".jpg", "_edit.jpg")), 40);
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(40, width(R.id.imageView1));
        assertEquals(40, ImageIO.read(new File(path)).getWidth());
    }

    @Test
    public void picturesFollowTheirReport() throws Exception {
        // Report one gets a 64-wide picture, and a second report gets two 48-wide ones.
        open(1);
        gallery(R.id.ImageButton1, 64);
        click(a.getWindow().getDecorView(), R.id.buttonSave);
        Report first = saved(0);
        open(1);
        gallery(R.id.ImageButton1, 48);
        gallery(R.id.ImageButton2, 48);
        click(a.getWindow().getDecorView(), R.id.buttonSave);

        // Saving report one again must keep its own 64-wide file and no slot 2, even though the
        // later report filled slots 1 and 2.
        View decor = open(first).getWindow().getDecorView();
        click(decor, R.id.buttonSave);
        assertEquals(64, ImageIO.read(new File(AppConfiguration.FILE_PATH, first.getImagePath1() + ".jpg")).getWidth());
        // saved(1) is report one, since the newer report has the higher id and saving again keeps
        // the id.
        assertNull(saved(1).getImagePath2());
        // Clearing, confirming with negative and saving drops slot 1 from the record.
        click(decor, R.id.buttonClear);
        idle();
        button(AlertDialog.BUTTON_NEGATIVE);
        click(decor, R.id.buttonSave);
        assertNull(saved(1).getImagePath1());

        open(1);
        gallery(R.id.ImageButton1, 40);
        gallery(R.id.ImageButton2, 40);
        gallery(R.id.ImageButton3, 40);
        // Slot 3 is edited with no _edit file written, then deleted. The send then uploads only
        // slots 1 and 2 and stores no slot 3 path.
        view(R.id.imageView3).performClick();
        button(AlertDialog.BUTTON_NEUTRAL);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        view(R.id.imageView3).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        spinner(1).setSelection(1);
        spinner(8).setSelection(1);
        click(a.getWindow().getDecorView(), R.id.buttonSent);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(2, server.uploads.size());
        assertNull(saved(0).getImagePath3());
    }

    @Test
    public void gpsDetectFillsAddressAndMarkerThenClear() throws Exception {
        open(1);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) context.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9139);
        fix.setLongitude(10.7522);
        // Detect starts a location request. The simulated fix fills the address with six decimals
        // and the map text with five.
        click(row(5), R.id.buttonGPSDetect);
        shadowOf(lm).simulateLocation(fix);
        EditText address = row(5).findViewById(R.id.editTextGPS);
        waitFor(() -> address.length() > 0);
        assertEquals("59.913900, 10.752200", address.getText().toString());
        TextView map = (TextView) ((ViewGroup) row(5).findViewById(R.id.mapContainer)).getChildAt(0);
        assertTrue(map.getText().toString(), map.getText().toString().contains("59.91390, 10.75220"));

        click(a.getWindow().getDecorView(), R.id.buttonSave);
        Report r = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        // lat holds the plain number text 59.9139, unlike the six-decimal address.
        assertEquals("59.9139", r.lat);
        assertEquals("59.913900, 10.752200", r.getLocationStr());

        // Clear empties the address and takes the coordinates off the map text.
        click(row(5), R.id.buttonGPSClear);
        assertEquals("", address.getText().toString());
        assertFalse(map.getText().toString().contains("59.9"));

        fix.setLatitude(60.39);
        fix.setLongitude(5.32);
        // A last known network location is enough to fill the address; no fix is simulated this
        // time.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        click(row(5), R.id.buttonGPSDetect);
        waitFor(() -> address.length() > 0);
        assertEquals("60.390000, 5.320000", address.getText().toString());

        click(a.getWindow().getDecorView(), R.id.buttonSave);
        // Reopening the saved report restores the address text.
        open(saved(0));
        assertEquals("60.390000, 5.320000", ((EditText) row(5).findViewById(R.id.editTextGPS)).getText().toString());
    }

    /** Held request log: the receiver list has not come yet. */
    @Test
    public void saveBeforeTheReceiverListArrives() throws Exception {
        // While this lock is held, open() would wait for the receiver list without end, so the
        // activity is built directly.
        synchronized (server.received) {
            a = Robolectric.buildActivity(QuickReportActivity.class, new Intent().putExtra("index", 1)).setup().get();
            click(a.getWindow().getDecorView(), R.id.buttonSave);
        }
        assertEquals(a.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        // Saving still works; the receiver mail stays null.
        assertNull(saved(0).getReceiverMailAddress());
    }

    @Test
    public void gpsWithoutAFixListensOnceUntilTheScreenCloses() throws Exception {
        ActivityController<QuickReportActivity> c = Robolectric.buildActivity(QuickReportActivity.class, new Intent().putExtra("index", 1)).setup();
        a = c.get();
        LocationManager lm = (LocationManager) context.getSystemService(LocationManager.class);
        // A second tap while waiting for a fix adds no second GPS request.
        click(row(5), R.id.buttonGPSDetect);
        click(row(5), R.id.buttonGPSDetect);
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Destroying the activity removes the pending request.
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void clearEmptiesFieldsAndImages() throws Exception {
        open(3);
        text(3).setText("P-7");
        spinner(1).setSelection(2);
        ViewGroup tags = row(6).findViewById(R.id.ftl_checkbox);
        tags.getChildAt(0).performClick();
        // In form 3 the GPS address is in row 8.
        EditText address = row(8).findViewById(R.id.editTextGPS);
        address.setText("Quay 2");
        gallery(R.id.ImageButton1, 64);
        click(a.getWindow().getDecorView(), R.id.buttonClear);
        idle();
        // Negative confirms clearing, which resets text, spinner, tags, address and images,
        // leaving only add button 1 visible.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(3).getText().toString());
        assertEquals(0, spinner(1).getSelectedItemPosition());
        assertFalse(tags.getChildAt(0).isSelected());
        assertEquals("", address.getText().toString());
        assertEquals(View.GONE, view(R.id.imageView1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ImageButton1).getVisibility());
        assertEquals(View.GONE, view(R.id.ImageButton2).getVisibility());
        // The slot preference is keyed by PIC_PATH1 plus form index 3.
        assertEquals("", sph.getValue(SharedPreferencesHelper.PIC_PATH1 + 3));
        click(a.getWindow().getDecorView(), R.id.buttonSave);
        // A save after clearing no longer stores tag 410.
        assertFalse(saved(0).getJson().contains("##410##"));
    }
}
