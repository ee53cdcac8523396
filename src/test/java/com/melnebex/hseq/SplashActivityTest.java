/*
 * Covers SplashActivity's start-up paths. On a fresh install a touch opens LoginActivity once the
 * sidebar cache has been filled, after "en" has been saved as the language and the storage folder
 * and font file created. With LOGIN already set, it moves on to MasterActivity by itself and
 * forwards push extras. A saved language survives two launches and switches the app's strings, and
 * the info texts end up seeded once per language.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;

import com.activeandroid.query.Select;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.util.HSEQReportsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class SplashActivityTest extends HseqTestBase {

    @Test
    public void freshInstallTapOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash fills the sidebar cache that the base setup cleared; the tap is sent only
        // after that.
        waitFor(() -> DataManager.getInstance().getSidebar() != null);
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash removes itself, so back from login does not return to it.
        assertTrue(splash.isFinishing());
        // With nothing saved, the splash saves "en" in this environment.
        assertEquals("en", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".hseq").isDirectory());
        assertTrue(new File(HSEQReportsUtils.getTtfName()).isFile());
    }

    @Test
    public void loggedInOpensMasterAfterThreeSecondsWithPushExtras() throws Exception {
        // Committed before the activity is built, so its own read of the flag sees true.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.commit();
        Intent push = new Intent(context, SplashActivity.class).putExtra("id", "13").putExtra("type", "news");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();

        // No touch is sent: the move happens on its own, and waitFor polls for it within its 10 s
        // limit.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13", next.getStringExtra("id"));
        assertEquals("news", next.getStringExtra("type"));
    }

    @Test
    public void savedLanguageKeptAndInfoTextsSeededOnce() {
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        // Two full launches, each tapped past, to show that seeding does not run twice.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(SplashActivity.class).setup().get()
                    .onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals("no", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        // The saved "no" language has been applied to the application context's resources.
        assertEquals("Innstillinger", context.getString(R.string.settings_title));
        StringBuilder seen = new StringBuilder();
        for (Infotext t : new Select().from(Infotext.class).<Infotext>execute()) {
            // Each row adds its language and whether its content contains the expected name with
            // no "**" left.
            seen.append(t.language).append(t.content.contains("Lakeside") && !t.content.contains("**"));
        }
        // Exactly two rows, "en" then "no", both true: one row per language despite two launches.
        assertEquals("entruenotrue", seen.toString());

        // An empty language falls back to the default locale, bringing the English strings back.
        LanguageUtil.setDefaultLocale(context, "");
        assertEquals("Settings", context.getString(R.string.settings_title));
    }
}
