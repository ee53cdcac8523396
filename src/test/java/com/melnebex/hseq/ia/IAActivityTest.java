/*
 * Fills an IA form from the first loaded template and checks what saving and completing write to
 * the database and to disk. sign() taps a signature image, draws one stroke in the dialog and
 * confirms it. Save keeps the IA as a draft with upload -1; complete turns the same row into
 * upload 0 with complete 1 and closes the screen. The second test checks that answers, cause,
 * comment and a signature survive a landscape configuration change.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.melnebex.hseq.ModuleTestBase;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.*;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.*;

public class IAActivityTest extends ModuleTestBase {

    /**
     * Opens the signature dialog for the given image view and confirms a drawn stroke; idle lets
     * the signature be stored before the next step.
     */
    private static void sign(Activity a, int imageId) {
        a.findViewById(imageId).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        draw(d.findViewById(R.id.ia_signature_view));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void answerSignSaveAndComplete() throws Exception {
        loginAndSetup();
        // Fetches the IA templates from the local backend into the preference key that the next
        // line reads.
        IAMainFragmentTest.loadTemplates(sph);
        IAEditor template = HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor")).get(0);
        IAActivity a = Robolectric.buildActivity(IAActivity.class, new Intent().putExtra("iaEditor", template)).setup().get();
        assertEquals("Site inspection", ((TextView) a.findViewById(R.id.textViewTitle)).getText().toString());
        // Pre-filled from the company setting written by loginAndSetup.
        assertEquals("Lakeside AS", ((EditText) a.findViewById(R.id.editTextCompany)).getText().toString());
        LinearLayout rows = a.findViewById(R.id.layoutCheckpoints);
        // One row per template checkpoint; the fourth is left unanswered below.
        assertEquals(4, rows.getChildCount());
        type(a.getWindow().getDecorView(), R.id.editTextLocation, "Dock");

        rows.getChildAt(0).findViewById(R.id.rbYes).performClick();
        View no = rows.getChildAt(1);
        no.findViewById(R.id.rbNo).performClick();
        // The cause spinner appears only once "no" is chosen.
        assertEquals(View.VISIBLE, no.findViewById(R.id.spinnerCause).getVisibility());
        ((Spinner) no.findViewById(R.id.spinnerCause)).setSelection(2);
        type(no, R.id.editTextComment, "Blocked exit");
        rows.getChildAt(2).findViewById(R.id.rbNa).performClick();

        // A real 40 × 30 JPEG, so the picked image can be decoded as a photo.
        File picked = new File(AppConfiguration.FILE_PATH, "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        no.findViewById(R.id.buttonPhoto).performClick();
        // In this dialog the negative button leads to picking an existing image, started for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns the file's Uri as if a picker had chosen it; the checkpoint's photo view then
        // becomes visible.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, no.findViewById(R.id.imageViewPhoto).getVisibility());
        sign(a, R.id.imageViewSignature1);
        sign(a, R.id.imageViewSignature2);

        click(a.getWindow().getDecorView(), R.id.buttonSave);
        assertEquals(a.getString(R.string.ia_saved), ShadowToast.getTextOfLatestToast());
        // Newest first, so index 0 is the IA just saved.
        IA ia = Entity.query(IA.class).execute200OrderByIdDesc().get(0);
        // upload -1 marks a draft; dbId 1 is the template's id; the location is the typed text.
        assertEquals("-1 1 Dock", ia.upload + " " + ia.dbId + " " + ia.location);
        List<Checkpoint> cps = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.id);
        // Both signatures and the checkpoint photo are written under FILE_PATH; imagePath is
        // stored without ".jpg", so the extension is added here.
        for (String n : new String[] { ia.signature1, ia.signature2, cps.get(1).imagePath + ".jpg" })
            assertTrue(n, new File(AppConfiguration.FILE_PATH + n).length() > 0);
        assertEquals(4, cps.size());
        // Each checkpoint keeps the template's id for it, here "12" for the second row.
        assertEquals("12", cps.get(1).dbId);
        // Answers in sort order: yes = 1, no = 2, n/a = 3, unanswered = 0.
        assertEquals("1230", "" + cps.get(0).checkpoint + cps.get(1).checkpoint + cps.get(2).checkpoint + cps.get(3).checkpoint);
        // cpIndex holds the spinner position 2 chosen above.
        assertEquals("2 Blocked exit", cps.get(1).cpIndex + " " + cps.get(1).comment);

        click(a.getWindow().getDecorView(), R.id.buttonComplete);
        // Completing closes the form.
        assertTrue(a.isFinishing());
        List<IA> all = Entity.query(IA.class).execute200OrderByIdDesc();
        // Still one IA: completing updated the saved draft instead of adding a new row.
        assertEquals(1, all.size());
        // upload 0 with complete 1, so the IA now waits to be sent.
        assertEquals("01", "" + all.get(0).upload + all.get(0).complete);
        // The checkpoints were rewritten in place, not duplicated.
        assertEquals(4, Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.id).size());
    }

    @Test
    public void rotationKeepsTheForm() throws Exception {
        IAMainFragmentTest.loadTemplates(sph);
        IAEditor template = HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor")).get(0);
        ActivityController<IAActivity> c = Robolectric.buildActivity(IAActivity.class, new Intent().putExtra("iaEditor", template)).setup();
        View no = ((LinearLayout) c.get().findViewById(R.id.layoutCheckpoints)).getChildAt(1);
        no.findViewById(R.id.rbNo).performClick();
        ((Spinner) no.findViewById(R.id.spinnerCause)).setSelection(2);
        type(no, R.id.editTextComment, "Blocked exit");
        sign(c.get(), R.id.imageViewSignature1);
        // Adding the landscape qualifier and calling configurationChange recreates the activity,
        // so the save below runs on a fresh instance.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        click(c.get().getWindow().getDecorView(), R.id.buttonSave);
        IA ia = Entity.query(IA.class).execute200OrderByIdDesc().get(0);
        Checkpoint cp = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.id).get(1);
        // "2 2 Blocked exit": answer no, cause position 2 and the comment, all restored after the
        // rotation.
        assertEquals("2 2 Blocked exit", cp.checkpoint + " " + cp.cpIndex + " " + cp.comment);
        assertTrue(ia.signature1.endsWith(".jpg"));
    }
}
