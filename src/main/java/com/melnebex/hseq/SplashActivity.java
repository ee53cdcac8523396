/*
 * Starts the app: applies the saved or default language, creates a hidden work directory, parses
 * the sidebar in the background, seeds the info texts on first run and copies bundled assets. The
 * parser's listener stores the sidebar in DataManager and sets parsingCompleted. The repeating
 * timer task and the touch handler both call openMasterActivity, which does nothing until that
 * flag is set. Once it is set, the splash finishes and starts MasterActivity or LoginActivity
 * depending on the stored login flag.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;

import com.activeandroid.query.Select;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/*
 * The splashactivity creates all necessary directories, parses the sidebar xml
 * and more.
 */
public class SplashActivity extends BaseHSEQActivity {


    /**
     * Created in onCreate and cancelled by the timer task, the touch handler and onDestroy; once
     * it is cancelled, no further timed attempts to open the next screen are made.
     */
    private Timer timer;
    /**
     * Assigned only in openMasterActivity; onCreate reads the language through its own local
     * helper instead.
     */
    private SharedPreferencesHelper sph;
    /**
     * Set from false to true only in the parser's success callback and never reset;
     * openMasterActivity does nothing while it is false.
     */
    private boolean parsingCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppConfiguration.getInstance().init(this);

        SharedPreferencesHelper sph = new SharedPreferencesHelper(this);

        String preferredLang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        // A missing or empty stored language means a first start: the default is applied and
        // saved, so later starts take the else branch with the stored code.
        if (preferredLang == null || preferredLang.length() < 1) {
            LanguageUtil.setDefaultLocale(this, AppConfiguration.DEFAULT_LANG);
            sph.putValue(SharedPreferencesHelper.LANGUAGE, AppConfiguration.DEFAULT_LANG);
            sph.commit();
        } else {
            LanguageUtil.setDefaultLocale(this, preferredLang);
        }


        File tmpDir = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath() + "/.hseq");
        // mkdirs also creates missing parents; its result is ignored, so a directory that already
        // exists is not treated as an error.
        tmpDir.mkdirs();

        setContentView(R.layout.opening);

        DisplayUtils.init(this);

        // Parsing starts with execute() and reports back through the listener; onCreate does not
        // wait for it, and the timer below polls the outcome.
        new SidebarParser(SplashActivity.this, new SidebarParser.SidebarParserListener() {

            @Override
            public void parsingCompleted(List<SidebarModule> sidebarModules) {


                DataManager dm = DataManager.getInstance();
                // The sidebar is kept in the DataManager singleton so that screens opened after
                // the splash can read it; the flag is set only after it is stored.
                dm.setSidebar(new Sidebar(SplashActivity.this, sidebarModules));

                parsingCompleted = true;

            }

            @Override
            public void parsingFailed() {
                // Without a side menu the app cannot go on: say so and close.
                CommonUtil.showToast(SplashActivity.this, getString(R.string.sidebar_error));
                finish();
            }
        }).execute();

        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // Example: if parsing finishes within 3000 ms, the first run cancels the timer and
                // opens the next screen. If it finishes at 5000 ms, the first run finds the flag
                // false and openMasterActivity returns at once; the run at 13000 ms then cancels
                // the timer and opens the screen.
                if (parsingCompleted) {
                    timer.cancel();
                }
                openMasterActivity();
            }
        };
        timer = new Timer();
        // The first run comes after 3000 ms. Until the sidebar is parsed, it runs again every
        // 10000 ms; the run that opens the next screen cancels the timer first.
        timer.schedule(t, 3000, 10000);

        // Runs right away on this thread while the parser and timer proceed, so seeding and asset
        // copying do not wait for the sidebar.
        initSPHValues();
    }

    /**
     * Seeds the info texts and copies the bundled assets (the PDF font among them) to storage.
     */
    private void initSPHValues() {
        initInfoTextValues();
        com.melnebex.hseq.util.HSEQReportsUtils.copyAssetsFilesToSdCard(this);
    }

    private void initInfoTextValues() {
    // TODO Note the custom info text inserted here
        List<Infotext> ans = new Select().from(Infotext.class).execute();

        // Seeds only when the Infotext table is empty, so the two rows are written once and later
        // starts keep whatever rows exist.
        if (ans == null
                || ans.size() == 0) {
            Infotext info = new Infotext();
            info.language = "en";
            info.content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Fjordlab Software shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";
			// String.replace swaps every occurrence of the placeholder for the configured customer
			// name before the row is saved.
			info.content = info.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);

            info.save();

            Infotext info2 = new Infotext();
            info2.language = "no";
            // The Norwegian text holds the placeholder twice; the replace below swaps both.
            info2.content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Fjordlab Software (www.fjordlab.example), skal skape HMSK-entusiasme!<br><br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
			info2.content = info2.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);

            info2.save();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {

        switch (me.getAction()) {

            // Every touch event is consumed. A press cancels the timer and tries to open the next
            // screen; if parsing is not yet complete, openMasterActivity returns without opening
            // anything.
            case MotionEvent.ACTION_DOWN:
                timer.cancel();
                openMasterActivity();
                return true;
        }
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();


    }

    @Override
    protected void onDestroy() {
        // A splash closed before the timer fired opens nothing.
        timer.cancel();
        super.onDestroy();
    }

    private void openMasterActivity() {
        if (parsingCompleted) {

            String id = null;
            String type = null;

            // The extras are forwarded only as a pair: with an id but no type, for example,
            // neither reaches the next screen.
            if (getIntent().hasExtra("id")) {
                id = getIntent().getStringExtra("id");
            }

            if (getIntent().hasExtra("type")) {
                type = getIntent().getStringExtra("type");
            }

            // The splash finishes before the next screen starts, so going back from that screen
            // does not return here.
            finish();
            Intent i = new Intent();
            if (id != null && type != null) {
                i.putExtra("id", id);
                i.putExtra("type", type);
            }


            sph = new SharedPreferencesHelper(SplashActivity.this);
            // The login flag defaults to false, so a first start with nothing stored goes to
            // LoginActivity.
            boolean loggedIn = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);

            if (loggedIn) {

                i.setClass(SplashActivity.this, MasterActivity.class);
            } else {
                i.setClass(SplashActivity.this, LoginActivity.class);
            }
            SplashActivity.this.startActivity(i);
        }
    }
}
