/*
 * Shows the quick-report start screen with eight form entries, an archive button and a menu
 * button, and keeps the server's report definitions and pending offline reports in step in the
 * background. Each time the fragment becomes visible, it refetches the type definitions into
 * shared preferences. When the device is online and sync and database sending are enabled, it also
 * uploads the stored reports whose upload flag is 2. The work runs on plain threads that post a
 * Message to a Handler, and that Handler only dismisses the shared progress dialog. Views are
 * bound in onCreateView before onActivityCreated attaches listeners and triggers the first
 * refresh, and a tapped entry passes its form number to QuickReportActivity once the login and
 * setup checks succeed.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends BaseHSEQFragment {

    private ImageButton archiveButton;
    private ImageButton menuButton;
    /**
     * Dismisses the progress dialog after the offline upload thread finishes; msg.what is 1 on
     * success and 0 on failure, and both end in the same dismissal.
     */
    Handler mHandler;
    /**
     * One dialog is shared by the first-run load and the offline upload; onHiddenChanged checks
     * whether it is showing before starting another upload.
     */
    private AlertDialog mProgressDialog;
    /**
     * Filled on the main thread in onHiddenChanged just before the upload thread starts, then read
     * by that thread.
     */
    private List<Report> offLineReports;
    /**
     * Request code that lets onActivityResult recognise the return from the email chooser.
     */
    private final int REQ_CODE_EMAIL = 20;
    /**
     * Dismisses the progress dialog once LoadThread ends, whether the fetch succeeded or not.
     */
    private Handler mHandlerEditor;
    /**
     * Most recent type-definition JSON from the server; the same text is stored under the
     * "HSEQEditor" preference that postString reads.
     */
    private String hseqEditorJson;
    private String hseqIAEditorJson;
    private String hseqCheckEditorJson;
    /**
     * Form number (1 to 8) of the last tapped entry; set in the click handler and read later by
     * open, after the login callback.
     */
    private int index;

    /**
     * The eight tappable form entries; entry n opens form n.
     */
    private LinearLayout ll_from1;
    private LinearLayout ll_from2;
    private LinearLayout ll_from3;
    private LinearLayout ll_from4;
    private LinearLayout ll_from5;
    private LinearLayout ll_from6;
    private LinearLayout ll_from7;
    private LinearLayout ll_from8;

    public QuickReportsFragment() {
        // new Handler() with no argument binds to the looper of the constructing thread, so
        // messages posted from worker threads are handled there; the dialog calls depend on that
        // being the main thread.
        mHandlerEditor = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

            }
        };
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        break;
                }
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Shows a blocking dialog, then runs LoadThread, which always messages mHandlerEditor, so the
     * dialog closes on success and failure alike.
     */
    private void loadProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), "Loading...");
        mProgressDialog.show();
        Thread thread = new Thread(new LoadThread());
        thread.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Both definition refreshes run on every show, independent of the connectivity check
            // below, and ignore their own failures.
            Thread thread1 = new Thread(new LoadIAEditorTypeThread());
            thread1.start();
            Thread thread2 = new Thread(new LoadHSEQEditorTypeThread());
            thread2.start();

            boolean isConnect = CommonUtil.isConnecting(getActivity());
            // Offline reports are sent only when the device is connected, both SYNC and
            // SEND_TO_DB are on, and no dialog of this module (such as a running upload) shows.
            if (isConnect && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                // Reports with upload 2 are the ones still waiting; uploadReport sets each sent
                // one to 1 so it leaves this query.
                offLineReports = Entity.query(Report.class).where(Query.eql("upload", 2)).execute200OrderByIdDesc();
                if (offLineReports != null && offLineReports.size() > 0) {
                    mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
                    mProgressDialog.show();
                    Thread thread = new Thread(new UploadOfflineReportsThread());
                    thread.start();
                }
            }
        }
    }

    /**
     * Uploads the reports in list order. The first exception stops the loop: reports already sent
     * stay at upload 1, while the failed one and those after it keep 2 and are tried again on a
     * later show. Either way a message reaches mHandler, which closes the dialog.
     */
    private class UploadOfflineReportsThread implements Runnable {
        public void run() {

            Message msg = new Message();
            try {
                for (int i = 0; i < offLineReports.size(); i++) {
                    uploadReport(offLineReports.get(i));
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the report fields and reads the new server id from the reply, then sends up to three
     * images named "<id>_<n>.jpg". For example, id 57 gives "57_1.jpg" to "57_3.jpg". Only after
     * that does it mark the report uploaded.
     */
    private void uploadReport(Report currentReport) throws Exception {
        Gson gson = new Gson();
        HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
        try {
            String postData = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString(currentReport));
            ReturnModel result = gson.fromJson(postData, ReturnModel.class);
            // parseInt throws if the reply carries no numeric id; that ends this report before any
            // image is sent and leaves it at upload 2.
            int reportId = Integer.parseInt(result.getId());
            byte[] data = null;
            String filename = null;
            // The image block is entered when any image path is set: picture 1 may have been
            // deleted while 2 and 3 stay.
            if ((currentReport.getImagePath1() != null && currentReport.getImagePath1().length() > 0)
                    || (currentReport.getImagePath2() != null && currentReport.getImagePath2().length() > 0)
                    || (currentReport.getImagePath3() != null && currentReport.getImagePath3().length() > 0)) {
                String folder = AppConfiguration.FILE_PATH;
                List<String[]> attachments = new ArrayList<String[]>();
                // The same four form fields go with each image, tying it to the new report id as a
                // quick-report enclosure.
                attachments.add(new String[]{"uid", AppConfiguration.UID});
                attachments.add(new String[]{"id", "" + reportId});
                attachments.add(new String[]{"report", "quick"});
                attachments.add(new String[]{"sub_report", "enclosure"});
                // An exception while reading or sending an image ends the remaining image uploads.
                // It reaches the caller, and the report keeps upload 2.
                try {
                    if (currentReport.getImagePath1() != null && currentReport.getImagePath1().length() > 0) {
                        // The stored path is a name without extension under FILE_PATH; for a
                        // stored "img1" the file read is FILE_PATH + "img1.jpg".
                        String imagePath = folder + currentReport.getImagePath1() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(imagePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        // The server-side name comes from the report id and slot number, not from
                        // the local file name.
                        filename = reportId + "_1.jpg";
                        String uploadResult = httpsURLConnectionHelper.uploadFile(data, filename, attachments, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                    if (currentReport.getImagePath2() != null && currentReport.getImagePath2().length() > 0) {
                        String imagePath = folder + currentReport.getImagePath2() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(imagePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        filename = reportId + "_2.jpg";
                        String uploadResult = httpsURLConnectionHelper.uploadFile(data, filename, attachments, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                    if (currentReport.getImagePath3() != null && currentReport.getImagePath3().length() > 0) {
                        String imagePath = folder + currentReport.getImagePath3() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(imagePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        filename = reportId + "_3.jpg";
                        String uploadResult = httpsURLConnectionHelper.uploadFile(data, filename, attachments, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            // Setting upload to 1 takes the report out of the upload == 2 query. This happens
            // after its images are sent.
            currentReport.setUpload(1);
            // If an image fails after the report post succeeded, the report stays at 2 and its
            // fields are posted again on the next attempt.
            currentReport.save();
        } catch (Exception e) {
            // Every failure reaches the caller wrapped in a plain Exception whose cause is the
            // original.
            throw new Exception(e);
        }
    }

    /**
     * Builds a form body from the pairs in insertion order, joined by "&" with no leading
     * separator. For example: "uid=U&hr_hash=K&os=Android&...". Values are URL-encoded (UTF-8).
     */
    private String postString(Report currentReport) throws Exception {
        StringBuffer sb = new StringBuffer();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        // Header fields come first: the user id, the key from HttpsURLConnectionHelper.getKey, the
        // platform, and the type id taken from getAttr2, with status fixed to "Open".
        nameValuePairs.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
        nameValuePairs.add(new BasicNameValuePair("os", "Android"));
        nameValuePairs.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        nameValuePairs.add(new BasicNameValuePair("HrReport[type_id]", currentReport.getAttr2() + ""));
        nameValuePairs.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The reporter's name is SETTING1 and SETTING2 joined by one space, sent under the field
        // name held in REPORTBY_ID.
        nameValuePairs.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));

        // The receiver address, mail setting id and the user's own address are sent only when
        // automatic mail is enabled.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            nameValuePairs.add(new BasicNameValuePair("HrReport[receiver_mail]", currentReport.getReceiverMailAddress()));
            nameValuePairs.add(new BasicNameValuePair("HrReport[setting_id]", currentReport.getReceiverMailSettingId()));
            nameValuePairs.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }
        List<ReportItem> itemList = new ArrayList<ReportItem>();
        Gson gson = new Gson();
        // The report's items are stored as a JSON array. A non-array value leaves itemList empty,
        // so only header fields are sent, and malformed JSON makes parse throw out of this method.
        JsonElement el = new JsonParser().parse(currentReport.getJson());
        if (el.isJsonArray()) {
            JsonArray ja = el.getAsJsonArray();
            for (int i = 0; i < ja.size(); i++) {
                ReportItem item = gson.fromJson(ja.get(i), ReportItem.class);
                itemList.add(item);
            }
        }
        // Spinner options come from the "HSEQEditor" definitions saved by the load threads, looked
        // up for this report and its index of report.
        Map<String, HSEQField> fieldMap = HSEQEditorUtils.getHSEQFieldMap(currentReport, sph.getValue("HSEQEditor"), currentReport.getIndexOfReport());
        for (int i = 0; i < itemList.size(); i++) {
            ReportItem reportItem = itemList.get(i);
            // Text, large-text, position and checkbox items send their stored value, and spinners
            // send the chosen option's id. Other field types add nothing.
            if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.textfield || reportItem.getFieldType() == ReportItem.FieldTypeEnum.largetext
                    || reportItem.getFieldType() == ReportItem.FieldTypeEnum.gps || reportItem.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                nameValuePairs.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", reportItem.getValue()));
            } else if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                // A spinner whose field is missing from the map, or whose index is out of range,
                // adds no pair.
                HSEQField field = fieldMap.get(reportItem.getDbId());
                int index = reportItem.getIndex();
                if (field != null) {
                    ArrayList<HSEQOption> options = field.getOptions();
                    // Spinner index is 1-based; 0 means nothing selected
                    if (options != null && index > 0 && options.size() + 1 > index) {
                        HSEQOption option = options.get(index - 1);
                        nameValuePairs.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", option.getId()));
                    }
                }
            }
        }
        for (int i = 0; i < nameValuePairs.size(); i++) {
            NameValuePair parameter = nameValuePairs.get(i);
            if (i != 0) {
                sb.append("&");
            }
            sb.append(parameter.getName());
            sb.append("=");
            // Only values are encoded, so names such as "HrReport[type_id]" go in raw;
            // String.valueOf turns a null value into the text "null".
            sb.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // An empty "HSEQIAEditor" preference means the definitions were never fetched, so a
        // blocking load starts before the layout is built.
        if (sph.getValue("HSEQIAEditor").length() == 0) {
            loadProgress();
        }
        View view = inflater.inflate(R.layout.quick_reports_fragment, container, false);
        ll_from1 = (LinearLayout) view.findViewById(R.id.ll_from1);
        ll_from2 = (LinearLayout) view.findViewById(R.id.ll_from2);
        ll_from3 = (LinearLayout) view.findViewById(R.id.ll_from3);
        ll_from4 = (LinearLayout) view.findViewById(R.id.ll_from4);

        ll_from5 = (LinearLayout) view.findViewById(R.id.ll_from5);
        ll_from6 = (LinearLayout) view.findViewById(R.id.ll_from6);
        ll_from7 = (LinearLayout) view.findViewById(R.id.ll_from7);
        ll_from8 = (LinearLayout) view.findViewById(R.id.ll_from8);

        archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);
        menuButton = (ImageButton) view.findViewById(R.id.buttonMenu);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The second argument becomes the form number passed to QuickReportActivity.
        onButtonClickListener(ll_from1, 1);
        onButtonClickListener(ll_from2, 2);
        onButtonClickListener(ll_from3, 3);
        onButtonClickListener(ll_from4, 4);
        onButtonClickListener(ll_from5, 5);
        onButtonClickListener(ll_from6, 6);
        onButtonClickListener(ll_from7, 7);
        onButtonClickListener(ll_from8, 8);

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
                getActivity().startActivity(intent);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a MasterActivity, because toggle is called on it
                // through this cast.
                MasterActivity activity = (MasterActivity) getActivity();
                activity.toggle();
            }
        });
        // onHiddenChanged does not run for the first display, so it is invoked here to start the
        // initial refresh and offline upload.
        onHiddenChanged(false);
    }

    private void onButtonClickListener(LinearLayout layout, final int index) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field because open reads it only after the login check reports
                // success.
                QuickReportsFragment.this.index = index;
                checkLogin(new LoginListener() {
                    @Override
                    public void onLoginSucceeded() {
                        open();
                    }
                });
            }
        });
    }

    private void open() {
        // Without completed setup, the settings dialog is shown instead of the form.
        if (!sph.alreadySetup()) {
            showSettingsDialog();
        } else {
            Intent intent = new Intent(getActivity(), QuickReportActivity.class);
            intent.putExtra("index", index);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Builds a plain-text mail with a fixed subject and a body holding the date, the user's name
     * from SETTING1 and SETTING2, and the company from SETTING3, then opens a chooser under
     * REQ_CODE_EMAIL.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Trim gjennomført!");
        // A recipient string containing ";" is split into several addresses; otherwise it is sent
        // as a one-element array.
        if ("fitness@company.example".indexOf(";") > -1) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, "fitness@company.example".split(";"));
        } else {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"fitness@company.example"});
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Jeg har gjennomf" + '\u00f8' + "rt minstekravet for trim").append("\n").append("\n");
        sb.append(getResources().getString(R.string.Date)).append(" : ");
        String format = "dd.MM.yyyy";
        String settingLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        // Dates use day.month.year unless USA_DATEFORMAT selects month/day/year.
        if (AppConfiguration.USA_DATEFORMAT) {
            format = "MM/dd/yyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sb.append(sdf.format(new Date())).append("\n");
        sb.append("Navn : ").append(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)).append("\n");
        sb.append("Firma : ").append(sph.getValue(SharedPreferencesHelper.SETTING3)).append("\n");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivityForResult(Intent.createChooser(intent, "Email:"), REQ_CODE_EMAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_EMAIL:
                // Any return from the chooser, whatever the resultCode, shows the sent
                // confirmation for 2500 ms.
                SVProgressHUD.showInViewWithoutIndicator(getActivity(), SVProgressHUD.Style.SUCCESS, getString(R.string.reportSent), 2500);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 2500);
                break;
        }
    }

    /**
     * Fetches IA categories or IA types (chosen by IA_CATEGORY), then report types, then the
     * receiver email list when automail is enabled, and stores each in preferences. The first
     * exception skips the remaining fetches and the commit, and a message is sent to
     * mHandlerEditor either way.
     */
    private class LoadThread implements Runnable {
        public void run() {
            Message msg = new Message();
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqIAEditorJson = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + (AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaCategories&uid=" : "backend.php?r=report/api/readIaTypes&uid=") + AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);

                hseqEditorJson = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
                sph.putValue("HSEQEditor", hseqEditorJson);

                if (AppConfiguration.AUTOMAIL_ENABLED) {
                    String emailJson = httpsURLConnectionHelper.getPostData("https://www.reports-api.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                }
                sph.commit();
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
            }
            mHandlerEditor.sendMessage(msg);
        }
    }

    /**
     * Refreshes only the report-type definitions; a failed fetch is swallowed before anything is
     * stored.
     */
    private class LoadHSEQEditorTypeThread implements Runnable {
        public void run() {
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqEditorJson = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
                sph.putValue("HSEQEditor", hseqEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Works like LoadHSEQEditorTypeThread but fetches IA categories or types, chosen by
     * IA_CATEGORY, and stores them under "HSEQIAEditor".
     */
    private class LoadIAEditorTypeThread implements Runnable {
        public void run() {
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqIAEditorJson = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + (AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaCategories&uid=" : "backend.php?r=report/api/readIaTypes&uid=") + AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    private class LoadCheckThread implements Runnable {
        public void run() {
        }
    }

    /**
     * In either orientation, reapplies the saved language through LanguageUtil.setDefaultLocale
     * when one is set, so the locale from settings is used again after the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String settingLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (settingLanguage != null && settingLanguage.length() >= 1) {
                LanguageUtil.setDefaultLocale(getActivity(), settingLanguage);
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            String settingLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (settingLanguage != null && settingLanguage.length() >= 1) {
                LanguageUtil.setDefaultLocale(getActivity(), settingLanguage);
            }
        }
    }
}
