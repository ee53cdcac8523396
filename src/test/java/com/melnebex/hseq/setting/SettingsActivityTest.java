/*
 * Robolectric tests for the settings flow. The first test goes from the MasterActivity menu
 * through the setup prompt into SettingsActivity, fills and saves it, and checks the stored
 * preferences and the switch to Norwegian. It then checks that the same form tile now opens
 * QuickReportActivity directly. The second test checks which name preferences alreadySetup needs.
 */
package com.melnebex.hseq.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.reports.QuickReportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class SettingsActivityTest extends HseqTestBase {

    @Test
    public void settingsFromDialogThenFormOpens() throws Exception {
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        ((android.widget.ListView) master.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        // The wait ends once EMAILS_JSON and HSEQEditor are both stored, so the spinners below
        // have items.
        waitFor(() -> sph.getValue(SharedPreferencesHelper.EMAILS_JSON).length() > 0
                && sph.getValue("HSEQEditor").length() > 0);
        View form1 = master.findViewById(R.id.ll_from1);
        assertFalse(sph.alreadySetup());
        // Before setup, a form tap asks first; the dialog's positive button leads to
        // SettingsActivity.
        form1.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(master).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built with the started intent, as the app would start it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        String[] typed = {"Kari", "Nordmann", "Lakeside AS", "a@x.example;b@x.example", "kari@x.example"};
        int[] ids = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextCompany,
                R.id.editTextReportAddress, R.id.editTextYourEmail};
        for (int i = 0; i < ids.length; i++) ((EditText) settings.findViewById(ids[i])).setText(typed[i]);
        // Receiver 2, location 2 and language 1 are picked by position.
        assertEquals("Ola Lind (Quality)", pick(settings, R.id.spinnerReceiver, 2));
        assertEquals("Workshop", pick(settings, R.id.spinnerLocation, 2));
        assertEquals("Norsk", pick(settings, R.id.spinnerLanguage, 1));
        settings.findViewById(R.id.buttonSave).performClick();

        assertTrue(settings.isFinishing());
        assertEquals("Nordmann", sph.getValue(SharedPreferencesHelper.SETTING2));
        assertEquals("a@x.example;b@x.example", sph.getValue(SharedPreferencesHelper.SETTING4));
        assertEquals("kari@x.example", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
        // The receiver is stored as "2" and the location by its value 202, not by their labels.
        assertEquals("2", sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER));
        assertEquals("202", sph.getValue(SharedPreferencesHelper.SETTING9));
        assertEquals("no", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        // Saving Norsk switches the app's strings, so settings_title now resolves in Norwegian.
        assertEquals("Innstillinger", context.getString(R.string.settings_title));
        assertTrue(sph.alreadySetup());

        // Once setup is done, the same tap opens form index 1 at once.
        form1.performClick();
        next = shadowOf(master).getNextStartedActivity();
        assertEquals(QuickReportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("index", 0));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Kari", ((EditText) again.findViewById(R.id.editTextFirstName)).getText().toString());
        // Reopened settings show the saved values, with the location now under its Norwegian
        // label.
        assertEquals("Verksted", ((Spinner) again.findViewById(R.id.spinnerLocation)).getSelectedItem());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerReceiver)).getSelectedItemPosition());
    }

    @Test
    public void alreadySetupNeedsFirstAndLastName() {
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        // A last name of only spaces counts as missing.
        sph.putValue(SharedPreferencesHelper.SETTING2, "  ");
        assertFalse(sph.alreadySetup());
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        assertTrue(sph.alreadySetup());
        sph.putValue(SharedPreferencesHelper.SETTING1, "");
        assertFalse(sph.alreadySetup());
    }

    /**
     * Selects a position and returns the item there, so one call checks both the label and the
     * choice.
     */
    private static Object pick(SettingsActivity a, int id, int position) {
        Spinner s = a.findViewById(id);
        s.setSelection(position);
        return s.getSelectedItem();
    }
}
