/*
 * Runs the news list screen: it shows the events stored locally, with the newest start date first,
 * and refreshes them from the server. downloadNews asks NetworkService for events, and on success
 * refreshListView rereads the table and either merges into the existing NewsAdapter or builds a
 * new one. Views are looked up in onCreateView and listeners are attached in onActivityCreated.
 * Both onActivityCreated and onResume refresh and download, so the first display starts two
 * downloads. Tapping a row passes its eventId to NewsDetailsActivity.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.NetworkService.OnEventsDownloadedListener;
import com.melnebex.hseq.models.Event;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.views.ASImageButton;

/**
 * Viser liste av alle nyhetene. Går til detalj-visning av 
 * nyhet dersom en velger en spesiell nyhet.
 */

public class NewsFragment extends BaseHSEQFragment {

	/**
	 * List fields
	 */
	private ListView listView;
	/**
	 * Created on the first non-empty refresh, and replaced whenever the table holds fewer rows
	 * than the adapter shows.
	 */
	private NewsAdapter adapter;
	
	/**
	 * Layout fields
	 */
	private View placeholder;
	private ASImageButton buttonMenu;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.news_fragment, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		listView = (ListView) rootView.findViewById(R.id.listView);
		placeholder = rootView.findViewById(R.id.placeholder);
		buttonMenu = (ASImageButton) rootView.findViewById(R.id.buttonMenu);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to the fragment, rereading the table and starting a new download.
		refreshListView();
		downloadNews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buttonMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MasterActivity)getActivity()).toggle();
			}
		});
		
		// Refresh list colors
		swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.refresh_color_1),
				getActivity().getResources().getColor(R.color.refresh_color_2),
				getActivity().getResources().getColor(R.color.refresh_color_3),
				getActivity().getResources().getColor(R.color.refresh_color_4));
		
		// Refresh listener
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				downloadNews();
			}
		});
		
		// Listener for opening spesific news
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
				// The row's eventId is the key that NewsDetailsActivity uses to load the event
				// from the table.
				intent.putExtra("eventId", ((Event)adapter.getItem(position)).eventId);
				startActivity(intent);
			}
		});
		
		refreshListView();
		downloadNews();
	}
	
	/**
	 * Downloads all news
	 */
	private void downloadNews() {
		// The spinner shows until either callback clears it. The success callback ignores the list
		// it receives and rereads the table instead.
		swipeRefreshLayout.setRefreshing(true);
		NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new OnEventsDownloadedListener() {
			
			@Override
			public void onSuccess(List<Event> events) {
				// Exceptions in either callback are swallowed, for example the
				// IllegalStateException that getString throws once the fragment is no longer
				// attached.
				try {
					swipeRefreshLayout.setRefreshing(false);
					refreshListView();
				} catch (Exception e) { }
			}
			
			@Override
			public void onError(String message) {
				try {
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(getActivity(), getString(R.string.news_error), Toast.LENGTH_SHORT).show();
				} catch (Exception e) { }
			}
		}, getActivity());
	}
	
	/**
	 * Private helper core refreshing the rows in the current list
	 */
	private void refreshListView() {
		// Reads every event, newest first. When the adapter exists and shows no more rows than the
		// table holds, new events are merged in and the list is notified; otherwise a fresh
		// adapter is set. Example: an adapter with 5 rows and a table with 7 merges, while a table
		// with 3 rebuilds. An empty table only shows the placeholder and leaves any existing
		// adapter in place.
		List<Event> news = new Select().from(Event.class).orderBy("startDate DESC").execute();
		if (news.size() > 0) {
			placeholder.setVisibility(View.GONE);
			if (adapter != null && adapter.getCount() <= news.size()) {
				adapter.updateEverything(news);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new NewsAdapter(getActivity(), news);
				listView.setAdapter(adapter);
			}
		} else {
			placeholder.setVisibility(View.VISIBLE);
		}
	}
}
