/*
 * Shows the photos of one gallery in a grid, reading the Photo rows for the photogallery_id extra
 * with the newest creationDate first. It shows what is already stored, asks NetworkService to
 * download the gallery and rereads the table when that succeeds, merging new photos into the
 * existing NewsGalleryAdapter. Tapping a cell opens ImageFullScreenActivity with the photo's
 * original URL and title.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.NetworkService.OnPhotogalleryDownloadedListener;
import com.melnebex.hseq.models.Photo;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;

public class NewsGalleryActivity extends BaseHSEQActivity {

	/**
	 * Collection fields
	 */
	private List<Photo> photos;
	private String photogalleryId;
	
	/**
	 * Layout fields
	 */
	private LinearLayout placeholderLayout;
	private NewsGalleryAdapter adapter;
	private GridView gridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_gallery);
		String title = getIntent().getExtras().getString("news_title");
		photogalleryId = getIntent().getExtras().getString("photogallery_id");
		
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		placeholderLayout = (LinearLayout) findViewById(R.id.empty_placeholder_layout);
		TextView placeholderLabel = (TextView) placeholderLayout.findViewById(R.id.label1);
		// The placeholder stays visible whenever the gallery has no stored photos, including after
		// a failed download, whose handler does nothing.
		placeholderLabel.setText(R.string.news_photos_unavailable);
		refreshListView();
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(NewsGalleryActivity.this, ImageFullScreenActivity.class);
				// Indexes the photos field, which each refreshListView call replaces with the
				// latest query result.
				intent.putExtra("url", photos.get(pos).originalUrl);
				intent.putExtra("title", photos.get(pos).title);
				startActivity(intent);
			}
		});
		
		TextView navbarTitle = (TextView) findViewById(R.id.navbarTitle);
		navbarTitle.setText(title);
		
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		NetworkService.getInstance().downloadPhotogallery(new OnPhotogalleryDownloadedListener() {
			
			@Override
			public void onSuccess(String photogalleryId) {
				refreshListView();
			}
			
			@Override
			public void onError(String message) {
				
			}
		}, this, photogalleryId);
	}
	
	/**
	 * Private helper core refreshing the rows in the current list
	 */
	private void refreshListView() {
		// Only the first non-empty result builds the adapter. Later results are merged through
		// updateEverything, and the grid is notified only when that reports an insertion.
		photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", photogalleryId).execute();
		if (photos.size() > 0) {
			placeholderLayout.setVisibility(View.GONE);
			if (adapter == null) {
				adapter = new NewsGalleryAdapter(this, photos);
				gridView.setAdapter(adapter);
			} else {
				if (adapter.updateEverything(photos))
					adapter.notifyDataSetChanged();
			}
		} else {
			placeholderLayout.setVisibility(View.VISIBLE);
		}
	}
}
