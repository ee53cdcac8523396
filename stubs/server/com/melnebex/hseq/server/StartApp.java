// Stand-in for starting the app on a device: runs the backend stand-in, launches SplashActivity under
// Robolectric, logs in with the demo account and writes a PNG of each screen it reaches to target/screens.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.melnebex.hseq.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melnebex.hseq.HSEQApplication;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start launcher (its name keeps it out of the normal test run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HSEQApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final File OUT = new File("target/screens");
    private final List<File> written = new ArrayList<>();
    private int shotNumber;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        File[] old = OUT.listFiles((d, n) -> n.endsWith(".png"));
        if (old != null) for (File f : old) f.delete();
        BackendServer server = new BackendServer();
        int port = server.start();
        LocalHttps.setPort(port);
        LocalHttps.install();
        log("backend stand-in on 127.0.0.1:" + port);
        File splashPng = null, loginPng = null;
        try {
            // 1. Splash: a tap or 3 s (java.util.Timer, real time) opens the next screen once the sidebar is parsed.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            splashPng = shot(splash, "splash");
            Intent next = waitStarted(splash, 4500);
            if (next == null) {
                log("splash timer opened nothing; tapping the splash screen");
                splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                next = waitStarted(splash, 1000);
            }
            if (next == null) {
                log("splash opened nothing; starting LoginActivity directly");
                next = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
            }
            Activity current = launch(next);

            // 2. Login with the demo account.
            if (current instanceof LoginActivity) {
                loginPng = shot(current, "login");
                ((EditText) current.findViewById(id("editTextUsername"))).setText("demo");
                ((EditText) current.findViewById(id("editTextPassword"))).setText("demo123");
                shot(current, "login_filled");
                current.findViewById(id("buttonLogin")).performClick();
                next = waitStarted(current, 10000);
                if (next == null) throw new AssertionError("login opened nothing");
                current = launch(next);
            }
            MasterActivity master = (MasterActivity) current;
            fillSettings();
            settle(master, 2000);
            shot(master, "master");
            modules(master);
        } catch (Throwable e) {
            log("stopped: " + e);
            e.printStackTrace(System.out);
        } finally {
            if (loginPng == null) {
                // The login screen is always shown, even if the way there failed.
                try {
                    loginPng = shot(Robolectric.buildActivity(LoginActivity.class).setup().get(), "login");
                } catch (Throwable e) {
                    log("login screen failed: " + e);
                }
            }
            System.out.println(server.dump());
            System.out.println("Screens (" + written.size() + "):");
            for (File f : written) System.out.println("  " + f.getPath());
            server.stop();
        }
        assertTrue("splash screenshot", splashPng != null && splashPng.length() > 0);
        assertTrue("login screenshot", loginPng != null && loginPng.length() > 0);
    }

    /** Opens each side-menu module in turn and follows one step into it. */
    private void modules(MasterActivity master) {
        List<SidebarModule> modules = DataManager.getInstance().getSidebar().getModules();
        for (int i = 0; i < modules.size(); i++) {
            SidebarModule m = modules.get(i);
            String name = String.valueOf(m.getId());
            try {
                if (!menuOpen(master)) {
                    master.toggle();
                    settle(master, 800);
                }
                if (i == 0) shot(master, "menu");
                Object title = m.getTitle();
                String text = title instanceof Integer ? master.getString((Integer) title) : String.valueOf(title);
                if (!clickText(master, text)) throw new AssertionError("no menu entry \"" + text + "\"");
                Intent started = waitStarted(master, 1500);
                settle(master, 1000);
                if (started == null) started = waitStarted(master, 100);
                if (started != null) {
                    shot(launchSettled(started), name);
                    continue;
                }
                shot(master, name);
                into(master, name);
            } catch (Throwable e) {
                log("module " + name + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    /** One step into a module shown in MasterActivity. */
    private void into(MasterActivity master, String module) throws Exception {
        switch (module) {
            case "news": {
                AdapterView<?> list = (AdapterView<?>) master.findViewById(id("listView"));
                if (!clickRow(list, 0)) return;
                Activity details = launchSettled(waitStarted(master, 1000));
                shot(details, "news_details");
                try {
                    details.findViewById(id("buttonGallery")).performClick();
                    Activity gallery = launchSettled(waitStarted(details, 1000));
                    settle(gallery, 1500);
                    shot(gallery, "news_gallery");
                    if (clickRow((AdapterView<?>) gallery.findViewById(id("gridView")), 0)) {
                        shot(launchSettled(waitStarted(gallery, 1000)), "news_image");
                    }
                } catch (Throwable e) {
                    log("news gallery failed: " + e);
                }
                break;
            }
            case "quickreports":
                settle(master, 1500); // the first visit loads the templates
                for (int form : new int[]{1, 3}) {
                    try {
                        master.findViewById(id("ll_from" + form)).performClick();
                        shot(launchSettled(waitStarted(master, 2000)), "quick_report_" + form);
                    } catch (Throwable e) {
                        log("quick report " + form + " failed: " + e);
                    }
                }
                break;
            case "sja":
            case "ia":
                // Tab 1 of SJA: "new SJA", "new QRA"; of IA: the templates.
                for (int row = 0; row < 2; row++) {
                    if (!clickRow((AdapterView<?>) master.findViewById(android.R.id.list), row)) break;
                    Intent started = waitStarted(master, 1500);
                    if (started != null) shot(launchSettled(started), module + "_form_" + (row + 1));
                }
                break;
            default:
                break;
        }
    }

    /** The name, company and receivers the report forms ask for before they open. */
    private static void fillSettings() {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        sph.putValue(SharedPreferencesHelper.SETTING1, "Demo");
        sph.putValue(SharedPreferencesHelper.SETTING2, "User");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Lakeside AS");
        sph.putValue(SharedPreferencesHelper.SETTING4, "hse@lakeside.example");
        sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, "demo@lakeside.example");
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, "1");
        sph.putValue(SharedPreferencesHelper.SETTING9, "201");
        sph.commit();
    }

    // ---- helpers ----

    private static void log(String s) { System.out.println("[StartApp] " + s); }

    /**
     * Runs the main looper (and its clock) while background threads deliver, drawing the activity each
     * step as a device's frames would (drawer and scroll animations advance while drawing).
     */
    private static void settle(Activity a, long ms) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        Bitmap frame = null;
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(frame));
            }
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one starts, waiting up to ms of real time; null if none. */
    private static Intent waitStarted(Activity a, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent i) throws Exception {
        if (i == null || i.getComponent() == null) throw new AssertionError("no activity started: " + i);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        log("opening " + c.getSimpleName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Activity launchSettled(Intent i) throws Exception {
        Activity a = launch(i);
        settle(a, 1500);
        return a;
    }

    /** An id of the app's R by name. */
    private static int id(String name) {
        try {
            return Class.forName("no.melnebex.hseq.lakeside.R$id").getField(name).getInt(null);
        } catch (Exception e) {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
            if (id == 0) throw new IllegalArgumentException("no id " + name);
            return id;
        }
    }

    /** Clicks a row of a list or grid (by its own click listener if it has one). */
    private static boolean clickRow(AdapterView<?> list, int pos) {
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() <= pos) {
            log("no row " + pos + " to open in " + list);
            return false;
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row != null && row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        }
        return true;
    }

    /** The DrawerLayout of the activity, or null. */
    private static DrawerLayout drawer(View v) {
        if (v instanceof DrawerLayout) return (DrawerLayout) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DrawerLayout d = drawer(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    /** The drawer panes (children with a layout gravity) of the side menu. */
    private static List<View> drawerPanes(Activity a) {
        List<View> panes = new ArrayList<>();
        DrawerLayout d = drawer(a.getWindow().getDecorView());
        if (d == null) return panes;
        for (int i = 0; i < d.getChildCount(); i++) {
            View c = d.getChildAt(i);
            if (((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != 0) panes.add(c);
        }
        return panes;
    }

    private static boolean menuOpen(Activity a) {
        DrawerLayout d = drawer(a.getWindow().getDecorView());
        for (View pane : drawerPanes(a)) if (d.isDrawerOpen(pane)) return true;
        return false;
    }

    /** Clicks the view showing the text (the side menu first): as a list row, else its clickable ancestor. */
    private static boolean clickText(Activity a, String text) {
        List<TextView> found = new ArrayList<>();
        for (View pane : drawerPanes(a)) findText(pane, text, found);
        findText(a.getWindow().getDecorView(), text, found);
        for (TextView tv : found) {
            View v = tv;
            while (v != null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getAdapter().getItemId(pos));
                    return true;
                }
                if (v.hasOnClickListeners()) return v.performClick();
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }
        return false;
    }

    private static void findText(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) findText(g.getChildAt(i), text, out);
        }
    }

    /** Draws the activity's window to target/screens/NN_name.png. */
    private File shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) {
            w = 720;
            h = 1280;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(OUT, String.format("%02d_%s.png", ++shotNumber, name));
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        written.add(out);
        log("screen " + out.getPath() + " (" + a.getClass().getSimpleName() + ")");
        return out;
    }
}
