/*
 * Receives push messages, reads their id and type extras, and posts a notification that opens
 * SplashActivity with those same extras. onHandleIntent reads the extras and passes them to
 * sendNotification, which applies the saved language, picks a message by type and posts it.
 * GcmBroadcastReceiver.completeWakefulIntent is called after every intent, whether or not a
 * notification was posted.
 */
package com.melnebex.hseq.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melnebex.hseq.SplashActivity;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private NotificationManager mNotificationManager;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String id = null;
		String type = null;
		
		Log.i("PUSH", "Got push");

		if (!extras.isEmpty()) {
			// If reading the extras fails, id and type stay null, so sendNotification returns
			// without posting.
			try {
				id = extras.getString("id");
				type = extras.getString("type");

				Log.i("PUSH", "id: " + id + " - type: " + type);

			} catch (Exception e) {
				e.printStackTrace();
			}

			sendNotification(id, type);
		}
		// Runs for both empty and non-empty extras, so every intent handed over by
		// GcmBroadcastReceiver is completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String id, String type) {		
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A message without an id posts nothing.
		if(id == null) return;

		// The hash is both the PendingIntent request code and the notification id, so a repeated
		// id (say "42" twice) replaces its earlier notification, while different ids get their
		// own.
		int intId = id.hashCode();

		// The notification always opens the splash screen, which handles id and type
		Intent intent = new Intent(this, SplashActivity.class);

		intent.putExtra("id", id);
		intent.putExtra("type", type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_ONE_SHOT lets this tap intent be sent only once; it is not changed later, so immutable.
		PendingIntent contentIntent = PendingIntent.getActivity(this, intId,
				intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		// The saved language is applied before getString so the text below is localized; any
		// failure is ignored and the current locale is kept.
		try {
			String lang = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.LANGUAGE);
			LanguageUtil.setDefaultLocale(getApplicationContext(), lang);
		} catch(Exception e){
		}
		
		String stringToShow = "";
		
		// Only the exact type "news" gets the news text; null or any other type gets the info
		// pages text.
		if("news".equals(type)) {
			stringToShow = getString(R.string.news_notification);
		} else {
			stringToShow = getString(R.string.infopages_notification);
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				? R.drawable.ic_launcher
				: R.drawable.lollipop_icon)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(stringToShow))
		.setColor(getResources().getColor(R.color.bandColor))
		.setContentText(stringToShow)
		.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
		.setAutoCancel(true);

		builder.setContentIntent(contentIntent);
		mNotificationManager.notify(intId, builder.build());
	}
}
