/*
 * Lists report templates and stored reports in three segment tabs, opens them in IAActivity, and
 * pushes waiting reports to a server. The field index picks the tab: setList rebuilds the adapter,
 * cursor and aiList for it, and MAdapter.getView reads index, isEdit, aiList and titleList by row
 * position. Each time the fragment becomes visible, onHiddenChanged reloads the list and, when
 * online with sync enabled, starts LoadThread. LoadThread uploads every record with upload 0
 * through uploadReport and posts its result to mHandler, which dismisses the progress dialog and
 * reloads the list on the main thread.
 */
package com.melnebex.hseq.ia;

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
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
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

/**
 * Tab 0 lists templates from iaEditorList, tab 1 lists records with upload -1, and tab 2 lists
 * records with upload 0 (waiting) or 1 (sent).
 */
public class IAMainFragment extends BaseHSEQFragment {
	/**
	 * Selected tab, 0 to 2, shared by the click handlers, setList and getView; it starts at 0, so
	 * the first display shows templates.
	 */
	private int index = 0;
	
	private Button button1;
	private Button button2;
	private Button button3;
	private Button editButton;
	/**
	 * Toggled by editButton; in tabs 1 and 2 it shows the remove icon and blocks row clicks, and a
	 * delete confirmation acts only while it is still true.
	 */
	private boolean isEdit=false;
	private ASImageButton buttonMenu;
	private ReportDragSortCursorAdapter adapter;
	
	/**
	 * Filled in onCreateView together with titleList and in the same order, so titleList.get(i) is
	 * the label of iaEditorList.get(i).
	 */
	private List<IAEditor> iaEditorList=new ArrayList<IAEditor>();
	private List<String> titleList=new ArrayList<String>();
	
	/**
	 * Records behind the rows of tab 1 or 2, in cursor order; getView and its listeners index it
	 * by row position, and setList replaces it.
	 */
	private List<IA> aiList;
	
	private DragSortListView dslv;
	
