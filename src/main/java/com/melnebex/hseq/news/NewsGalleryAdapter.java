/*
 * Binds Photo rows to news_gallery_cell views for the grid in NewsGalleryActivity. Each cell shows
 * the title and the deviceUrl image loaded by Picasso, with a progress bar until the image
 * arrives. updateEverything merges a newer query into the held list by photoId, so the activity
 * can notify the grid only when something was added.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnebex.hseq.models.Photo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class NewsGalleryAdapter extends BaseAdapter {

	/**
	 * Object fields
	 */
	private List<Photo> photos;
	
	/**
	 * Layout fields
	 */
	private Context context;
	private LayoutInflater layoutInflater;
	private Bitmap[] originalBitmaps;
	private LinearLayout[] sharePanels;

	public NewsGalleryAdapter(Context context, List<Photo> photos) {
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photos = photos;
		originalBitmaps = new Bitmap[photos.size()];
		sharePanels = new LinearLayout[photos.size()];
	}
	
	/**
	 * For each new photo at index i, a linear scan for an equal photoId decides whether to insert
	 * it at i; the check calls equals on the new photo's photoId, so that id must not be null.
	 * Example: held [p2, p3] and new [p1, p2, p3] give [p1, p2, p3] and return true. Nothing is
	 * removed, and the nested scan makes the merge quadratic in the list size.
	 */
	public boolean updateEverything(List<Photo> newPhotos) {
		boolean updated = false;
		for (int i = 0; i < newPhotos.size(); i++) {
			Photo photo = newPhotos.get(i);
			boolean found = false;
			for (Photo existingPhoto : photos) {
				if (photo.photoId.equals(existingPhoto.photoId))
					found = true;
			}
			if (!found) {
				photos.add(i, photo);
				updated = true;
			}
		}
		return updated;
	}
	
	public int getCount() {
		return photos.size();
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return photos.get(position).getId();
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = layoutInflater.inflate(R.layout.news_gallery_cell, null);
			holder = new ViewHolder();
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
			holder.imageView = (ImageView) view.findViewById(R.id.imageView);
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Photo photo = photos.get(position);
		
		// Remember this for later
		final ProgressBar finalProgressbar = holder.progressBar;
		// Clears the recycled cell so the previous photo does not show while the new one loads.
		holder.imageView.setImageDrawable(null);
		
		// Picasso loads the photo
		Picasso.with(context).load(photo.deviceUrl).into(holder.imageView, new Callback() {

			@Override
			public void onSuccess() {
				// On error the progress bar stays visible.
				finalProgressbar.setVisibility(ProgressBar.GONE);
			}

			@Override
			public void onError() {
				
			}
		});
		holder.title.setText(photo.title);
		return view;
	}

	class ViewHolder {
		TextView title;
		ProgressBar progressBar;
		ImageView imageView;
	}
}
