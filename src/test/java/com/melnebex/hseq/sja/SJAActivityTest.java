/*
 * Robolectric tests for the SJA and QRA risk forms. They fill the header fields, add risk rows,
 * take risk levels from SJARiskSelectorActivity, sign, save and complete. They then check the
 * stored SJA and Risk rows and what reaches the test server. Helpers hand a selector's result back
 * to the form and draw a signature.
 */
package com.melnebex.hseq.sja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.melnebex.hseq.ModuleTestBase;
import com.melnebex.hseq.models.*;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.*;

public class SJAActivityTest extends ModuleTestBase {

    private static void chooseRisk(SJAActivity a, View button, int levelButton) {
        // The button starts the selector for a result. The selector is built with that intent, a
        // level is clicked, and its result code and intent are passed back as if it had finished.
        button.performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SJARiskSelectorActivity.class.getName(), req.intent.getComponent().getClassName());
        Activity selector = Robolectric.buildActivity(SJARiskSelectorActivity.class, req.intent).setup().get();
        click(selector.getWindow().getDecorView(), levelButton);
        shadowOf(a).receiveResult(req.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private static void sign(SJAActivity a) {
        // Draws on the pad in the signature dialog and saves it, filling signature 1.
        click(a.getWindow().getDecorView(), R.id.buttonSignature1);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        draw(dialog.findViewById(R.id.signaturePad));
        click(dialog, R.id.buttonSignatureSave);
    }

    private static SJA stored() {
        // The newest SJA row by id.
        return Entity.query(SJA.class).execute200OrderByIdDesc().get(0);
    }

    @Test
    public void fillRisksSignSaveAndComplete() {
        loginAndSetup();
        SJAActivity a = Robolectric.buildActivity(SJAActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The name field starts filled with the logged-in user's name.
        assertEquals("Kari Nordmann", ((EditText) a.findViewById(R.id.editTextName)).getText().toString());
        type(root, R.id.editTextProjectName, "Bridge");
        type(root, R.id.editTextLocation, "Dock");
        type(root, R.id.editTextMainTask, "Lift");
        click(root, R.id.buttonAddRisk);
        View row = ((LinearLayout) a.findViewById(R.id.layoutRisks)).getChildAt(0);
        type(row, R.id.editTextSubtask, "Rig");
        click(row, R.id.radioActionYes);
        chooseRisk(a, row.findViewById(R.id.buttonRiskValue), R.id.buttonStop2);
        chooseRisk(a, row.findViewById(R.id.buttonNewRiskValue), R.id.buttonOK1);
        assertEquals(a.getString(R.string.sja_level_stop), ((Button) row.findViewById(R.id.buttonRiskValue)).getText());

        // Completing with fields left empty shows a dialog naming them. Here that is the
        // conclusion and signature 1 but not the filled location, and the form stays open.
        click(root, R.id.buttonComplete);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(a.getString(R.string.sja_conclusion)) && message.contains(a.getString(R.string.sja_signature1)));
        assertFalse(message.contains(a.getString(R.string.sja_location)));
        assertFalse(a.isFinishing());

        sign(a);
        click(root, R.id.buttonSave);
        assertEquals(a.getString(R.string.sja_saved), ShadowToast.getTextOfLatestToast());
        SJA s = stored();
        // A plain save leaves complete at 0.
        assertEquals("Bridge 0", s.projectName + " " + s.complete);
        assertTrue(s.signature1.endsWith(".jpg") && new File(AppConfiguration.FILE_PATH + s.signature1).length() > 0);
        List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(s.id);
        Risk r = risks.get(0);
        // The values join as text: one risk and subtask Rig, then risk value, new risk value and
        // action flag, which give 311.
        assertEquals("1 Rig 311", risks.size() + " " + r.subtask + " " + r.riskValue + r.newRiskValue + r.actionPerformed);

        type(root, R.id.editTextConclusion, "Safe");
        click(root, R.id.radioTotalYes);
        click(root, R.id.buttonComplete);
        assertTrue(a.isFinishing());
        s = stored();
        // Completing stores complete 1, upload 0 and isTotal 1 on the same row, so there is still
        // only one SJA.
        assertEquals("101", "" + s.complete + s.upload + s.isTotal);
        assertEquals(1, Entity.query(SJA.class).execute200OrderByIdDesc().size());
    }

    @Test
    public void savedQraReopensWithoutLocationAndCompletes() {
        SJA q = SJAMainFragmentTest.sja("Crane", 0, -1, true, "");
        SJAMainFragmentTest.risk(q.id);
        // A QRA opened from a stored SJA hides the location layout.
        SJAActivity a = Robolectric.buildActivity(QRAActivity.class, new Intent().putExtra("sja", q)).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.layoutLocation).getVisibility());
        LinearLayout risks = a.findViewById(R.id.layoutRisks);
        assertEquals("Rig", ((EditText) risks.getChildAt(0).findViewById(R.id.editTextSubtask)).getText().toString());
        // Removing the only risk and completing deletes its Risk row, keeps the SJA id and leaves
        // QRA in attr1.
        click(risks.getChildAt(0), R.id.buttonRemoveRisk);
        sign(a);
        click(a.getWindow().getDecorView(), R.id.buttonComplete);
        assertTrue(a.isFinishing());
        SJA s = stored();
        assertEquals(q.id + " QRA 1", s.id + " " + s.attr1 + " " + s.complete);
        assertTrue(Entity.query(Risk.class).executeOrderBySort(q.id).isEmpty());
    }

    @Test
    public void norskDatesReachTheServerAsDbDates() throws Exception {
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        loginAndSetup();
        show(2);
        for (int i = 0; i < 2; i++) {
            row(i).performClick();
            // Row 0 opens an SJA and row 1 a QRA; both get the same date.
            Class<? extends SJAActivity> form = i == 0 ? SJAActivity.class : QRAActivity.class;
            SJAActivity a = Robolectric.buildActivity(form, opened()).setup().get();
            View root = a.getWindow().getDecorView();
            click(root, R.id.editTextDate);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months count from 0, so 4 is May, and the date is 09.05.2027.
            picker.updateDate(2027, 4, 9);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            idle();
            click(root, R.id.editTextDate);
            // Reopening the picker shows 2027, so the Norwegian date text is read back correctly.
            assertEquals(2027, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
            for (int id : new int[] { R.id.editTextProjectName, R.id.editTextLocation, R.id.editTextMainTask, R.id.editTextConclusion })
                type(root, id, "Dock");
            click(root, R.id.radioTotalYes);
            sign(a);
            click(root, R.id.buttonComplete);
            assertTrue(a.isFinishing());
        }
        show(2);
        // Waits for the successToDatabase toast before checking what the server got.
        waitFor(() -> master.getString(R.string.successToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // Both the SJA and the QRA dates arrive as 09.05.2027.
        assertEquals("09.05.2027 09.05.2027", server.sjas.get(0).get("sja_date").getAsString() + " " + server.qras.get(0).get("qra_date").getAsString());
    }
}
