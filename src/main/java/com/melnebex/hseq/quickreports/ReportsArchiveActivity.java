/*
 * Shows stored reports newest first in a drag-sort list and lets the user open one, or, in edit
 * mode, delete one. onResume rebuilds the adapter and a MatrixCursor from reportList each time the
 * screen returns, adding one row per report in list order, so a cursor position and a reportList
 * index name the same report; getView and the delete dialog rely on that. The isEdit flag, flipped
 * by the edit button, is read in every getView call to choose between the remove control and the
 * chevron. A report opened under REQ_CODE can close this screen as well by returning
 * RES_CODE_FINISH.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {

	private ReportDragSortCursorAdapter adapter;
	private Button editButton;
	/**
	 * True while rows show their remove control; reports are opened only while it is false.
	 */
	private boolean isEdit = false;
	/**
	 * Kept in the same order as the cursor rows, so one list position indexes both.
	 */
	private List<Report> reportList;

	/**
	 * Request code for QuickReportActivity; onActivityResult acts only on results that carry it.
	 */
	private final int REQ_CODE = 101;
	public static final int RES_CODE_FINISH = 102; // result that makes this activity finish as well

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_archive_list);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		editButton = (Button) findViewById(R.id.buttonEdit);
		// The label shows what the next press does: leaving edit mode shows Edit and entering it
		// shows Done. notifyDataSetChanged has the list redraw its rows through getView, which
		// reads isEdit.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEdit){
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit = !(isEdit);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		String[] from = new String[] { "name",
				"date", "locationStr" };
		int[] to = new int[] { R.id.title, R.id.subtitle };

		// A new adapter is made on every resume and starts with no cursor; changeCursor below
		// supplies the rows.
		adapter = new MAdapter(this, R.layout.list_item_click_archive, null,
				from, to, 0);

		DragSortListView list = (DragSortListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);

		// The _id column carries the report id, the other three carry the fields named in from.
		MatrixCursor c = new MatrixCursor(new String[] { "_id",
				"name", "date",
				"locationStr" });

		// Read again on every resume, so changes saved while QuickReportActivity was open show
		// when the user comes back.
		reportList = Entity.query(Report.class).execute200OrderByIdDesc();

		for (Report report : reportList) {
			// The report type, not a name, fills the name column.
			c.newRow().add(report.getId()).add(report.getType())
					.add(report.getDate()).add(report.getLocationStr());
		}

		adapter.changeCursor(c);
	}

	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			View rm = v.findViewById(R.id.click_remove);
			View chevron = v.findViewById(R.id.chevron);
			ImageView sent = (ImageView) v.findViewById(R.id.sentImageView);

			// Each bind sets a new listener that captures this row's position; outside edit mode
			// it opens that report, and the result comes back under REQ_CODE.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					if (!isEdit) {
						Report report = reportList.get(position);
						Intent qr = new Intent(ReportsArchiveActivity.this,
								QuickReportActivity.class);
						qr.putExtra("report", report);
						startActivityForResult(qr, REQ_CODE);
					}

				}
			});

			if (!isEdit) {
				rm.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				v.setClickable(true);
			} else {
				rm.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				v.setClickable(false);
			}
			
			ImageView uploadView = (ImageView) v.findViewById(R.id.sync);
			Report report = reportList.get(position);
			
			// With sync on, the upload state picks the icon: 1 gives sync, 2 gives un_sync and any
			// other value gives inprogress, and the sent marker is hidden. With sync off, the sent
			// marker shows sent or unsent and the upload icon keeps the state the layout gives it.
			if (AppConfiguration.SYNC) {
				uploadView.setVisibility(View.VISIBLE);
				if (report.getUpload() == 1) {
					uploadView.setImageResource(R.drawable.sync);
				} else if (report.getUpload() == 2) {
					uploadView.setImageResource(R.drawable.un_sync);
				} else {
					uploadView.setImageResource(R.drawable.inprogress);
				}
				sent.setVisibility(View.GONE);
			} else {
				if (reportList.get(position).isSent())
					sent.setImageDrawable(getResources().getDrawable(
							R.drawable.report_sent));
				else
					sent.setImageDrawable(getResources().getDrawable(
							R.drawable.report_unsent));
			}
			// Delete sits on the dialog's negative button and Cancel on the positive one; Cancel
			// does nothing.
			rm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					new AlertDialog.Builder(ReportsArchiveActivity.this)
							.setNegativeButton(R.string.delete,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Edit mode is checked again because the user may have
											// left it while the dialog was open. The adapter row
											// is removed first, then the stored report is deleted
											// and its reportList entry removed, so list and cursor
											// positions stay aligned.
											if (isEdit) {
												adapter.remove(position);
												adapter.notifyDataSetChanged();
												reportList.get(position)
														.delete();
												reportList.remove(position);
											}
										}
									})
							.setPositiveButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			});

			return v;
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// An absent or empty saved language value counts as unset.
		SharedPreferencesHelper helper = new SharedPreferencesHelper(this);
		String lang = helper.getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang == null || lang.length() < 1) {
			lang = "en"; // English is fallback language
		}
		LanguageUtil.setDefaultLocale(this, lang);

		// Runs onCreate again to re-inflate the layout, so its strings come out in the locale just
		// set. The new list gets the adapter and the edit button the label of the current mode.
		onCreate(null);
		((DragSortListView) findViewById(android.R.id.list)).setAdapter(adapter);
		editButton.setText(isEdit ? R.string.Done : R.string.Edit);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // RES_CODE_FINISH from the opened report closes this screen too; any other result just
	    // returns to the list, which onResume rebuilds.
	    if (requestCode == REQ_CODE) {
	    	if (resultCode == RES_CODE_FINISH) {
	    		this.finish();
	    	}
	    }
	}
}
