package com.melnebex.hseq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.server.BackendServer;
import com.melnebex.hseq.server.LocalHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/** Starts the backend stand-in for each test and routes the app's https URLs to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HseqTestBase {
    protected BackendServer server;
    protected Context context;
    protected SharedPreferencesHelper sph;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer();
        LocalHttps.setPort(server.start());
        LocalHttps.install();
        context = RuntimeEnvironment.getApplication();
        AppConfiguration.getInstance().init(context);
        sph = new SharedPreferencesHelper(context);
        // The parsed side menu is a static cache; each test reads it anew, in its own language.
        DataManager.getInstance().setSidebar(null);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** No dialog shown so far is still on screen. */
    protected static boolean noDialogShows() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /** Logs in and fills the settings that alreadySetup() needs. */
    protected void loginAndSetup() {
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Lakeside AS");
        sph.commit();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }
}
