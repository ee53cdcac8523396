/*
 * Loads stored preferences into five text fields and three spinners, and writes them back on Save.
 * The text fields map to preference keys through two index-aligned arrays. The receiver and
 * location spinners show names while parallel id lists hold the stored values, so on load a stored
 * id becomes a spinner position and on save a position becomes an id. Save commits everything,
 * applies the chosen language as the default locale and closes; Back closes without writing.
 */
package com.melnebex.hseq.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Edits the reporter's name, company, report addresses, own e-mail, default receiver, default
 * location and language.
 */
public class SettingsActivity extends BaseHSEQActivity {

    /**
     * Parallel arrays: the code stored for a language and the name shown at the same spinner
     * position.
     */
    private static final String[] LANGUAGES = {"en", "no"};
    private static final String[] LANGUAGE_NAMES = {"English", "Norsk"};

    /**
     * textIds[i] is loaded from and saved under textKeys[i], so both arrays must keep the same
     * length and order.
     */
    private final int[] textIds = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextCompany,
            R.id.editTextReportAddress, R.id.editTextYourEmail};
    private final String[] textKeys = {SharedPreferencesHelper.SETTING1, SharedPreferencesHelper.SETTING2,
            SharedPreferencesHelper.SETTING3, SharedPreferencesHelper.SETTING4,
            SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL};

    private Spinner spinnerReceiver, spinnerLocation, spinnerLanguage;
    /**
     * Entry i is the setting id of the receiver whose full name is at spinner position i.
     */
    private final List<String> receiverIds = new ArrayList<String>();
    private final List<String> locationIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        for (int i = 0; i < textIds.length; i++) {
            ((EditText) findViewById(textIds[i])).setText(sph.getValue(textKeys[i]));
        }

        List<Mails> mails = HSEQReportsUtils.getReceiverList(sph);
        for (Mails m : mails) {
            receiverIds.add(m.getSetting_id());
        }
        // indexOf gives -1 when the stored receiver is not in the list, and setUpSpinner then
        // leaves the first entry selected.
        spinnerReceiver = setUpSpinner(R.id.spinnerReceiver, HSEQReportsUtils.getReceiverFullNameList(sph),
                receiverIds.indexOf(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER)));

        // Titles and options both start with a blank entry; getTitleList leaves out options with no
        // label in the current language, so those are left out here too to keep positions aligned.
        List<HSEQOption> options = HSEQReportsUtils.getOptionList("t2", sph, null);
        String dbLang = HSEQEditorUtils.getDBLanguage(sph.getValue(SharedPreferencesHelper.LANGUAGE));
        for (int i = 0; i < options.size(); i++) {
            HSEQOption o = options.get(i);
            // Example: options [blank, A with "en" and "no" labels, B with only "no"] under
            // database language "en" give ids ["", A's id]. The first entry is kept regardless of
            // labels, and a null id is stored as "".
            if (i == 0 || hasLabel(o, dbLang)) locationIds.add(o.getId() == null ? "" : o.getId());
        }
        spinnerLocation = setUpSpinner(R.id.spinnerLocation, HSEQReportsUtils.getTitleList("t2", sph, null),
                locationIds.indexOf(sph.getValue(SharedPreferencesHelper.SETTING9)));

        // A stored language matching no code leaves English, index 0, selected; the loop keeps the
        // last match.
        int languageIndex = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(sph.getValue(SharedPreferencesHelper.LANGUAGE))) languageIndex = i;
        }
        List<String> languageNames = new ArrayList<String>();
        for (String n : LANGUAGE_NAMES) languageNames.add(n);
        spinnerLanguage = setUpSpinner(R.id.spinnerLanguage, languageNames, languageIndex);

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private Spinner setUpSpinner(int id, List<String> names, int selection) {
        Spinner spinner = (Spinner) findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Out-of-range selections, such as -1 from indexOf, are ignored.
        if (selection >= 0 && selection < names.size()) spinner.setSelection(selection);
        return spinner;
    }

    private static boolean hasLabel(HSEQOption o, String lang) {
        if (o.getLabels() == null) return false;
        for (HSEQLabel l : o.getLabels()) {
            if (lang.equals(l.getLanguage())) return true;
        }
        return false;
    }

    /**
     * Turns a spinner position into a stored id; any position outside the list, such as -1 when
     * nothing is selected, gives "".
     */
    private static String at(List<String> ids, int position) {
        return position >= 0 && position < ids.size() ? ids.get(position) : "";
    }

    private void save() {
        for (int i = 0; i < textIds.length; i++) {
            // Entries are stored trimmed.
            sph.putValue(textKeys[i], ((EditText) findViewById(textIds[i])).getText().toString().trim());
        }
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, at(receiverIds, spinnerReceiver.getSelectedItemPosition()));
        sph.putValue(SharedPreferencesHelper.SETTING9, at(locationIds, spinnerLocation.getSelectedItemPosition()));
        // max turns a -1 position, meaning nothing selected, into English instead of indexing
        // outside the array.
        String lang = LANGUAGES[Math.max(0, spinnerLanguage.getSelectedItemPosition())];
        sph.putValue(SharedPreferencesHelper.LANGUAGE, lang);
        // All values go out in one commit before the locale is applied and the screen closes.
        sph.commit();
        LanguageUtil.setDefaultLocale(this, lang);
        finish();
    }
}
