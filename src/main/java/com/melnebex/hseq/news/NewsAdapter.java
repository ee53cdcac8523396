/*
 * Binds a list of Event rows to news_row cells for a ListView, showing the title, day, abbreviated
 * month, an unread marker and a Picasso thumbnail. NewsFragment creates it with events ordered
 * newest first. Later it calls updateEverything to merge a fresh query into the same list, then
 * calls notifyDataSetChanged.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<Event> news;
	private SimpleDateFormat dayFormatter;
	private SimpleDateFormat monthFormatter;
	/**
	 * Read once in the constructor, so a language change shows only in adapters built afterwards.
	 */
	private String language;
	
	public NewsAdapter(Context context, List<Event> news) {
		this.context = context;
		this.news = news;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dayFormatter = new SimpleDateFormat("dd");
		monthFormatter = new SimpleDateFormat("MMMM");
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
	}
	
	public int getCount() {
		return news.size();
	}

	public Object getItem(int position) {
		return news.get(position);
	}

	public long getItemId(int position) {
		return news.get(position).getId();
	}

	/**
	 * Walks the new list in order and inserts each event that contains, which compares with
	 * Event.equals, does not find, placing it at its index in newEvents so that newest-first
	 * additions land at the top. Example: held [B, C] and new [A, B, C] give [A, B, C] and return
	 * true. Events missing from newEvents are not removed, and the list the caller passed to the
	 * constructor is changed directly.
	 */
	public boolean updateEverything(List<Event> newEvents) {
		boolean updated = false;
		for (int i = 0; i < newEvents.size(); i++) {
			Event event = newEvents.get(i);
			if (news.contains(event) == false) {
				news.add(i, event);
				updated = true;
			}
		}
		return updated;
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		final Event myEvent = news.get(position);

		if (view == null) {
			// Recycled rows reuse the holder stored as the view's tag, so findViewById runs only
			// when a row is first inflated.
			view = layoutInflater.inflate(R.layout.news_row, null);
			holder = new ViewHolder();
			holder.day = (TextView) view.findViewById(R.id.day);
			holder.month = (TextView) view.findViewById(R.id.month);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.image = (FixedRatioImageView) view.findViewById(R.id.image);
			holder.led = view.findViewById(R.id.led);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.title.setText(myEvent.getTitle(language));
		holder.day.setText(dayFormatter.format(myEvent.startDate));
		// Formats the full month name in the device's default locale and keeps its first three
		// characters, so September becomes Sep.
		holder.month.setText(monthFormatter.format(myEvent.startDate).substring(0, 3));
		// The marker shows for every event whose read flag is not 1; NewsDetailsActivity sets that
		// flag to 1 when the event is opened.
		holder.led.setVisibility(myEvent.read == 1 ? View.INVISIBLE : View.VISIBLE);
		
		// Picasso loads the thumbnail
		Picasso.with(context)
			.load(myEvent.photoThumb)
			.placeholder(context.getResources().getDrawable(R.drawable.photo_placeholder))
			.into(holder.image);
	
		return view;
	}

	/**
	 * SubView placements inside the view of the cell
	 */
	class ViewHolder {
		TextView day;
		TextView month;
		TextView title;
		FixedRatioImageView image;
		View led;
	}
}
