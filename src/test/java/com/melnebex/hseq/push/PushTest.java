/*
 * Tests the push path from receipt to the opened news item. GcmBroadcastReceiver hands the push
 * extras to GcmIntentService. The service posts a notification whose id is the hash of the push id
 * and whose tap starts SplashActivity. From there MasterActivity, and then NewsDetailsActivity,
 * follow without further taps. Other tests check that two pushes keep separate tap intents, that a
 * push without an id posts nothing, and that a non-news type uses the info-pages text.
 */
package com.melnebex.hseq.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.melnebex.hseq.news.NewsDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class PushTest extends HseqTestBase {

    private static Intent next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensTheNewsItem() throws Exception {
        // The login flag is stored and committed before the push arrives and the splash, master
        // and details chain runs.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.commit();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "13").putExtra("type", "news");
        // The receiver must start GcmIntentService with the push's "id" extra.
        new GcmBroadcastReceiver().onReceive(context, push);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals("13", service.getStringExtra("id"));

        // Calls onHandleIntent directly, so the notification is posted before the next line runs.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is "13".hashCode(). Each news id therefore gets its own slot, and a
        // repeated id replaces the earlier notification in that slot.
        Notification n = shadowOf(nm).getNotification("13".hashCode());
        assertEquals(context.getString(R.string.news_notification), shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Touches the splash screen on each poll until onTouchEvent returns true and a next
        // activity has been started. peek leaves that intent in place for next(splash) to take.
        waitFor(() -> splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0))
                && shadowOf(splash).peekNextStartedActivity() != null);
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, next(splash)).setup().get();
        // MasterActivity must start the details screen for the pushed id without any tap.
        waitFor(() -> shadowOf(master).peekNextStartedActivity() != null);
        Intent details = next(master);
        assertEquals("13", details.getStringExtra("eventId"));
        NewsDetailsActivity d = Robolectric.buildActivity(NewsDetailsActivity.class, details).setup().get();
        assertEquals("Workshop open day", ((TextView) d.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void eachOfTwoPushesTapOpensItsOwnNewsItem() throws Exception {
        GcmIntentService s = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        s.onHandleIntent(new Intent().putExtra("id", "12").putExtra("type", "news"));
        s.onHandleIntent(new Intent().putExtra("id", "14").putExtra("type", "news"));
        // The intents are sent in reverse order of posting. If both notifications shared one
        // intent carrying the latest extras, the check for 12 would get 14 instead.
        for (String id : new String[]{"14", "12"}) {
            shadowOf(nm).getNotification(id.hashCode()).contentIntent.send();
            assertEquals(id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("id"));
        }
    }

    @Test
    public void pushWithoutIdShowsNothingAndOtherTypesTheInfoText() {
        GcmIntentService s = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without an "id" extra no notification is posted at all.
        s.onHandleIntent(new Intent().putExtra("type", "news"));
        assertEquals(0, shadowOf(nm).size());
        // The "page" type posts under "7".hashCode() with the info-pages text instead of the news
        // text.
        s.onHandleIntent(new Intent().putExtra("id", "7").putExtra("type", "page"));
        assertEquals(context.getString(R.string.infopages_notification),
                shadowOf(shadowOf(nm).getNotification("7".hashCode())).getContentText());
    }
}