	// to check unsent ia
	private List<IA> offLineReports;
	/**
	 * Non-null and showing while an upload runs; onHiddenChanged checks this so a second
	 * LoadThread is not started, and mHandler dismisses it.
	 */
	protected AlertDialog mProgressDialog;
	private String[] settingIds;
	private String[] emails;
	private String[] emailNames;
	private String emailJson;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ai_main_fragment, container, false);
		buttonMenu = (ASImageButton) view.findViewById(R.id.menu);	
		// Templates are parsed from the stored preference value kept under the key "HSEQIAEditor".
		iaEditorList=HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor"));
		
		// Labels are resolved once for the current language; in tab 0 getView writes them over the
		// row text.
		for(int i=0;i<iaEditorList.size();i++){
			IAEditor iaEditor=iaEditorList.get(i);
			titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
		}		
		button1=(Button) view.findViewById(R.id.buttonIndex1);
		button2=(Button) view.findViewById(R.id.buttonIndex2);
		button3=(Button) view.findViewById(R.id.buttonIndex3);
		editButton=(Button)view.findViewById(R.id.buttonEdit);
		// setList finds the list again through getActivity().findViewById rather than through this
		// field.
		dslv=(DragSortListView) view.findViewById(android.R.id.list);		
		return view;
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);									
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((MasterActivity)getActivity()).toggle();				
			}
		});
				
		// Each segment handler ignores a click on the tab already shown, so the list is not
		// rebuilt for nothing; the edit button is hidden in tab 0 because templates have no remove
		// action.
		button1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {	
				if(index!=0){
					button1.setBackgroundResource(R.drawable.segment_selected);					
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_normal);					
					index=0;
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if(index!=1){
					button1.setBackgroundResource(R.drawable.segment_normal);					
					button2.setBackgroundResource(R.drawable.segment_selected);
					button3.setBackgroundResource(R.drawable.segment_normal);							
					index=1;
					editButton.setVisibility(View.VISIBLE);
					setList();	
				}
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if(index!=2){
					button1.setBackgroundResource(R.drawable.segment_normal);					
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_selected);
					index=2;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		// The label names the next action: Done while editing, Edit otherwise.
		editButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if(isEdit){
					editButton.setText(R.string.Edit);
				}else{
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit=!isEdit;
			}
		});
		
		// Runs the same path as later reappearances: language, list and any pending upload.
		onHiddenChanged(false);
		
	}
	
	/**
	 * When the fragment becomes visible: reapplies the language, calls onCreate(null), rebuilds
	 * the list, and starts an upload only if connected, SYNC and SEND_TO_DB are on, no progress
	 * dialog is showing, and waiting records exist.
	 */
	@Override
	public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);
		if(isHidden==false){
			super.setLanguage();
			onCreate(null);
			setList();
			
			// use background thread to upload offline data
			if (CommonUtil.isConnecting(getActivity())){
				if (AppConfiguration.SYNC) {
					// not while an earlier upload is still running
					if (AppConfiguration.SEND_TO_DB && (mProgressDialog==null || !mProgressDialog.isShowing())) {
						// check whether has offLine saved data
						offLineReports=Entity.query(IA.class)
								.where(Query.eql("upload", 0))
								.execute200OrderByIdDesc();
						
						// The dialog is shown before the thread starts, so a repeated
						// onHiddenChanged during the upload sees it showing and skips.
						if (offLineReports!=null && offLineReports.size()>0) {
							mProgressDialog=CommonUtil.loadProgressDialog(getActivity(),getActivity().getResources().getString(R.string.sentingToDatabase));
							mProgressDialog.show();
							new Thread(new LoadThread()).start();
						}
					}
				}
			}
		}		
	}
	
	// sent data to database
	private class LoadThread implements Runnable {
        /**
         * Uploads the waiting records in order; each is marked upload 1 and saved only after its
         * own upload returns. The first exception ends the loop, so earlier records stay sent
         * while the failed one and later ones stay at 0 and are tried again next time. what is 1
         * for success and 0 for failure.
         */
        @Override
        public void run() {
            Message msg=new Message();
            try {
                for (int i = 0; i < offLineReports.size(); i++) {
                	IA ia = offLineReports.get(i);			            	
	            	uploadReport(ia);
	            	ia.setUpload(1);
	            	ia.save();
                }            	
	            msg.what=1;
            } catch (Exception e) {
                msg.what=0;
            }
            mHandler.sendMessage(msg);
        }
	}
	
    /**
     * Created with the fragment on the main thread, so results from LoadThread reach the toast,
     * dialog and list on that thread; reloading the list updates the tab 2 sync icons.
     */
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
			} else if(msg.what==0) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
			}
			mProgressDialog.dismiss();
			setList();
	    }
	};
	
	/**
	 * Posts the report and its checkpoints as JSON, reads the server id from the reply, then
	 * uploads the signature files and checkpoint photos under that id. Any exception is logged and
	 * rethrown to LoadThread.
	 */
	private void uploadReport(IA ia) throws Exception {
		try {
			List<Checkpoint> checkList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
			HttpsURLConnectionHelper connect = new HttpsURLConnectionHelper();
			String submit = connect.getPostData("https://www.sample-host.example/sja/api/index.php?do=add_ia", HSEQReportsUtils.getIAJson(ia, checkList,getActivity()));
			Log.d("submit",submit);
			int dbId = -1;
			// A response containing "id" is read as ending in a number followed by one closing
			// character, e.g. {"id":42} gives "42" and dbId 42. Without "id" the IA was not
			// stored, and the upload fails before any file is sent.
			if (submit!=null && submit.contains("id")) {
				int indexId = submit.lastIndexOf(":");
				String dbIdString = submit.substring(indexId + 1, submit.length()-1);
				// A tail that is not a number makes parseInt throw, which fails this report like a
				// missing id.
				dbId = Integer.parseInt(dbIdString);
			} else {
				throw new IOException("No IA id in the reply: " + submit);
			}
			// Both the signature and the checkpoint image uploads sit inside this check, which
			// also holds for a report without signatures whose checkpoints may have photos.
			if ((ia.getSignature1()!=null && ia.getSignature1().length()>0) || (ia.getSignature2()!=null && ia.getSignature2().length()>0) || checkList.size()>0) {
				List<String[]> params = new ArrayList<String[]>();
				
				// One parameter list serves both signatures with report "ia" and sub_report
				// "sign"; the file name tells them apart, e.g. dbId 42 gives ia_42_sign1.jpg and
				// ia_42_sign2.jpg.
				params.add(new String[] {"uid", AppConfiguration.UID});
				params.add(new String[] {"id",""+dbId});
				params.add(new String[] {"report", "ia"});
				params.add(new String[] {"sub_report", "sign"});
				
				
				// Signature paths are FILE_PATH plus the stored name as is, while checkpoint paths
				// below also append ".jpg".
				String filePath = AppConfiguration.FILE_PATH;
				String signatureName = "";
				String signaturePath = "";
				byte[] frame = null;
				FileInputStream fileInputStream = null;
				String result = "";
				if (ia.getSignature1()!=null && ia.getSignature1().length()>0) {
					signatureName = "ia_"+dbId+"_sign1.jpg";
					signaturePath = filePath + ia.getSignature1();
					fileInputStream = new FileInputStream(new File(signaturePath));
					frame = CommonUtil.inputStream2Byte(fileInputStream);
					result = new HttpsURLConnectionHelper().uploadFile(frame, signatureName, params, "filename");
					Log.d("submit",result);
				}
				if (ia.getSignature2()!=null && ia.getSignature2().length()>0) {
					signatureName = "ia_"+dbId+"_sign2.jpg";
					signaturePath = filePath + ia.getSignature2();
					fileInputStream = new FileInputStream(new File(signaturePath));
					frame = CommonUtil.inputStream2Byte(fileInputStream);
					result = new HttpsURLConnectionHelper().uploadFile(frame, signatureName, params, "filename");
					Log.d("submit",result);
				}
				
				
				// Checkpoint photos get a fresh parameter list with report "iafcm"; checkpoint
				// dbId 7 of server id 42 is sent as ia_42_checkpointf_7.jpg.
				params = new ArrayList<String[]>();
				
				params.add(new String[] {"uid",AppConfiguration.UID});
				params.add(new String[] {"id",""+dbId});
				params.add(new String[] {"report", "iafcm"});
				params.add(new String[] {"sub_report", "checkpoint"});
				
				for (int i=0; i<checkList.size(); i++) {
					Checkpoint c = checkList.get(i);
					// Checkpoints without an image path send nothing.
					if (c.getImagePath()!=null && c.getImagePath().length()>0) {
						signatureName = "ia_"+dbId+"_checkpointf_"+c.getDbId()+".jpg";
						signaturePath = filePath + c.getImagePath() + ".jpg";
						fileInputStream = new FileInputStream(new File(signaturePath));
						frame = CommonUtil.inputStream2Byte(fileInputStream);
						result = new HttpsURLConnectionHelper().uploadFile(frame, signatureName, params, "filename");
						Log.d("submit",result);
					}
				}
			}
			
		} catch(Exception e) {
			Log.d("upload IA offline reports",e.getMessage());
			// LoadThread then keeps this IA waiting (upload 0) and reports the failure.
			throw e;
		}
	}
	
	/**
	 * Sets the segment backgrounds and edit button from index as well, since it is also reached
	 * from onHiddenChanged without a click. Each call builds a new MAdapter and MatrixCursor for
	 * the tab and, for tabs 1 and 2, a new aiList.
	 */
	private void setList(){
		if(index==0){
			button1.setBackgroundResource(R.drawable.segment_selected);					
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_normal);			
			editButton.setVisibility(View.INVISIBLE);
		}else if(index==1){
			button1.setBackgroundResource(R.drawable.segment_normal);					
			button2.setBackgroundResource(R.drawable.segment_selected);
			button3.setBackgroundResource(R.drawable.segment_normal);			
			editButton.setVisibility(View.VISIBLE);
		}else if(index==2){
			button1.setBackgroundResource(R.drawable.segment_normal);					
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_selected);	
			editButton.setVisibility(View.VISIBLE);
		}
		
		String [] from=null;
		int[] to=null;
		if(index==0){
			
			from= new String[] {"name"};
			to = new int[] { R.id.text};
			adapter = new MAdapter(getActivity(),R.layout.list_item_click, null, from, to, 0);
			DragSortListView dview=(DragSortListView) getActivity().findViewById(android.R.id.list);
			dview.setAdapter(adapter);
			// Cursor adapters need an _id column; rows are numbered from 1, e.g. the third
			// template gets _id 3.
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","name"});
			for(int i=0;i<iaEditorList.size();i++){
				IAEditor iaEditor=iaEditorList.get(i);
				cursor.newRow()
				.add(i+1)
				.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
			}
			adapter.changeCursor(cursor);
			
		}else if(index==1){
			from= new String[] { "date","projectName", "location","mainTask"};
			to = new int[] {R.id.title,R.id.subtitle};			
			adapter = new MAdapter(getActivity(),R.layout.list_item_click, null, from, to, 0);
			DragSortListView dview=(DragSortListView) getActivity().findViewById(android.R.id.list);
			dview.setAdapter(adapter);
			// Values are added by column position: projectName holds the title, mainTask the
			// conclusion, and name the date again.
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","date","projectName","location","mainTask","name"});
			// Tab 1 shows only records with upload -1, which LoadThread never sends.
			aiList=Entity.query(IA.class).where(Query.eql("upload", -1))
					.execute200OrderByIdDesc();
			for(int i=0;i<aiList.size();i++){
				IA ia=aiList.get(i);
				cursor.newRow()
				.add(ia.getId())
				.add(ia.getDate())
				.add(ia.getTitle())
				.add(ia.getLocation())
				.add(ia.getConclusion())
				.add(ia.getDate());
			}
			adapter.changeCursor(cursor);
			
		}else if(index==2){
			from= new String[] { "date","projectName", "location","mainTask"};
			to = new int[] {R.id.title,R.id.subtitle};			
			adapter = new MAdapter(getActivity(),R.layout.list_item_click_ia_sja, null, from, to, 0);
			DragSortListView dview=(DragSortListView) getActivity().findViewById(android.R.id.list);
			dview.setAdapter(adapter);
			MatrixCursor cursor=new MatrixCursor(new String[]{"_id","date","projectName","location","mainTask","name"});
			// Tab 2 shows waiting and sent records together; getView tells them apart by icon.
			aiList=Entity.query(IA.class)
					.where(Query.or(
							   Query.eql("upload", 0),
							   Query.eql("upload", 1)))
							   .execute200OrderByIdDesc();
			
			for(int i=0;i<aiList.size();i++){
				IA ia=aiList.get(i);
				cursor.newRow()
				.add(ia.getId())
				.add(ia.getDate())
				.add(ia.getTitle())
				.add(ia.getLocation())
				.add(ia.getConclusion())
				.add(ia.getDate());
			}
			adapter.changeCursor(cursor);
		}
	}
	
	/**
	 * Adjusts each row for the current tab and edit mode and attaches remove and open actions
	 * bound to the row position.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter{

		public MAdapter(Context mctx, int layout, Cursor c,String[] from, int[] to, int flags) {
			super(mctx, layout, c, from, to, flags);
			mContext=mctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View remotImage=view.findViewById(R.id.click_remove);
			View chevron=view.findViewById(R.id.chevron);
			TextView text=(TextView)view.findViewById(R.id.title);
			View textSub=view.findViewById(R.id.subtitle);
			ImageView sent = (ImageView)view.findViewById(R.id.sent);
			// Template rows use only the title line, filled from titleList by position.
			if(index==0){
				textSub.setVisibility(View.GONE);
				text.setTextSize(16);
				text.setMaxLines(2);
				text.setPadding(16, 3, 16, 3);
				text.setText(titleList.get(position));
			}else if(isEdit){
				remotImage.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				view.setClickable(false);
			}else{
				remotImage.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				view.setClickable(true);
			}
			
			// In tab 2 with sync on, the icon follows the record's upload state: 1 shows sync, 0
			// shows un_sync, and any other value report_unsent.
			if(index == 2 && AppConfiguration.SYNC && aiList!=null){
				IA myia = aiList.get(position);
				ImageView sync = (ImageView)view.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				if(myia.getUpload() == 1){
					sync.setImageResource(R.drawable.sync);
				}
				else if(myia.getUpload() == 0){
					sync.setImageResource(R.drawable.un_sync);	
				}
				else{
					sync.setImageResource(R.drawable.report_unsent);
				}					
			}else if(index != 0 && sent!=null && aiList!=null){
				IA myia = aiList.get(position);
				if(myia.getComplete() == 2)
					sent.setVisibility(View.VISIBLE);
					else sent.setVisibility(View.INVISIBLE);
				
			}
				
			
			// Delete is the negative button and Cancel the positive one. A confirmed delete
			// removes the row, every checkpoint with its image, both signature files and the
			// record itself, then drops the aiList entry so positions stay aligned with rows.
			remotImage.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View arg0) {
							new AlertDialog.Builder(getActivity())
							  .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										if(isEdit){
											adapter.remove(position);
											adapter.notifyDataSetChanged();
											
											// The record is read by the captured position before
											// aiList.remove at the end drops it.
											IA ia=aiList.get(position);
											List<Checkpoint> checkPointList=Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
											for(int j=0;j<checkPointList.size();j++){
												Checkpoint checkPoint=checkPointList.get(j);
												checkPoint.delete();
												
												String checkPath=AppConfiguration.FILE_PATH;
												if(checkPoint.getImagePath()!=null&&checkPoint.getImagePath().length()>0){
													checkPath+=""+checkPoint.getImagePath()+".jpg";
													File f=new File(checkPath);
													try {
														f.delete();
													} catch (Exception e) {
														Log.d("delete image",e.getMessage());
													}
													
												}
												
											}
											
											String signPath=AppConfiguration.FILE_PATH;
											
											if(ia.getSignature1()!=null&&ia.getSignature1().length()>0){
												signPath+=ia.getSignature1();
												File f=new File(signPath);
												
												try {
													f.delete();
												} catch (Exception e) {
													Log.d("delete signature",e.getMessage());
												}
												
											}
											if(ia.getSignature2()!=null&&ia.getSignature2().length()>0){
												signPath=AppConfiguration.FILE_PATH+ia.getSignature2();
												File f=new File(signPath);
												
												try {
													f.delete();
												} catch (Exception e) {
													Log.d("delete signature",e.getMessage());
												}
											}
											
											
											ia.delete();
											aiList.remove(position);
										}
									}
								})
								.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								})
								.show();
							
							
						}

					});
			
			
				// Row clicks do nothing in edit mode outside tab 0. After the login check, tab 0
				// starts a new report from the template, or shows the settings dialog first if
				// setup is incomplete; tabs 1 and 2 open the record with the template whose id
				// equals its dbId, and show an alert instead when no template matches.
				view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(isEdit&&index!=0){
						return;
					}
					checkLogin(new LoginListener(){
						@Override
						public void onLoginSucceeded() {
							if(index==0){								
								if (!sph.alreadySetup()) {
									showSettingsDialog();
								} else {
									Intent intent = new Intent(getActivity(), IAActivity.class);
									intent.putExtra("iaEditor", iaEditorList.get(position));
									getActivity().startActivity(intent);			
								}
								
							}else{
								IA ia = aiList.get(position);
								Intent intent = new Intent(getActivity(), IAActivity.class);
								intent.putExtra("ia", ia);
								for(int i=0;i<iaEditorList.size();i++){
									IAEditor iaEditor=iaEditorList.get(i);
									if(iaEditor.getId().equals(ia.getDbId())){
										intent.putExtra("iaEditor", iaEditor);
										getActivity().startActivity(intent);			
										return;
								   }
								}
								new android.app.AlertDialog.Builder(getActivity()).setTitle("The IAEditor already be deleted/deactived at sample-host.example").setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface arg0, int arg1) {							
								}
								}).create().show();
							}
							
							
						}
			
					
				
					});
					
				}
				
			});
			return view;
		}
	}
	
	/**
	 * Starts IAActivity with only a numeric index extra, after the same setup check as a template
	 * click.
	 */
	private void open(int i){
		if (!sph.alreadySetup()) {
			showSettingsDialog();
		} else {
				Intent intent = new Intent(getActivity(), IAActivity.class);
				intent.putExtra("index", i);
				getActivity().startActivity(intent);
		}
	}

}
