/*
 * Shows one image full screen in a TouchImageView, loaded by Picasso from the url extra, with the
 * title extra above it; NewsDetailsActivity and NewsGalleryActivity both start it with these two
 * extras.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.views.TouchImageView;

public class ImageFullScreenActivity extends BaseHSEQActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_fullscreen);
		
		// The starting intent must carry extras; otherwise getExtras returns null and this line
		// throws.
		String imageUrl = getIntent().getExtras().getString("url");
		String title = getIntent().getExtras().getString("title");
		
		TextView titleLabel = (TextView) findViewById(R.id.formName);
		titleLabel.setText(title);
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		final TouchImageView imageView = (TouchImageView) findViewById(R.id.image);
		
		Log.d("URL", imageUrl);
		
		Picasso.with(this).load(imageUrl).into(imageView, new Callback() {

			@Override
			public void onSuccess() {
				// The image view is made visible only after a load succeeds.
				progressBar.setVisibility(ProgressBar.GONE);
				imageView.setVisibility(ImageView.VISIBLE);
			}

			@Override
			public void onError() {
				// On failure the progress bar is left showing, and only a short toast reports the
				// error.
				Toast.makeText(ImageFullScreenActivity.this, getString(R.string.news_image_error), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
	}

}
