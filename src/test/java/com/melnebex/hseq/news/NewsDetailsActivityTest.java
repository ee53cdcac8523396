/*
 * Tests for the news detail screen, run against events that are downloaded before each test.
 * Opening an event must show its title and set its read flag at once. The read is reported to the
 * server later, with the sent flag going to 1 when that succeeds, and only once per event. The
 * image and gallery buttons must start their screens with the expected extras. A tracking request
 * that is not accepted leaves sent at 0, so every later open sends it again. An id that is not
 * stored closes the screen with a toast.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class NewsDetailsActivityTest extends HseqTestBase {

    /**
     * Fills the database through the real download path. waitFor blocks until the listener has
     * collected exactly three events, so each test starts with events 12 and 13 stored.
     */
    @Before
    public void download() throws Exception {
        List<Event> got = new ArrayList<>();
        NetworkService.getInstance().downloadEvents(null, 10, new NetworkService.OnEventsDownloadedListener() {
            @Override
            public void onSuccess(List<Event> events) { got.addAll(events); }

            @Override
            public void onError(String message) { }
        }, context);
        waitFor(() -> got.size() == 3);
    }

    private NewsDetailsActivity open(String eventId) {
        Intent i = new Intent(context, NewsDetailsActivity.class).putExtra("eventId", eventId);
        return Robolectric.buildActivity(NewsDetailsActivity.class, i).setup().get();
    }

    /**
     * Reads the row from the database again on each call, so a waitFor that polls it sees the sent
     * flag written in the background.
     */
    private static Event stored(String eventId) {
        return new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
    }

    @Test
    public void showsEventMarksReadTracksOnceAndOpensImageAndGallery() throws Exception {
        NewsDetailsActivity a = open("13");
        assertEquals("Workshop open day", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // read is already 1 straight after setup, while sent changes later, which is why sent is
        // polled rather than asserted.
        assertEquals(1, stored("13").read);
        waitFor(() -> stored("13").sent == 1);
        assertEquals(1, (int) server.reads.get("13"));

        click(a.getWindow().getDecorView(), R.id.image);
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://www.hseq-lakeside.example/images/workshop.png", full.getStringExtra("url"));
        click(a.getWindow().getDecorView(), R.id.buttonGallery);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("3", gallery.getStringExtra("photogallery_id"));
        assertEquals("Workshop open day", gallery.getStringExtra("news_title"));

        // Opening 13 again must not report it a second time. After 12 is opened, the server still
        // counts one read for 13, and the read endpoint has received two requests in total, one
        // for 13 and one for 12.
        open("13");
        open("12");
        waitFor(() -> stored("12").sent == 1);
        assertEquals(1, (int) server.reads.get("13"));
        assertEquals(2, server.received("news/api/read").size());
    }

    @Test
    public void refusedTrackingIsRetriedAndUnknownEventIsNotAvailable() throws Exception {
        // Event 99 exists only in the local database. The test expects the server to refuse
        // tracking for it, so sent must stay 0.
        Event local = new Event();
        local.eventId = "99";
        local.titleEn = "Local only";
        local.startDate = new java.util.Date();
        local.save();
        open("99");
        // Each open of 99 sends one more read request, so the request count goes from 1 to 2. The
        // read flag is still stored as 1.
        waitFor(() -> server.received("news/api/read").size() == 1);
        open("99");
        waitFor(() -> server.received("news/api/read").size() == 2);
        assertEquals(0, stored("99").sent);
        assertEquals(1, stored("99").read);

        // 42 was neither downloaded nor saved, so the activity finishes during setup and shows the
        // not-available toast.
        NewsDetailsActivity a = open("42");
        assertTrue(a.isFinishing());
        assertEquals(context.getString(R.string.news_not_available), ShadowToast.getTextOfLatestToast());
    }
}
