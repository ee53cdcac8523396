/*
 * Shows one news event, looked up in the local ActiveAndroid table by the eventId extra, and marks
 * it read. The header, content and thumbnail come from the stored event, with the title and
 * content in the language held in preferences. Taps lead to ImageFullScreenActivity for the
 * original photo and to NewsGalleryActivity for the event's gallery. The read is reported to the
 * server through NetworkService on each open until one report succeeds.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.NetworkService.TrackReadListener;
import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsDetailsActivity extends BaseHSEQActivity {

	/**
	 * Object fields
	 */
	private Event event;
	
	/**
	 * Layout fields
	 */
	private ProgressBar progressBar;
	private FixedRatioImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_details);
		
		// Any failure here, including a missing extras bundle, is only printed, which leaves event
		// null for the check below.
		try {
			String eventId = getIntent().getExtras().getString("eventId");
			event = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (event == null) {
			Toast.makeText(this, getString(R.string.news_not_available), Toast.LENGTH_LONG).show();
			finish();
			// Returning here stops the rest of onCreate from dereferencing a null event after
			// finish has been requested.
			return;
		}
		
		// Saved straight away, so later queries on the table see the event as read.
		event.read = 1;
		event.save();
		
		// Disable overscroll
		findViewById(R.id.scrollView).setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		
		// Layout components
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
		
		TextView day = (TextView) findViewById(R.id.day);
		day.setText(new SimpleDateFormat("dd").format(event.startDate));
		
		TextView month = (TextView) findViewById(R.id.month);
		month.setText(new SimpleDateFormat("MMMM").format(event.startDate).substring(0, 3));
		
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(event.getContent(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		imageView = (FixedRatioImageView) findViewById(R.id.image);
		
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tap does nothing when the event has no original photo.
				if (event.photoOriginal == null)
					return;
				
				Intent intent = new Intent(NewsDetailsActivity.this, ImageFullScreenActivity.class);
				// The url and title keys match the extras that ImageFullScreenActivity reads.
				intent.putExtra("url", event.photoOriginal);
				intent.putExtra("title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
				startActivity(intent);
			}
		});
		
		// Image loader for thumbnail photo
		if (event.photoDevice != null) {
			// The thumbnail comes from photoDevice. On error the placeholder and the progress bar
			// stay, and when there is no photoDevice the bar is hidden at once in the else branch.
			Picasso.with(this)
				.load(event.photoDevice)
				.placeholder(getResources().getDrawable(R.drawable.photo_placeholder))
				.into(imageView, new Callback() {

					@Override
					public void onSuccess() {
						progressBar.setVisibility(ProgressBar.GONE);
					}

					@Override
					public void onError() {
						
					}
				});	
			
		} else {
			progressBar.setVisibility(ProgressBar.GONE);
		}
		
		// Navbar back button
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.buttonGallery).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsDetailsActivity.this, NewsGalleryActivity.class);
				intent.putExtra("news_title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
				// The news_title and photogallery_id keys match the extras that
				// NewsGalleryActivity reads.
				intent.putExtra("photogallery_id", event.photogalleryId);
				startActivity(intent);
			}
		});
		
		// sent stays 0 until the tracking call succeeds, so the read is reported again on every
		// open until one report succeeds; no failure handler is given here.
		if (event.sent == 0) {
			NetworkService.getInstance().trackNewsRead(this, event.eventId, new TrackReadListener() {
				
				@Override          
				public void onSuccess() {
					event.sent = 1;
					event.save();
				}
			});
		}
	}

}
