/*
 * Tests for the news list inside the master screen. Events are downloaded on first display and
 * shown newest first, with a visible led marking each unread row. Opening an item marks it read,
 * and the list shows that after a pause and resume. A swipe refresh downloads again without
 * duplicating rows or resetting read markers. A failed download shows a toast and the placeholder.
 * NewsAdapter.updateEverything inserts only events that are missing from the list it was given,
 * and reports whether anything changed.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class NewsFragmentTest extends HseqTestBase {

    /**
     * Saves an Event with only its id set, so the database query in the updateEverything test
     * returns it.
     */
    private static Event event(String id) {
        Event e = new Event();
        e.eventId = id;
        e.save();
        return e;
    }

    /**
     * Builds a downward drag at x = 50 from y = 5 to y = 700, with one shared timestamp. The test
     * relies on this being far enough for SwipeRefreshLayout to start a refresh, which shows up as
     * a third events request.
     */
    private static void swipeDown(View v) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
    }

    @Test
    public void listsEventsNewestFirstWithUnreadMarkerAndRefreshes() throws Exception {
        ActivityController<MasterActivity> c = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity a = c.get();
        ListView list = a.findViewById(R.id.listView);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        // The first display must end with three rows, two events requests logged and the refresh
        // spinner stopped, before any row is checked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && server.received("news/api/events").size() == 2 && !swipe.isRefreshing());
        assertEquals(Arrays.asList("Workshop open day", "New safety routines at the harbour", "Quarterly HSE figures"),
                titles(list));
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), leds(list));
        assertEquals(View.GONE, a.findViewById(R.id.placeholder).getVisibility());

        // Row 0 is event 13, the newest. Building the started details activity marks it read.
        // pause().resume() then makes the list redraw, so only row 0's led turns INVISIBLE.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13", next.getStringExtra("eventId"));
        Robolectric.buildActivity(NewsDetailsActivity.class, next).setup();
        c.pause().resume();
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.VISIBLE), leds(list));

        // The refresh must leave three stored events and keep event 13's read state.
        swipeDown(swipe);
        waitFor(() -> server.received("news/api/events").size() == 3 && !swipe.isRefreshing());
        assertEquals(3, new Select().from(Event.class).execute().size());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.VISIBLE), leds(list));
    }

    /**
     * Inflates each row with a null convertView, so rows can be read without the ListView having
     * laid out any children.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private static List<Integer> leds(ListView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list).findViewById(R.id.led).getVisibility());
        }
        return out;
    }

    @Test
    public void downloadErrorShowsToastAndPlaceholder() throws Exception {
        // With the server stopped the download fails. The test waits for both the toast and the
        // end of the refresh.
        server.stop();
        MasterActivity a = Robolectric.buildActivity(MasterActivity.class).setup().get();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !swipe.isRefreshing());
        assertEquals(context.getString(R.string.news_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.placeholder).getVisibility());
    }

    /**
     * The adapter starts with [b, c]. fresh, ordered by eventId, is [a, b, c]. The first call
     * inserts a at index 0 of that same list object and returns true. A second call finds nothing
     * missing, returns false and leaves three items.
     */
    @Test
    public void updateEverythingInsertsOnlyMissingEventsAtTheirIndex() {
        Event a = event("1"), b = event("2"), c = event("3");
        List<Event> shown = new ArrayList<>(Arrays.asList(b, c));
        NewsAdapter adapter = new NewsAdapter(context, shown);
        List<Event> fresh = new Select().from(Event.class).orderBy("eventId").execute();

        assertTrue(adapter.updateEverything(fresh));
        assertEquals(Arrays.asList(a, b, c), shown);
        assertEquals(3, adapter.getCount());
        assertFalse(adapter.updateEverything(fresh));
        assertEquals(3, adapter.getCount());
    }
}
