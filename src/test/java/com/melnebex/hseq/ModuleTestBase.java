/*
 * Helpers for tests of the SJA and IA screens inside MasterActivity. show() builds the activity
 * and taps a side-menu position, keeping the controller for later lifecycle steps. row() forces a
 * measure and layout of the module's list so its row views exist before they are read. The
 * remaining helpers tap views, type text, draw on a signature pad and create files under
 * FILE_PATH.
 */
package com.melnebex.hseq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;

/** Screens of the SJA and IA modules: MasterActivity with a module shown, its rows laid out. */
public abstract class ModuleTestBase extends HseqTestBase {
    protected MasterActivity master;
    protected ActivityController<MasterActivity> controller;

    protected void show(int menuPosition) {
        // Kept so tests can pause, stop, restart and resume the same activity.
        controller = Robolectric.buildActivity(MasterActivity.class).setup();
        master = controller.get();
        ((ListView) master.findViewById(R.id.menu_list)).performItemClick(null, menuPosition, 0);
    }

    protected ListView list() {
        return master.findViewById(android.R.id.list);
    }

    /**
     * i counts the rows actually laid out in a 1600 × 1600 px area, not adapter positions, so a
     * row past the bottom edge comes back as null.
     */
    protected View row(int i) {
        // Runs posted work first, so adapter changes made on the looper are visible before layout.
        idle();
        int size = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        list().measure(size, size);
        list().layout(0, 0, 1600, 1600);
        return list().getChildAt(i);
    }

    protected String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    protected Intent opened() {
        // Removes the intent from the queue; null when nothing was started since the last call.
        return shadowOf(master).getNextStartedActivity();
    }

    protected void tap(int id) {
        click(master.getWindow().getDecorView(), id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A stroke on a signature pad. */
    protected static void draw(View pad) {
        // A press at (10,10) followed by a move to (60,40) one millisecond later.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 60, 40, 0));
    }

    /** A file in FILE_PATH holding its name. */
    protected static File file(String name) throws Exception {
        // The name is appended directly to FILE_PATH, with no separator added.
        File f = new File(AppConfiguration.FILE_PATH + name);
        // Storing the name as the content lets upload tests match received bytes to source files;
        // an existing file is overwritten.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }
}
