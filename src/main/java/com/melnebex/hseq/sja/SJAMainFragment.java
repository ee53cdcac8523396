/*
 * Lists SJA and QRA reports in three segments chosen by `index`: rows that create a new SJA or
 * QRA, reports with complete 0, and reports with complete 1 or more. Each time the fragment is
 * shown, `setList` rebuilds the list from the database. When the device is online and syncing is
 * on, reports not yet uploaded go to a background `LoadThread`, which posts one result message to
 * `mHandler`; `mHandler` shows a toast, closes the progress dialog and rebuilds the list. `index`,
 * `isEdit` and `sjaList` are shared by `setList`, `MAdapter.getView` and the click handlers, and a
 * list position is used directly as an index into `sjaList`.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class SJAMainFragment extends BaseHSEQFragment {
	private ASImageButton buttonMenu;
	private Button button1, button2, button3, editButton;
	/**
	 * Selected segment, from 0 to 2; `setList` and `getView` both branch on it, so it must change
	 * before `setList` runs.
	 */
	private int index = 0;
	private DragSortListView dslv;
	private ReportDragSortCursorAdapter adapter;
	/**
	 * Edit mode, switched by `editButton`; while it is true, rows in segments 1 and 2 show a
	 * remove button and do not open their report.
	 */
	private boolean isEdit = false;
	/**
	 * `sjaList` holds the rows shown in segments 1 and 2, in cursor order, so a row position
	 * indexes it directly; `offLineReports` is the queue that `LoadThread` works through.
	 */
	private List<SJA> sjaList, offLineReports;
	/**
	 * Shown while an upload runs; `onHiddenChanged` checks it so that a second upload does not
	 * start over a running one.
	 */
	protected AlertDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.sja_main_fragment, container, false);
		buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);
		button1 = (Button) view.findViewById(R.id.buttonIndex1);
		button2 = (Button) view.findViewById(R.id.buttonIndex2);
		button3 = (Button) view.findViewById(R.id.buttonIndex3);
		editButton = (Button) view.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) view.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buttonMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard skips rebuilding the adapter when the segment is already selected; the
				// other two segment buttons use the same pattern.
				if (index != 0) {
					button1.setBackgroundResource(R.drawable.segment_selected);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (index != 1) {
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_selected);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (index != 2) {
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_selected);
					index = 2;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label names the next action: it shows Done while editing and Edit otherwise.
				if (isEdit)
					editButton.setText(R.string.Edit);
				else
					editButton.setText(R.string.Done);
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});
		// Runs the same refresh and upload check on first display as when the fragment is later
		// unhidden.
		onHiddenChanged(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			super.setLanguage();
			onCreate(null);
			setList();
			if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC) {
				if (AppConfiguration.SEND_TO_DB && (mProgressDialog == null || !mProgressDialog.isShowing())) {
					// Only reports still marked upload == 0 are sent, only when online with both
					// SYNC and SEND_TO_DB on, and not while an earlier upload is still running.
					offLineReports = Entity.query(SJA.class).where(Query.eql("upload", 0)).execute200OrderByIdDesc();
					// The dialog and the thread start only when at least one report is waiting.
					if (offLineReports != null && offLineReports.size() > 0) {
						mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
						mProgressDialog.show();
						// Network work runs off the main thread; its only way back to the UI is
						// the message sent to `mHandler`.
						new Thread(new LoadThread()).start();
					}
				}
			}
		}
	}

	/**
	 * Posts the report as JSON to the QRA or SJA endpoint, chosen by `isQRA()`, and reads the new
	 * server id from the reply. It then uploads each non-empty signature as its own file, tagged
	 * with the uid, that id, report "sja" and sub_report "sign". Both uploads share one
	 * `nameValuePair` list, and any exception ends the upload of this report.
	 */
	private void uploadReport(SJA sja) throws Exception {
		try {
			int id = -1;
			HttpsURLConnectionHelper http = new HttpsURLConnectionHelper();
			String response = http.getPostData(sja.isQRA() ? "https://www.worksafety.example/sja/api/index.php?do=add_qra" : "https://www.worksafety.example/sja/api/index.php?do=add_sja",
					HSEQReportsUtils.getSJAJson(sja,getActivity()));
			Log.d("submit", response);
			// the new report id follows the last colon of the response
			if (response != null && response.contains("id")) {
				// For a response such as {"id":42} this takes the text after the last colon, minus
				// the final character, giving 42. Without "id" in the response the report was not
				// stored, and the upload fails before any signature is sent.
				id = Integer.parseInt(response.substring(response.lastIndexOf(":") + 1, response.length() - 1));
			} else {
				throw new IOException("No report id in the reply: " + response);
			}
			// The signature stage is skipped when both signatures are null or empty, so such a
			// report is done after the JSON post.
			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0) || (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
				List<String[]> nameValuePair = new ArrayList<String[]>();

				nameValuePair.add(new String[] { "uid", AppConfiguration.UID });
				nameValuePair.add(new String[] { "id", "" + id });
				nameValuePair.add(new String[] { "report", "sja" });
				nameValuePair.add(new String[] { "sub_report", "sign" });
				// Signature images are read from the .hseq folder under the camera path, and the
				// stored signature value is the file name.
				String path = CommonUtil.getDefaultCaremaPath() + ".hseq" + File.separator;
				if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
					// For example, a QRA with server id 42 uploads its first signature as
					// qra_42_sign1.jpg.
					String fileName = (sja.isQRA() ? "qra_" : "sja_") + id + "_sign1.jpg";
					String filePath = path + sja.getSignature1();

					// A missing signature file throws here, so the whole report counts as failed
					// even though its JSON was already accepted.
					FileInputStream inputStream = new FileInputStream(new File(filePath));
					byte[] file = CommonUtil.inputStream2Byte(inputStream);

					response = new HttpsURLConnectionHelper().uploadFile(file, fileName, nameValuePair, "filename");
					Log.d("submit", response);
				}
				if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
					String fileName = (sja.isQRA() ? "qra_" : "sja_") + id + "_sign2.jpg";
					String filePath = path + sja.getSignature2();

					FileInputStream inputStream = new FileInputStream(new File(filePath));
					byte[] file = CommonUtil.inputStream2Byte(inputStream);

					response = new HttpsURLConnectionHelper().uploadFile(file, fileName, nameValuePair, "filename");
					Log.d("submit", response);
				}
			}
		} catch (Exception e) {
			// LoadThread then keeps this report waiting (upload 0) and reports the failure.
			throw e;
		}
	}

	/**
	 * First redraws the segment buttons to match `index`, because `onHiddenChanged` calls this
	 * without any button click. It then builds a new adapter and cursor for the current segment
	 * and, for segments 1 and 2, reloads `sjaList` from the database.
	 */
	private void setList() {
		if (index == 0) {
			button1.setBackgroundResource(R.drawable.segment_selected);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.INVISIBLE);
		} else if (index == 1) {
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_selected);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_selected);
			editButton.setVisibility(View.VISIBLE);
		}

		// Segment 0 has two fixed rows; the `_id` column is required by Android cursor adapters,
		// and `getView` also sets these titles by position.
		if (index == 0) {
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text };

			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
			cursor.newRow().add(1).add(getString(R.string.CreateNewSJA));
			cursor.newRow().add(2).add(getString(R.string.CreateNewQRA));
			adapter.changeCursor(cursor);
		} else if (index == 1) {
			String[] from = new String[] { "projectName", "date", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };

			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });

			// Reports with complete 0, shown with the edit button available.
			sjaList = Entity.query(SJA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc();
			for (SJA sja : sjaList) {
				// QRA rows leave location and main task empty.
				if (sja.isQRA())
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				else
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
			}
			adapter.changeCursor(cursor);
		} else if (index == 2) {
			String[] from = new String[] { "projectName", "date", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };

			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });

			// Reports with complete 1 and complete 2 both appear here; `getView` marks complete 2
			// with the sent icon where the row layout has one.
			sjaList = Entity.query(SJA.class).where(Query.geq("complete", 1)).execute200OrderByIdDesc();
			for (SJA sja : sjaList) {
				if (sja.isQRA())
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				else
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
			}
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * Uploads `offLineReports` in list order and saves upload 1 after each success. Because of
	 * that, reports sent before a failure stay marked and are not sent again. The first exception
	 * stops the loop, the rest stay at upload 0, and `what` becomes 0 instead of 1.
	 */
	private class LoadThread implements Runnable {

		@Override
		public void run() {
			Message message = new Message();

			try {
				for (int i = 0; i < offLineReports.size(); i++) {
					SJA sja = offLineReports.get(i);
					uploadReport(sja);
					sja.setUpload(1);
					sja.save();
				}
				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}

	}

	/**
	 * The handler is created as a field when the fragment is constructed, so `handleMessage` runs
	 * on that thread and may update views.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
			}
			// The progress dialog is dismissed whatever the outcome, and the list shows the new state.
			mProgressDialog.dismiss();
			setList();
		}
	};

	/**
	 * Adjusts each row to the current segment and edit mode, and wires the remove and open actions
	 * for that row's position.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter(Context mContext, int layout, Cursor cursor, String[] from, int[] to, int flags) {
			super(mContext, layout, cursor, from, to, flags);
			this.mContext = mContext;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View removeButton = view.findViewById(R.id.click_remove);
			View chevron = view.findViewById(R.id.chevron);
			TextView title = (TextView) view.findViewById(R.id.title);
			View subTitle = view.findViewById(R.id.subtitle);
			ImageView sentView = (ImageView) view.findViewById(R.id.sent);

			// Row 0 is the new SJA entry and row 1 the new QRA entry, matching `open(position ==
			// 0)` below.
			if (index == 0) {
				subTitle.setVisibility(View.GONE);
				title.setTextSize(20);
				title.setPadding(16, 16, 16, 16);
				if (position == 0)
					title.setText(R.string.CreateNewSJA);
				else
					title.setText(R.string.CreateNewQRA);
			} else {
				if (isEdit) {
					removeButton.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
					view.setClickable(false);
				} else {
					removeButton.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
					view.setClickable(true);
				}
			}
			// Sync icon for completed reports: upload 1 shows synced, 0 shows pending, and any
			// other value shows the unsent icon.
			if (index == 2 && AppConfiguration.SYNC && sjaList != null) {
				ImageView sync = (ImageView) view.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				SJA sja = sjaList.get(position);
				if (sja.getUpload() == 1)
					sync.setImageResource(R.drawable.sync);
				else if (sja.getUpload() == 0)
					sync.setImageResource(R.drawable.un_sync);
				else
					sync.setImageResource(R.drawable.report_unsent);
			} else {
				if (sentView != null) {
					if (sjaList != null) {
						if (sjaList.get(position).getComplete() == 2)
							sentView.setVisibility(View.VISIBLE);
						else
							sentView.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Asks for confirmation; the delete action is on the negative button and cancel on the
			// positive one.
			removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// `isEdit` is checked again because edit mode may have been switched
							// off while the dialog was open.
							if (isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								SJA sja = sjaList.get(position);
								// Deletes the report's `Risk` rows found through the report id
								// before deleting the report itself.
								List<Risk> rsks = Entity.query(Risk.class).executeOrderBySort(sja.getId());
								for (Risk rsk : rsks) {
									rsk.delete();
								}
								String directory = AppConfiguration.FILE_PATH;
								if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
									String filePath = directory + sja.getSignature1();
									File file = new File(filePath);
									try {
										// `File.delete` returns false instead of throwing when the
										// file is absent; the catch only logs other exceptions.
										file.delete();
									} catch (Exception e) {
										Log.d("delete signature", e.getMessage());
									}
								}
								if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
									String filePath = directory + sja.getSignature2();
									File file = new File(filePath);
									try {
										file.delete();
									} catch (Exception e) {
										Log.d("delete signature", e.getMessage());
									}
								}
								sja.delete();
								// Removing the entity from `sjaList` keeps positions in step with
								// the adapter after `adapter.remove`.
								sjaList.remove(position);
							}
						}
					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit mode, rows in segments 1 and 2 do nothing on tap, while the create
					// rows in segment 0 still work.
					if (isEdit) {
						if (index != 0)
							return;
					}

					if (index == 0) {
						// Starting a new report leaves edit mode and resets the button label.
						editButton.setText(R.string.Edit);
						isEdit = false;
						// `open` runs only from the login success callback.
						checkLogin(new LoginListener() {
							@Override
							public void onLoginSucceeded() {
								open(position == 0);
							}
						});
					} else {
						SJA sja = sjaList.get(position);
						// The stored report is passed as the "sja" extra to the QRA or SJA screen,
						// chosen by `isQRA()`.
						Intent intent = new Intent(getActivity(), sja.isQRA() ? QRAActivity.class : SJAActivity.class);
						intent.putExtra("sja", sja);
						startActivity(intent);
					}
				}
			});

			return view;
		}

	}

	/**
	 * Shows the settings dialog instead of a new report screen while `sph` reports that setup is
	 * not done.
	 */
	private void open(boolean isSja) {
		if (!sph.alreadySetup()) {
			showSettingsDialog();
		} else {
			Intent intent = new Intent(getActivity(), isSja ? SJAActivity.class : QRAActivity.class);
			getActivity().startActivity(intent);
		}
	}

}
