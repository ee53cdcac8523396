/*
 * Shows one configurable report form, keeps its values and up to three photos and a map location,
 * stores the report on the device, and sends it to the server, by e-mail with a generated PDF and
 * optional XML, or both. onCreate builds the item list, either from a saved report's JSON or from
 * the template for the form index. initContent then inflates one row per visible item and records
 * each item's input view in reportItemFieldMap, which saveItems, postString and clearReport walk
 * to move values between views and items. Sending runs saveItems(true), loadProgress, a worker
 * thread and mHandler, then saveReport and sentEmail. Photos live in working files named by slot
 * and form index and are flagged in per-form preferences. saveReport turns those flags into
 * archive file names on the report.
 */
package com.melnebex.hseq.reports;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.melnebex.hseq.util.ReverseGeocodingTask;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;
import no.melnebex.views.tag.FlowTagLayout;
import no.melnebex.views.tag.HSEQTagEntity;
import no.melnebex.views.tag.OnTagSelectListener;
import no.melnebex.views.tag.TagAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Screen for one report form. The HandlerLeak lint check is suppressed for the anonymous mHandler.
 * As View.OnClickListener it handles the three add-image buttons and the three thumbnails. As
 * OnMapReadyCallback it receives the map from the MapFragment that initContent creates for a gps
 * item.
 */
@SuppressLint("HandlerLeak")
public class QuickReportActivity extends BaseReportActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Container that initContent fills with one inflated row per visible report item, in list
     * order.
     */
    private LinearLayout ll_container;
    /**
     * The form's items in display order. They come either from the saved report's JSON or from the
     * DynamicReport template. saveReport serializes this list to JSON, and the e-mail body, XML
     * and PDF walk it in this order, so reordering it changes all outputs.
     */
    private List<ReportItem> reportItemList = new ArrayList<ReportItem>();
    /**
     * Each report item mapped to the view that holds its input: an EditText, RadioGroup, Spinner
     * or FlowTagLayout. Hidden items and labels have no entry. For radiobutton_largetext both the
     * outer item, mapped to its RadioGroup, and its inner comment item, mapped to its EditText,
     * are keys. As a HashMap its iteration order is not the form order.
     */
    private Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
    /**
     * Request code to EditText for large-text editors in progress. An entry is added when a large
     * text field opens LargeTextActivity, and onActivityResult uses the returned request code to
     * find the field to fill.
     */
    private Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();

    /**
     * Address field of the gps row. reverse geocoding fills it, gpsClearListener empties it, and
     * saveItems copies it into the gps item's value. If a form had several gps items, this would
     * refer to the last one inflated.
     */
    private EditText editTextAddress;

    private ImageView imageView1, imageView2, imageView3;
    private TextView tv_title;

    private Report report;
    private Button clearButton, sendButton;
    private ImageButton imageButton1, imageButton2, imageButton3, buttonGPSDetect, buttonGPSClear;
    /**
     * Map image. When it is not null, getData uploads it as "<id>_map.jpg" and generaterPDF puts
     * it first in the image table.
     */
    private Bitmap mapSnapshot;

    /**
     * Image slot, 1 to 3, that the next picked, captured or edited image belongs to. Callers set
     * it before opening a dialog or activity whose result writes an image, because pickedImage,
     * saveBitmap and the EDIT_PHOTO branch of onActivityResult read it when the result arrives.
     */
    private int imageIndex = 1;
    /**
     * Padding in PDF points used for most table cells in generaterPDF.
     */
    private static int CELL_PADDING_WIDTH = 9;

    /**
     * Request codes for startActivityForResult. They must stay below LARGE_TEXTFIELD_INDEX,
     * because onActivityResult treats any code of 1000 or more as a returning large-text editor.
     */
    private final int CAPTURE_IMAGE = 1, PICKER_EMAIL = 3,
            SUCCESS_SEND_EMAIL = 4, SELECT_IMAGE = 2, EDIT_PHOTO = 6,
            REQ_CODE_EMAIL = 20;

    /**
     * True when at least one slot holds an image. saveReport recomputes it from the per-form
     * preference flags, and getData uploads pictures only when it is true.
     */
    private boolean haveImage = false;
    /**
     * Side length in pixels of each square thumbnail: a third of the screen width minus 30. For
     * example, a 1080-pixel-wide screen gives 360 - 30 = 330.
     */
    private int imageWidth;
    /**
     * Form number. It selects the title strings, the template items, the editor settings, the
     * per-form preference keys, such as PIC_PATH1 + index, and the working image file names.
     */
    private int index;
    /**
     * Highest image slot in use, 0 to 3, as recomputed by saveReport. generaterPDF derives its
     * page count from it.
     */
    private int imageNumber = 0;
    /**
     * Base of the request codes for large text fields. The item at list position 7 uses 1007, so
     * each item gets its own code and any code from 1000 upward means a large-text result.
     */
    private static final int LARGE_TEXTFIELD_INDEX = 1000;

    /**
     * Receiver spinner. It is set only when the form has a receiver spinner item and stays null
     * otherwise, which makes parseJson return at once and saveReport and postString skip receiver
     * data.
     */
    private Spinner spinnerReceiverMail;
    /**
     * Receiver entries in spinner order. parseJson puts a blank placeholder at position 0, so a
     * spinner position indexes this list directly.
     */
    private List<Mails> mailList = new ArrayList<Mails>();
    /**
     * Editor settings by item db id: labels, options, mandatory flag, comment and type. onCreate
     * builds it from the "HSEQEditor" preference for this report and form index before initContent
     * reads it.
     */
    private Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();

    /**
     * Form title from resources. It is used as the XML Type element, the e-mail and PDF heading,
     * and the start of the PDF and XML file names.
     */
    private String reportTitle;
    /**
     * Raw receiver list JSON. It is read from the preference cache in initContent, or replaced by
     * LoadEmailsThread with the downloaded copy before message 3 asks parseJson to apply it.
     */
    private String emailJson;
    private ScrollView scrollView;
    /**
     * Vertical scroll offset saved when a large text editor opens, so the form can scroll back
     * after the editor returns.
     */
    private int scrollView_Y;

    /**
     * Obtained on the first tap of the detect button and reused afterwards.
     */
    private LocationManager locationManager;
    /**
     * Listener waiting for a GPS location reading. stopLocationUpdates removes it once a reading
     * arrives, before a new tap registers another, and in onDestroy.
     */
    private LocationListener locationListener;
    /**
     * Set in onMapReady. It stays null until the map has loaded, and gpsClearListener checks for
     * that.
     */
    private GoogleMap map;
    private MapFragment mapFragment;

    /**
     * Container in the gps row that receives the MapFragment.
     */
    private FrameLayout frameLayoutMap;

    /**
     * View in the gps row that is made visible once the map is ready.
     */
    private View overlayMap;

    /**
     * Fills a spinner with a blank first entry followed by the localized label of each editor
     * option. Position p therefore means option p - 1, and position 0 means nothing chosen. For
     * example, options A and B give "", A, B. With no field or no options the spinner gets no
     * adapter here.
     */
    private void initSpinner(HSEQField hseqField, Spinner spinner) {
        if (hseqField != null && hseqField.getOptions() != null) {
            ArrayList<HSEQOption> optionList = hseqField.getOptions();
            // One extra slot for the leading blank entry.
            String[] items = new String[optionList.size() + 1];
            items[0] = "";
            for (int i = 1; i < items.length; i++) {
                items[i] = HSEQEditorUtils.getLanguageLabelByLabels(this, optionList.get(i - 1).getLabels()).getValue();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item,
                    items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }


    /**
     * Builds the form rows. For each visible item it picks a layout by field type, seeds the input
     * from the stored value, intent extras or defaults, registers the input view in
     * reportItemFieldMap, shows the mandatory star and sets the title. It must run after
     * reportItemList, editorMap, report and sph are set. Any exception is only printed and stops
     * the building of later rows.
     */
    private void initContent() {
        try {
            ll_container = (LinearLayout) findViewById(R.id.ll_content);
            LayoutInflater inflater = LayoutInflater.from(this);

            scrollView = (ScrollView) findViewById(no.melnebex.mellorautils.R.id.scroll);

            for (int i = 0; i < reportItemList.size(); i++) {
                final ReportItem item = reportItemList.get(i);

                // Hidden items get no row and no map entry, so saveItems, postString and
                // clearReport skip them. They stay in reportItemList, so the e-mail, XML and PDF
                // still list them with their stored value.
                if (!item.isShowInForm()) {
                    continue;
                }

                // The editor's mandatory flag overrides the item only when it is exactly "1" or
                // "0". Any other value leaves the item's own setting.
                HSEQField hseqField = editorMap.get(item.getDbId());
                if (hseqField != null && "1".equals(hseqField.getIs_mandatory())) {
                    item.setMandatory(true);
                } else if (hseqField != null && "0".equals(hseqField.getIs_mandatory())) {
                    item.setMandatory(false);
                }
                // A non-empty editor comment becomes the field's hint and replaces the item's own
                // hint.
                if (hseqField != null && hseqField.getComment() != null && hseqField.getComment().length() > 0) {
                    item.setHint(hseqField.getComment());
                }
                View v;
                if (item.getFieldType() == FieldTypeEnum.label) {
                    v = inflater.inflate(R.layout.view_label, ll_container, false);
                } else if (item.getFieldType() == FieldTypeEnum.textfield) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_textfield, ll_container, false);
                    final EditText editText = (EditText) ll.findViewById(R.id.EditText);

                    // A stored value wins. Otherwise a "Date and time" field takes the "date"
                    // extra from the intent, and otherwise a date or datetime field with db id t1
                    // is stamped with the current time.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Date and time") && getIntent().hasExtra("date")) {
                        editText.setText(getIntent().getStringExtra("date"));
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.date
                            || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
                        // Only t1 gets the automatic timestamp. saveItems later copies t1 into the
                        // report date, which getFileName uses to name the PDF and XML.
                        if (item.getDbId().equals("t1")) {
                            SimpleDateFormat sdf;
                            if (item.getTextfieldType() == TextFieldTypeEnum.date) {
                                // USA_DATEFORMAT puts the month first ("MM/dd/yyyy"). The other
                                // format puts the day first and separates with dots. The datetime
                                // variants add " HH:mm" in 24-hour form.
                                sdf = AppConfiguration.USA_DATEFORMAT ?
                                        new SimpleDateFormat("MM/dd/yyyy") : new SimpleDateFormat("dd.MM.yyyy");
                            } else {
                                sdf = AppConfiguration.USA_DATEFORMAT ?
                                        new SimpleDateFormat("MM/dd/yyyy HH:mm") : new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            }
                            editText.setText(sdf.format(new Date()));
                        }
                    }
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        editText.setHint(item.getHint());
                    }
                    // The keyboard type follows the text subtype. Date and datetime fields take no
                    // typed input and open the picker when tapped, so their text always comes from
                    // showDateDialog or the initial value.
                    if (item.getTextfieldType() == TextFieldTypeEnum.number) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.date
                            || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDateDialog(editText, item.getTextfieldType());
                            }
                        });
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.phone) {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                    v = ll;
                    // The EditText itself, not its row, is stored, so saveItems and postString can
                    // cast the mapped view directly.
                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == FieldTypeEnum.largetext) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_largetext, ll_container, false);
                    final EditText editText = (EditText) ll.findViewById(R.id.EditText);
                    // Large text fields fall back to the "describe" and "actions" intent extras
                    // for the two titled fields when nothing is stored.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Describe the incident") && getIntent().hasExtra("describe")) {
                        editText.setText(getIntent().getStringExtra("describe"));
                    } else if (item.getTitle().equals("What did you do about it") && getIntent().hasExtra("actions")) {
                        editText.setText(getIntent().getStringExtra("actions"));
                    }
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        editText.setHint(item.getHint());
                    }
                    // Typing in place is off. Tapping opens LargeTextActivity with the current
                    // title and text, and its result is written back through mapLargeEditText.
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setSingleLine(false);
                    // List position including hidden items, so each large text item gets its own
                    // request code.
                    final int indexOfField = i;
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saved so onActivityResult can restore the scroll position after the
                            // editor activity returns.
                            scrollView_Y = scrollView.getScrollY();
                            Intent intent = new Intent(QuickReportActivity.this, LargeTextActivity.class);
                            intent.putExtra("title", HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, hseqField.getLabels()).getValue());
                            intent.putExtra("value", editText.getText().toString());
                            // Request code 1000 plus the item position, stored on the item and
                            // mapped to this EditText. For example, position 3 gives 1003, and a
                            // result with code 1003 fills this field.
                            item.setLargeEditFieldId(LARGE_TEXTFIELD_INDEX + indexOfField);
                            mapLargeEditText.put(item.getLargeEditFieldId(), editText);
                            startActivityForResult(intent, item.getLargeEditFieldId());
                        }
                    });

                    v = ll;
                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_radiobutton, ll_container, false);
                    RadioGroup radioGroup = (RadioGroup) ll.findViewById(R.id.RadioGroup);
                    // Maps the checked button to the item index: yes is 0 and no is 1. The
                    // listener is attached before the restore below, so restoring a selection also
                    // rewrites the item's value.
                    radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.rb_yes:
                                    item.setIndex(0);
                                    break;
                                case R.id.rb_no:
                                    item.setIndex(1);
                                    break;
                                default:
                                    break;
                            }
                            // The value is the chosen button's text, as the e-mail, PDF and XML show it.
                            item.setValue(checkedId == -1 ? "" : ((RadioButton) group.findViewById(checkedId)).getText().toString());
                        }
                    });
                    RadioButton radioYes = (RadioButton) ll.findViewById(R.id.rb_yes);
                    RadioButton radioNo = (RadioButton) ll.findViewById(R.id.rb_no);
                    // Stored index 0 checks yes and 1 checks no. Any other index leaves both
                    // unchecked. Each setChecked fires the listener registered above.
                    if (item.getIndex() == 0) {
                        radioYes.setChecked(true);
                        radioNo.setChecked(false);
                    } else if (item.getIndex() == 1) {
                        radioYes.setChecked(false);
                        radioNo.setChecked(true);
                    }
                    v = ll;
                    reportItemFieldMap.put(item, radioGroup);
                } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_radiobutton_largetext, ll_container, false);

                    // The comment box belongs to a separate inner item. That item is registered
                    // with its own key, so saveItems and postString reach the EditText through
                    // getRadiobutton_largetext.
                    final LinearLayout ll_largetext = (LinearLayout) ll.findViewById(R.id.ll_largetext);
                    final EditText editText = (EditText) ll.findViewById(R.id.EditText);
                    ReportItem editTextReportItem = item.getRadiobutton_largetext();
                    editText.setText(editTextReportItem.getValue());
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    reportItemFieldMap.put(editTextReportItem, editText);

                    RadioGroup radioGroup = (RadioGroup) ll.findViewById(R.id.RadioGroup);
                    // Good hides the comment box. Poor shows it and empties it. The item index
                    // records the choice; this listener does not set a value on the outer item.
                    radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.rb_yes:
                                    item.setIndex(0);
                                    ll_largetext.setVisibility(View.GONE);
                                    break;
                                case R.id.rb_no:
                                    item.setIndex(1);
                                    ll_largetext.setVisibility(View.VISIBLE);
                                    editText.setText("");
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    RadioButton radioYes = (RadioButton) ll.findViewById(R.id.rb_yes);
                    // Fixed button texts. postString compares the same two words with the editor's
                    // option labels to find the option id to send.
                    radioYes.setText("Good");
                    RadioButton radioNo = (RadioButton) ll.findViewById(R.id.rb_no);
                    radioNo.setText("Poor");

                    if (item.getIndex() == 0) {
                        radioYes.setChecked(true);
                        radioNo.setChecked(false);
                        ll_largetext.setVisibility(View.GONE);
                    } else if (item.getIndex() == 1) {
                        radioYes.setChecked(false);
                        radioNo.setChecked(true);
                        ll_largetext.setVisibility(View.VISIBLE);
                        // The listener emptied the comment box; the saved comment goes back in.
                        editText.setText(editTextReportItem.getValue());
                    }
                    v = ll;
                    reportItemFieldMap.put(item, radioGroup);
                } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_spinner, ll_container, false);
                    Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
                    v = ll;
                    // The receiver spinner is filled from the cached receiver JSON. Its selection
                    // is the preference default for a new report still at index 0, and otherwise
                    // the receiver setting id stored on the report.
                    if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver) {
                        spinnerReceiverMail = spinner;
                        // A later message 3 from LoadEmailsThread refills this spinner with
                        // freshly downloaded data, because parseJson reads the spinnerReceiverMail
                        // field set just above.
                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if (emailJson != null && emailJson.length() > 0) {
                            parseJson(emailJson);
                        }
                        int spinner_index = 0;
                        // An id of 0 means the report has not been saved yet, so the preference
                        // default applies.
                        if (item.getIndex() == 0 && report.getId() == 0) {
                            //Get the receiver email index defined in preference
                            spinner_index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                        } else {
                            spinner_index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                        }

                        // A negative index means no matching receiver was found, and the selection
                        // is left as it is.
                        if (spinner_index > -1) {
                            spinnerReceiverMail.setSelection(spinner_index);
                        }
                    } else {
                        int spinner_index = 0;
                        initSpinner(hseqField, spinner);
                        if (item.getDbId().equals("t2")) {
                            // For t2 the stored value is an option id, not a position.
                            // HSEQReportsUtils translates the id, or the SETTING9 default for a
                            // fresh report, into a spinner position using the option list for the
                            // report's attr2.
                            if (item.getIndex() == 0 && report.getId() == 0) {
                                //Get the default option defined in preference
                                spinner_index = HSEQReportsUtils.getIndexByDbOptionId("t2", sph.getValue(SharedPreferencesHelper.SETTING9), sph, report.getAttr2());
                            } else {
                                spinner_index = HSEQReportsUtils.getIndexByDbOptionId("t2", item.getValue(), sph, report.getAttr2());
                            }
                            if (spinner_index > -1) {
                                spinner.setSelection(spinner_index);
                            }
                        } else {
                            // Other spinners restore by position. The bound check keeps a stored
                            // index valid when the option list has become shorter.
                            if (item.getIndex() < spinner.getCount()) {
                                spinner.setSelection(item.getIndex());
                            }
                        }
                    }
                    reportItemFieldMap.put(item, spinner);
                } else if (item.getFieldType() == FieldTypeEnum.connected_spinner) {
                    // Two-level choice: the options of the second spinner are the children of the
                    // option chosen in the first spinner.
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_connected_spinner, ll_container, false);
                    Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
                    initSpinner(hseqField, spinner);
                    if (item.getIndex() < spinner.getCount()) {
                        spinner.setSelection(item.getIndex());
                    }

                    final Spinner spinner2 = (Spinner) ll.findViewById(R.id.spinner2);
                    TextView tv_title2 = (TextView) ll.findViewById(R.id.tv_title2);
                    if (tv_title2 != null && hseqField != null && hseqField.getLabel2s() != null && hseqField.getLabels().size() > 0) {
                        tv_title2.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel2s()).getValue());
                    } else {
                        tv_title2.setText(item.getTitle());
                    }

                    // Each selection in the first spinner rebuilds the second spinner's list.
                    // Position 0 gives a single blank entry, and position p gives a blank followed
                    // by the children of option p - 1. The stored second index is then reapplied
                    // if it is in range. For example, choosing position 2 lists the children of
                    // the second option.
                    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                String[] items = new String[1];
                                items[0] = "";
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                        QuickReportActivity.this, android.R.layout.simple_spinner_item,
                                        items);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(adapter);
                            } else {
                                ArrayList<HSEQOption> optionList = hseqField.getOptions().get(position - 1).getChildren();
                                String[] items = new String[optionList.size() + 1];
                                items[0] = "";
                                for (int i = 1; i < items.length; i++) {
                                    items[i] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, optionList.get(i - 1).getLabels()).getValue();
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                        QuickReportActivity.this, android.R.layout.simple_spinner_item,
                                        items);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(adapter);
                            }
                            if (item.getIndex_second() < spinner2.getCount()) {
                                spinner2.setSelection(item.getIndex_second());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // The "dropdown3" editor type reveals a third-level row and sets its title.
                    if (hseqField != null && "dropdown3".equals(hseqField.getType())) {
                        ll.findViewById(R.id.ll_spinner3).setVisibility(View.VISIBLE);
                        TextView tv_title3 = (TextView) ll.findViewById(R.id.tv_title3);
                        if (tv_title3 != null && hseqField != null && hseqField.getLabel3s() != null && hseqField.getLabels().size() > 0) {
                            tv_title3.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel3s()).getValue());
                        } else {
                            tv_title3.setText(item.getTitle());
                        }
                    }

                    v = ll;
                    reportItemFieldMap.put(item, spinner);
                } else if (item.getFieldType() == FieldTypeEnum.checkbox) {
                    // Checkbox fields are shown as multi-select tags. The value is stored as
                    // option ids wrapped in "##", and getCheckboxStrings holds the comma-separated
                    // labels for the e-mail and PDF.
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_checkbox, ll_container, false);
                    FlowTagLayout tagLayout = (FlowTagLayout) ll.findViewById(R.id.ftl_checkbox);
                    final TagAdapter<HSEQTagEntity> tagAdapter = new TagAdapter<HSEQTagEntity>(this);
                    // multiple selection
                    tagLayout.setTagCheckedMode(FlowTagLayout.FLOW_TAG_CHECKED_MULTI);
                    tagLayout.setAdapter(tagAdapter);

                    // One tag per editor option, in option order. Positions reported by the tag
                    // layout index this list.
                    final List<HSEQTagEntity> dataSource = new ArrayList<HSEQTagEntity>();
                    if (hseqField != null && hseqField.getOptions() != null) {
                        ArrayList<HSEQOption> optionList = hseqField.getOptions();

                        String valueString = item.getValue();
                        for (int k = 0; k < optionList.size(); k++) {
                            HSEQOption option = optionList.get(k);
                            boolean isChecked = false;
                            if (valueString != null) {
                                // An option is checked when "##id##" occurs in the stored value.
                                // For example, "##4##9##" checks ids 4 and 9 but not id 94,
                                // because "##94##" is absent.
                                int pos = valueString.indexOf("##" + option.getId() + "##");
                                if (pos > -1) {
                                    isChecked = true;
                                }
                            }
                            dataSource.add(new HSEQTagEntity(HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue(), option.getId(), isChecked));
                        }
                    }

                    tagAdapter.onlyAddAll(dataSource);
                    tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
                        @Override
                        public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                            // Builds both strings in the order of selectedList. For example, tags
                            // with ids 4 and 9 and labels Fire and Spill give the value "##4##9##"
                            // and the labels "Fire, Spill". An empty selection clears both.
                            if (selectedList != null && selectedList.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                StringBuilder labelsSB = new StringBuilder();
                                for (int index : selectedList) {
                                    HSEQTagEntity tag = dataSource.get(index);
                                    sb.append("##");
                                    sb.append(tag.getId());
                                    if (labelsSB.length() > 0) {
                                        labelsSB.append(", ");
                                    }
                                    labelsSB.append(tag.getTitle());
                                }
                                // The closing "##" is added once at least one id was appended, so
                                // every id ends up wrapped on both sides.
                                if (sb.length() > 2) {
                                    sb.append("##");
                                }
                                item.setCheckboxStrings(labelsSB.toString());
                                item.setValue(sb.toString());
                            } else {
                                item.setCheckboxStrings("");
                                item.setValue("");
                            }
                        }
                    });
                    v = ll;
                    reportItemFieldMap.put(item, tagLayout);
                } else if (item.getFieldType() == FieldTypeEnum.gps) {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_gps, ll_container, false);
                    editTextAddress = (EditText) ll.findViewById(R.id.editTextGPS);

                    buttonGPSDetect = (ImageButton) ll.findViewById(R.id.buttonGPSDetect);
                    buttonGPSClear = (ImageButton) ll.findViewById(R.id.buttonGPSClear);
                    editTextAddress = (EditText) ll.findViewById(R.id.editTextGPS);
                    overlayMap = ll.findViewById(R.id.overlayMap);
                    frameLayoutMap = (FrameLayout) ll.findViewById(R.id.mapContainer);
                    editTextAddress.setText(item.getValue());
                    v = ll;
                    reportItemFieldMap.put(item, editTextAddress);
                    // Detect and clear work only on reports not yet sent. A sent report gets a
                    // read-only address field.
                    if (report != null && !report.isSent()) {
                        buttonGPSDetect.setOnClickListener(gpsDetectListener);
                        buttonGPSClear.setOnClickListener(gpsClearListener);
                    } else {
                        editTextAddress.setInputType(InputType.TYPE_NULL);
                    }
                } else {
                    v = inflater.inflate(R.layout.view_textfield, ll_container, false);
                }
                // Every layout used above is expected to carry tv_star and tv_title views.
                if (item.isMandatory()) {
                    TextView tv_star = (TextView) v.findViewById(R.id.tv_star);
                    tv_star.setVisibility(View.VISIBLE);
                }
                // Editor labels in the current language take priority over the item's built-in
                // title.
                TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                if (tv_title != null && hseqField != null && hseqField.getLabels() != null && hseqField.getLabels().size() > 0) {
                    tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabels()).getValue());
                } else {
                    tv_title.setText(item.getTitle());
                }

                ll_container.addView(v);

                if (item.getFieldType() == FieldTypeEnum.gps) {
                    // The row must be in the container before its map container can host the
                    // fragment. getMapAsync later calls onMapReady on this activity.
                    mapFragment = MapFragment.newInstance();
                    FragmentTransaction fragmentTransaction =
                            ((FragmentActivity) v.getContext()).getFragmentManager().beginTransaction();
                    fragmentTransaction.add(frameLayoutMap.getId(), mapFragment);
                    fragmentTransaction.commit();
                    mapFragment.getMapAsync(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the results of the worker threads on the main thread: 1 for server success, 0 for
     * failure, 2 for stored offline and 3 for receiver list downloaded. Any message dismisses the
     * progress dialog if one exists.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Server success. The report is marked sent with upload state 1 and saved, then it is
            // e-mailed if e-mail is enabled, or a dialog confirms and closes the screen.
            if (msg.what == 1) {
                report.setSent();
                report.setUpload(1);
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    sentEmail();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuickReportActivity.this);

                    builder.setTitle(R.string.successToDatabase).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if (msg.what == 0) {
                // The report is left unsent, so the user can press send again.
                Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                // Stored for later upload. Upload state 2 is saved without marking the report
                // sent, then it is e-mailed or the screen closes.
                report.setUpload(2);
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    sentEmail();
                } else {
                    finish();
                }
            } else if (msg.what == 3) {
                // Applies the receiver list that LoadEmailsThread has just stored in emailJson.
                parseJson(emailJson);
            }

            // Null when no send was started, for example after a message 3 on a fresh screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    };

    /**
     * Sets up the screen in a fixed order. Preferences and language come first, then the report
     * from the extras, editorMap and the title. Images and buttons are wired next. Then items are
     * loaded from JSON or the template, clearReport resets slots and preferences, and initContent
     * builds the rows. Changing this order would let initContent read unset state.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickreport);
        // The receiver download runs in the background, and its message 3 may arrive before or
        // after initContent has created the receiver spinner.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            new Thread(new LoadEmailsThread()).start();
        }
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // For example, a 720-pixel-wide screen gives 240 - 30 = 210 pixels per thumbnail side.
        imageWidth = getResources().getDisplayMetrics().widthPixels / 3 - 30;
        sph = new SharedPreferencesHelper(this);
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if (lang != null && lang.length() >= 1) {
            LanguageUtil.setDefaultLocale(this, lang);
        }
        // An existing report brings its own form index. Otherwise the caller must pass the "index"
        // extra.
        if (getIntent().getExtras().get("report") != null) {
            report = (Report) getIntent().getExtras().get("report");
            report.setTransient(false);
            index = report.getIndexOfReport();
        } else {
            report = new Report();
            index = (Integer) getIntent().getExtras().get("index");
        }
        // Editor settings for this report and form. initContent, postString, getXML, the e-mail
        // body and the PDF all read labels and options from this map.
        String content = sph.getValue("HSEQEditor");
        editorMap = HSEQEditorUtils.getHSEQFieldMap(report, content, index);

        tv_title = (TextView) findViewById(no.melnebex.mellorautils.R.id.formName);
        // Form numbers 1 to 8 pick the on-screen name and reportTitle. Any other number leaves
        // both at their defaults.
        switch (index) {
            case 1:
                tv_title.setText(R.string.form1name);
                reportTitle = getResources().getString(R.string.form1);
                break;
            case 2:
                tv_title.setText(R.string.form2name);
                reportTitle = getResources().getString(R.string.form2);
                break;
            case 3:
                tv_title.setText(R.string.form3name);
                reportTitle = getResources().getString(R.string.form3);
                break;
            case 4:
                tv_title.setText(R.string.form4name);
                reportTitle = getResources().getString(R.string.form4);
                break;
            case 5:
                tv_title.setText(R.string.form5name);
                reportTitle = getResources().getString(R.string.form5);
                break;
            case 6:
                tv_title.setText(R.string.form6name);
                reportTitle = getResources().getString(R.string.form6);
                break;
            case 7:
                tv_title.setText(R.string.form7name);
                reportTitle = getResources().getString(R.string.form7);
                break;
            case 8:
                tv_title.setText(R.string.form8name);
                reportTitle = getResources().getString(R.string.form8);
                break;

            default:
                break;
        }

        imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
        imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
        imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageButton1.setOnClickListener(this);
        imageButton2.setOnClickListener(this);
        imageButton3.setOnClickListener(this);
        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        // The thumbnails are square, imageWidth on each side.
        imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
        imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
        imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));

        clearButton = (Button) findViewById(R.id.buttonClear);
        // The negative button carries Yes and clears the form. The positive No button only closes
        // the dialog.
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(QuickReportActivity.this)
                        .setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearReport();
                            }
                        }).setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

            }
        });
        // Saves without checking mandatory fields and without sending, because saveItems(false)
        // never starts the progress.
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItems(false);
                saveReport();
                Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
            }
        });
        sendButton = (Button) findViewById(R.id.buttonSent);
        // saveItems(true) validates and, only if every check passes, starts the send through
        // loadProgress.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItems(true);
            }
        });

        // A saved report rebuilds its items from stored JSON. Only a JSON array yields items;
        // anything else leaves the list empty.
        if (report != null && report.getId() > 0) {
            // load report and layout
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(report.getJson());

            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    ReportItem item = gson.fromJson(array.get(i), ReportItem.class);
                    reportItemList.add(item);
                }
            }

            // Showing image n hides add button n and reveals add button n + 1, so slots fill in
            // order. Later blocks overwrite imageNumber with the higher slot. The form's image
            // flags and working files are reset to this report's own images, which saveReport
            // copies back.
            clearReport();
            if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                imageView1.setVisibility(View.VISIBLE);
                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 1;

                // Archive names are stored without extension. pickedImage, with imageIndex set to
                // this slot, copies the picture into the slot's working file and sets its flag,
                // which the clearReport call above had just emptied.
                String imageLocation = AppConfiguration.FILE_PATH + report.getImagePath1() + ".jpg";
                File imageFile = new File(imageLocation);
                try {
                    URL imageUrl = imageFile.toURL();
                    imageIndex = 1;
                    // A file that yields no bitmap makes pickedImage return early. No flag is set,
                    // so the next saveReport leaves this slot's path null.
                    pickedImage(BitmapFactory.decodeStream(imageUrl.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
                imageView2.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 2;

                String imageLocation = AppConfiguration.FILE_PATH + report.getImagePath2() + ".jpg";
                File imageFile = new File(imageLocation);
                try {
                    URL imageUrl = imageFile.toURL();
                    imageIndex = 2;
                    pickedImage(BitmapFactory.decodeStream(imageUrl.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
                imageView3.setVisibility(View.VISIBLE);
                imageButton3.setVisibility(View.GONE);
                haveImage = true;
                imageNumber = 3;

                String imageLocation = AppConfiguration.FILE_PATH + report.getImagePath3() + ".jpg";
                File imageFile = new File(imageLocation);
                try {
                    URL imageUrl = imageFile.toURL();
                    imageIndex = 3;
                    pickedImage(BitmapFactory.decodeStream(imageUrl.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

        } else {
            // A new report takes its items from the template for this form index. clearReport runs
            // while reportItemFieldMap is still empty, so it only resets the image slots and the
            // per-form preferences.
            reportItemList = DynamicReport.getReportItemListByIndex(QuickReportActivity.this, index);
            if (report == null) {
                report = new Report();
            }
            // The type is the displayed form name set by the switch above.
            report.setInProgress();
            report.setIndexOfReport(index);
            report.setType(tv_title.getText().toString());
            clearReport();
        }

        // Runs after clearReport so the values just loaded into the views stay. Reversing the
        // order would let clearReport reset them.
        initContent();

        hideKeyboard();
    }

    /**
     * Copies the values of all form fields into their report items.
     * isSend - if the report should be checked for mandatory fields and sent to the server
     */
    private void saveItems(boolean isSend) {
        // Copies each mapped view's value into its item, and for sending checks mandatory fields
        // as it goes. The check stops at the first empty mandatory text or large text field, or at
        // a mandatory spinner on position 0. It returns at once, so entries later in HashMap order
        // are not copied on that call. Only when every entry passes does sending start. Radio and
        // checkbox items are skipped here because their listeners already hold the values.
        Iterator<Entry<ReportItem, View>> iterator = reportItemFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ReportItem, View> entry = iterator.next();
            ReportItem reportItem = entry.getKey();
            View view = entry.getValue();
            if (reportItem.getFieldType() == FieldTypeEnum.textfield || reportItem.getFieldType() == FieldTypeEnum.largetext || reportItem.getFieldType() == FieldTypeEnum.gps) {
                EditText editText = (EditText) view;
                reportItem.setValue(editText.getText().toString());

                // The t1 date becomes the report date, which getFileName uses, so the PDF and XML
                // names follow this field.
                if ((reportItem.getTextfieldType() == TextFieldTypeEnum.date
                        || reportItem.getTextfieldType() == TextFieldTypeEnum.datetime) && reportItem.getDbId().equals("t1")) {
                    report.setDate(editText.getText().toString());
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton || reportItem.getFieldType() == FieldTypeEnum.checkbox) {
                //Already set by their listeners
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                // Only the comment text needs copying. The outer item's index was already set by
                // its radio listener.
                ReportItem editTextReportItem = reportItem.getRadiobutton_largetext();
                EditText editText = (EditText) reportItemFieldMap.get(editTextReportItem);
                editTextReportItem.setValue(editText.getText().toString());
            } else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;
                if (spinner == null) {
                    continue;
                }
                // t2 stores the option id at the selected position of the utility's option list,
                // not the label text shown.
                if (reportItem.getDbId().equals("t2")) {
                    List<HSEQOption> optionList = HSEQReportsUtils.getOptionList("t2", sph, report.getAttr2());
                    reportItem.setValue(optionList.get(spinner.getSelectedItemPosition()).getId());
                } else if (spinner.getSelectedItem() != null) {
                    reportItem.setValue(spinner.getSelectedItem().toString());
                }
                // The position is kept for restoring the form and for the mandatory check, where 0
                // is the blank entry.
                reportItem.setIndex(spinner.getSelectedItemPosition());
                // Before the receiver list is loaded the spinner has no item to store.
                if (reportItem.getSpinnerType() == SpinnerTypeEnum.receiver && spinner.getSelectedItem() != null) {
                    report.setReceiverMail(spinner.getSelectedItem().toString());
                    report.setReceiverMailIndex(spinner.getSelectedItemPosition());
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.connected_spinner) {
                // Both levels are stored; the second spinner sits beside the first.
                reportItem.setIndex(((Spinner) view).getSelectedItemPosition());
                reportItem.setIndex_second(((Spinner) ((View) view.getParent()).findViewById(R.id.spinner2)).getSelectedItemPosition());
            }
            if (isSend && reportItem.isMandatory() && (reportItem.getFieldType() == FieldTypeEnum.textfield || reportItem.getFieldType() == FieldTypeEnum.largetext)
                    && (reportItem.getValue() == null || reportItem.getValue().length() == 0)) {
                // Mandatory fields can not be empty
                Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
                return;
            } else if (isSend && reportItem.isMandatory() && reportItem.getFieldType() == FieldTypeEnum.spinner && reportItem.getIndex() == 0) {
                // Mandatory spinner is not selected, index is 0
                Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Sending begins only after all mapped entries were copied and passed the checks.
        if (isSend) {
            loadProgress();
        }
    }

    /**
     * Rebuilds the receiver spinner from a JSON array of entries. A blank entry comes first, then
     * every entry without a setting id, then entries whose report_type lists this report's attr2.
     * An empty array leaves the spinner unchanged. Malformed JSON is printed and ignored.
     */
    private void parseJson(String json) {
        // Forms without a receiver spinner have nothing to fill.
        if (spinnerReceiverMail == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(json).getAsJsonArray();
            // mailList is replaced only when the array has entries, so spinner positions and
            // mailList stay aligned.
            if (array.size() > 0) {
                Mails mails = new Mails();
                mails.setFull_name("");
                mailList = new ArrayList<Mails>();
                mailList.add(mails);
                for (int i = 0; i < array.size(); i++) {
                    Mails m = gson.fromJson(array.get(i), Mails.class);
                    // Entries without a setting id apply to every report type.
                    if (m.getSetting_id() == null) {
                        mailList.add(m);
                    } else {
                        // report_type is a comma-wrapped list. For example, ",2,5," matches attr2
                        // 5, while attr2 25 looks for ",25," and does not match.
                        if (m.getReport_type() != null && m.getReport_type().indexOf("," + report.getAttr2() + ",") > -1) {
                            mailList.add(m);
                        }
                    }
                }

                String[] items = new String[mailList.size()];
                for (int i = 0; i < mailList.size(); i++) {
                    items[i] = mailList.get(i).getFull_name();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item,
                        items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerReceiverMail.setAdapter(adapter);
                // A saved report keeps its own receiver; a new one uses the preference default.
                int spinner_index = 0;
                if (report != null && report.getId() > 0) {
                    spinner_index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                } else {
                    spinner_index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                }
                // Positions outside the new list, including -1 for not found, leave the selection
                // unchanged.
                if (spinner_index > -1 && spinner_index < mailList.size()) {
                    spinnerReceiverMail.setSelection(spinner_index);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The add buttons pick a source for an empty slot, and the thumbnails open choices for a
     * filled slot. Each case sets imageIndex first, because the result handlers read it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ImageButton1:
                imageIndex = 1;
                addImage(false);
                break;
            case R.id.ImageButton2:
                imageIndex = 2;
                addImage(false);
                break;
            case R.id.ImageButton3:
                imageIndex = 3;
                addImage(false);
                break;
            case R.id.imageView1:
                imageIndex = 1;
                editImage();
                break;
            case R.id.imageView2:
                imageIndex = 2;
                editImage();
                break;
            case R.id.imageView3:
                imageIndex = 3;
                editImage();
                break;
            default:
                break;
        }
    }

    /**
     * Only the highest filled slot, per the preference flags, offers delete, edit and change, so
     * slots stay filled from 1 upward. A lower slot goes straight to the change dialog with an
     * edit option.
     */
    private void editImage() {
        if (imageIndex == getTheImagesCount()) {
            new AlertDialog.Builder(this)
                    .setNegativeButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting a slot shows its add button and hides the next one,
                                    // so the next picture fills this slot again.
                                    if (imageIndex == 3) {
                                        imageButton3.setVisibility(View.VISIBLE);
                                        imageView3.setImageBitmap(null);
                                        imageView3.setVisibility(View.GONE);
                                        // Only the flag is cleared; the working file stays. The
                                        // next saveReport drops this slot's path from the report.
                                        sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
                                        sph.commit();
                                    } else if (imageIndex == 2) {
                                        imageButton2.setVisibility(View.VISIBLE);
                                        imageButton3.setVisibility(View.GONE);
                                        imageView2.setImageBitmap(null);
                                        imageView2.setVisibility(View.GONE);
                                        sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
                                        sph.commit();
                                    } else if (imageIndex == 1) {
                                        imageButton1.setVisibility(View.VISIBLE);
                                        imageButton2.setVisibility(View.GONE);
                                        imageView1.setImageBitmap(null);
                                        imageView1.setVisibility(View.GONE);
                                        sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
                                        sph.commit();
                                    }
                                }
                            })
                    .setNeutralButton(R.string.editImage,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Start PhotoEditor activity
                                    saveReport();
                                    // The report is saved just before this, so the editor can open
                                    // a saved report's archive file. Unsaved reports point at a
                                    // working file instead.
                                    String filepath = "";
                                    if (report == null || (report != null && report.getId() <= 0)) {
                                        filepath = AppConfiguration.FILE_PATH
                                                + imageIndex + index
                                                + ".jpg";
                                    } else {
                                        filepath = AppConfiguration.FILE_PATH
                                                + (imageIndex == 1 ? report.getImagePath1()
                                                : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
                                    }
                                    Intent i = new Intent(QuickReportActivity.this,
                                            PhotoEditor.class);
                                    i.putExtra("filepath", filepath);
                                    startActivityForResult(i, EDIT_PHOTO);
                                }
                            })
                    .setPositiveButton(R.string.change,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addImage(true);
                                }
                            }).show();
        } else {
            addImage(true);
        }
    }

    /**
     * Highest slot whose preference flag is non-empty, or 0. For example, flags on slots 1 and 2
     * give 2. pickedImage sets the flags, and clearReport and delete clear them.
     */
    private int getTheImagesCount() {
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
            return 3;
        }
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
            return 2;
        }
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Offers gallery and camera, plus edit when needEdit is true. The chosen activity returns to
     * onActivityResult, which stores the picture in slot imageIndex as set by the caller.
     */
    private void addImage(boolean needEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Item: 0 select picture
        builder.setNegativeButton(R.string.select_picture,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gallery results come back as a content Uri in the returned intent's
                        // data.
                        Intent intentSelect = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intentSelect.setType("image/*");
                        startActivityForResult(intentSelect, SELECT_IMAGE);
                    }
                });
        //Item: 1 take picture
        builder.setPositiveButton(R.string.take_picture,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {

                            // The camera writes to the fixed file Pic.jpg in the FileUtils
                            // directory. The directory and file are created first, and
                            // onActivityResult reads the same path back.
                            File photoDirecroty = new File(FileUtils.getFileDir());


                            File photoFile = new File(photoDirecroty.getPath(), "Pic.jpg");

                            if (!photoDirecroty.exists()) {
                                photoDirecroty.mkdirs();

                            }
                            if (!photoFile.exists()) {
                                try {
                                    photoFile.createNewFile();
                                } catch (IOException e) {
                                    Log.d("", e.getMessage());
                                }
                            }
                            // Without a camera feature, only a toast is shown.
                            FileUtils.startActionCapture(QuickReportActivity.this, photoFile, CAPTURE_IMAGE);
                        } else {
                            Toast.makeText(getBaseContext(),
                                    "Camera is not available", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

        // The edit choice is offered only when the slot already holds a picture.
        if (needEdit) {
            // Item: 2 edit picture
            builder.setNeutralButton(R.string.editImage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Start PhotoEditor activity
                            saveReport();
                            // Saving first gives a saved report its archive files, which the
                            // editor opens. Unsaved reports edit the working file "hseq" + slot +
                            // index.
                            String filepath = "";
                            if (report == null || (report != null && report.getId() <= 0)) {
                                filepath = AppConfiguration.FILE_PATH
                                        + "hseq" + imageIndex + index
                                        + ".jpg";
                            } else {
                                filepath = AppConfiguration.FILE_PATH
                                        + (imageIndex == 1 ? report.getImagePath1()
                                        : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
                            }
                            Intent i = new Intent(QuickReportActivity.this,
                                    PhotoEditor.class);
                            i.putExtra("filepath", filepath);
                            startActivityForResult(i, EDIT_PHOTO);
                        }
                    });
        }
        builder.show();

    }

    /**
     * Progress dialog shared by the send paths. mHandler dismisses it when a worker's message
     * arrives.
     */
    private AlertDialog mProgressDialog;

    /**
     * Chooses how to send. Offline with database sending and sync enabled offers offline storage.
     * Offline without sync shows a notice and sends nothing. Otherwise a progress dialog appears
     * and LoadThread runs. When SEND_TO_DB is off, connectivity is not checked at all.
     */
    private void loadProgress() {
        // Create report in database
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
            // Offline upload.
            offline();
            return;
        } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            // Nothing is stored in this branch; the user must try again when online.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    }).show();

            return;
        }
        // ProgressDialog extends AlertDialog, so it fits the shared field that mHandler dismisses.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase
                : R.string.send));
        mProgressDialog.show();

        // The network work runs off the main thread. Its result comes back to mHandler.
        new Thread(new LoadThread()).start();
    }

    /**
     * Asks whether the report should be stored for a later upload.
     */
    private void offline() {
        // OK starts the offline storing. Cancel leaves the report as it was.
        new AlertDialog.Builder(this)
                .setTitle(R.string.offline_upload_title)
                .setMessage(getResources().getString(R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadOfflineProgress();
                    }
                }).show();
    }

    /**
     * Stores the report locally for a later upload.
     */
    private void loadOfflineProgress() {
        // A progress dialog is shown before the worker starts, and message 2 dismisses it.
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();

        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Posts the report to the server and uploads its images.
     *
     * @throws Exception
     */
    private void getData() throws Exception {
        // Runs on the LoadThread worker. It saves locally first, so image archive files and names
        // exist, then posts the form and uploads the map and images under the returned id.
        saveReport();

        try {
            HttpsURLConnectionHelper client = new HttpsURLConnectionHelper();
            // The body is the URL-encoded form from postString. The response is JSON parsed into
            // ReturnModel.
            String submit = client.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString());
            Log.d("submit", submit);
            Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(submit, ReturnModel.class);
            // The server id names the uploads. For example, id "57" gives "57_1.jpg" for slot 1. A
            // non-numeric id throws, and LoadThread reports failure.
            int reportID = Integer.parseInt(returnModel.getId());
            if (haveImage) {
                String imgPath = AppConfiguration.FILE_PATH;
                // The same form fields go with every upload: the UID, the server report id and two
                // fixed category names.
                List<String[]> keyValuePairs = new ArrayList<String[]>();
                keyValuePairs.add(new String[]{"uid", AppConfiguration.UID});
                keyValuePairs.add(new String[]{"id", reportID + ""});
                keyValuePairs.add(new String[]{"report", "quick"});
                keyValuePairs.add(new String[]{"sub_report", "enclosure"});
                // Upload failures for images are logged and passed on, so LoadThread reports the
                // failure and the report is not marked sent.
                try {

                    // Map Section.
                    if (mapSnapshot != null) {
                        // The map bitmap is sent as full-quality JPEG bytes taken from memory
                        // rather than a file.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        String uploadResult = new HttpsURLConnectionHelper().uploadFile(byteArray, reportID + "_map.jpg", keyValuePairs, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                    InputStream inputStream;
                    // Each filled slot is read from its archive file, named by saveReport, and
                    // uploaded as "<id>_<slot>.jpg".
                    if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                        String imageLoc = imgPath + report.getImagePath1() + ".jpg";

                        inputStream = new FileInputStream(new File(imageLoc));

                        byte[] data = CommonUtil.inputStream2Byte(inputStream);
                        String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportID + "_" + 1 + ".jpg", keyValuePairs, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                    if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {

                        String imageLoc = imgPath + report.getImagePath2() + ".jpg";

                        inputStream = new FileInputStream(new File(imageLoc));

                        byte[] data = CommonUtil.inputStream2Byte(inputStream);
                        String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportID + "_" + 2 + ".jpg", keyValuePairs, "filename");
                        Log.d("upload picture", uploadResult);
                    }
                    if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
                        String imageLoc = imgPath + report.getImagePath3() + ".jpg";

                        inputStream = new FileInputStream(new File(imageLoc));

                        byte[] data = CommonUtil.inputStream2Byte(inputStream);
                        String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportID + "_" + 3 + ".jpg", keyValuePairs, "filename");
                        Log.d("upload picture", uploadResult);
                    }

                } catch (Exception e) {
                    Log.d("upload picture", e.getMessage());
                    throw e;
                }
            }

        } catch (Exception e) {
            // Every failure is wrapped, so LoadThread's catch sends message 0.
            throw new Exception(e);
        }
    }

    /**
     * Builds the URL-encoded body for the report API. It holds authentication and reporter fields,
     * receiver fields when automail is on, and one pair per mapped item. Choice fields send option
     * ids rather than labels: the displayed label is compared with each option's localized label,
     * and no match sends no pair for that field.
     */
    private String postString() throws IOException {
        StringBuffer postString = new StringBuffer();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Sender and reporter fields come first. The reporter name is SETTING1 and SETTING2 joined
        // with a space, under the key named by REPORTBY_ID.
        params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
        params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        params.add(new BasicNameValuePair("HrReport[type_id]", report.getAttr2() + ""));
        params.add(new BasicNameValuePair("HrReport[status]", "Open"));
        params.add(
                new BasicNameValuePair("HrReport["
                        + AppConfiguration.REPORTBY_ID + "]",
                        sph.getValue(SharedPreferencesHelper.SETTING1)
                                + " "
                                + sph.getValue(SharedPreferencesHelper.SETTING2)));

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            // -1 when the form has no receiver spinner, so no receiver pairs are sent.
            int selectedIndex = spinnerReceiverMail != null ? spinnerReceiverMail.getSelectedItemPosition() : -1;
            // Position 0 is the blank placeholder, whose email and setting id are sent as they
            // are.
            if (mailList != null && mailList.size() > 0 && selectedIndex > -1 && selectedIndex < mailList.size()) {
                Mails mails = mailList.get(selectedIndex);
                params.add(new BasicNameValuePair(
                        "HrReport[receiver_mail]",
                        mails.getEmail()));
                params.add(new BasicNameValuePair(
                        "HrReport[setting_id]",
                        mails.getSetting_id()));
            }
            params.add(new BasicNameValuePair(
                    "HrReport[your_mail]",
                    sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }

        // One pair per mapped item. Inner comment items of radiobutton_largetext are keys too;
        // they match no branch here and are sent through their outer item.
        Iterator<Entry<ReportItem, View>> iterator = reportItemFieldMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<ReportItem, View> entry = iterator.next();
            ReportItem reportItem = entry.getKey();
            View view = entry.getValue();
            // t2 sends the option id stored by saveItems. Null becomes an empty string.
            if (reportItem.getDbId().equals("t2")) {
                String t2Value = reportItem.getValue();
                if (t2Value == null) {
                    t2Value = "";
                }
                params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", t2Value));
            } else if (reportItem.getFieldType() == FieldTypeEnum.textfield || reportItem.getFieldType() == FieldTypeEnum.largetext || reportItem.getFieldType() == FieldTypeEnum.gps) {
                EditText editText = (EditText) view;
                // Datetime text is converted by the utility before sending; other text goes out as
                // typed.
                if (reportItem.getTextfieldType() == TextFieldTypeEnum.datetime) {
                    params.add(
                            new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                    HSEQReportsUtils.replaceUSDateTimeFormatASDBFormat(editText.getText().toString())));
                } else {
                    params.add(
                            new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                    editText.getText().toString()));
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.checkbox) {
                params.add(
                        new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                reportItem.getValue()));
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton) {
                // An unchecked group counts as No. The localized Yes or No text is matched to an
                // option label. For example, a label equal to "Yes" with option id 12 sends
                // HrReport[dbId]=12.
                String selectedRadio = "";
                if (((RadioGroup) view).getCheckedRadioButtonId() == R.id.rb_yes) {
                    selectedRadio = getResources().getString(R.string.Yes);
                } else {
                    selectedRadio = getResources().getString(R.string.No);
                }

                // Without an editor field or options, nothing is sent for this radio item.
                HSEQField hseqField = editorMap.get(reportItem.getDbId());
                if (hseqField != null && selectedRadio != null && selectedRadio.length() > 0) {
                    ArrayList<HSEQOption> options = hseqField.getOptions();
                    if (options != null) {
                        for (int k = 0; k < options.size(); k++) {
                            HSEQOption option = options.get(k);
                            String label = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
                            if (label.equals(selectedRadio)) {
                                params.add(
                                        new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                                option.getId()));
                                break;
                            }
                        }
                    }
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                // Good and Poor are matched against the option labels the same way as the radio
                // case.
                String selectedRadio = "";
                if (((RadioGroup) view).getCheckedRadioButtonId() == R.id.rb_yes) {
                    selectedRadio = "Good";
                } else {
                    selectedRadio = "Poor";
                }
                HSEQField hseqField = editorMap.get(reportItem.getDbId());
                if (hseqField != null && selectedRadio.length() > 0) {
                    ArrayList<HSEQOption> options = hseqField.getOptions();
                    if (options != null) {
                        for (int k = 0; k < options.size(); k++) {
                            HSEQOption option = options.get(k);
                            String label = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
                            if (label.equals(selectedRadio)) {
                                params.add(
                                        new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                                option.getId()));
                                break;
                            }
                        }
                    }
                }

                // The comment text is always sent under the inner item's db id, even while its box
                // is hidden.
                EditText editText = (EditText) reportItemFieldMap.get(reportItem.getRadiobutton_largetext());
                params.add(
                        new BasicNameValuePair("HrReport[" + reportItem.getRadiobutton_largetext().getDbId() + "]",
                                editText.getText().toString()));
            } else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;
                // The blank first entry and labels with no matching option send nothing.
                String selectedString = spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : null;
                HSEQField hseqField = editorMap.get(reportItem.getDbId());
                if (hseqField != null && selectedString != null && selectedString.length() > 0) {
                    ArrayList<HSEQOption> options = hseqField.getOptions();
                    if (options != null) {
                        for (int k = 0; k < options.size(); k++) {
                            HSEQOption option = options.get(k);
                            String label = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
                            if (label.equals(selectedString)) {
                                params.add(
                                        new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]",
                                                option.getId()));
                                break;
                            }
                        }
                    }
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.connected_spinner) {
                // The option ids stored by saveItems: the first level under the field's own db id,
                // the second under the template's second column.
                HSEQField hseqField = editorMap.get(reportItem.getDbId());
                if (hseqField != null && hseqField.getOptions() != null && reportItem.getIndex() > 0) {
                    // Indexes are offset by the blank entry. For example, index 3 picks the third
                    // top-level option, and index_second 2 picks its second child.
                    HSEQOption option = hseqField.getOptions().get(reportItem.getIndex() - 1);
                    params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", option.getId()));
                    if (reportItem.getIndex_second() > 0) {
                        params.add(new BasicNameValuePair("HrReport[" + hseqField.getColumn2() + "]",
                                option.getChildren().get(reportItem.getIndex_second() - 1).getId()));
                    }
                }
            }
        }

        // Pairs are joined as name=value with '&' in list order, values URL-encoded (UTF-8). The
        // field pairs follow HashMap iteration order, not the order of the form.
        for (int i = 0; i < params.size(); i++) {
            if (i != 0) {
                postString.append("&");
            }
            postString.append(params.get(i).getName());
            postString.append("=");
            // String.valueOf turns a null value into the text "null". URL encoding turns, for
            // example, "a b&c" into "a+b%26c".
            postString.append(URLEncoder.encode(String.valueOf(params.get(i).getValue()), "UTF-8"));
        }
        return postString.toString();

    }

    /**
     * Resets the form. Text fields empty, radio groups go to No, Good/Poor groups go to Good with
     * an empty comment, spinners go to position 0, tags are unchecked and gps is cleared. Then all
     * image slots are reset and the per-form preferences and image flags are cleared. Item values
     * of text fields change only at the next saveItems.
     */
    private void clearReport() {
        // clear all the items
        Iterator<Entry<ReportItem, View>> iterator = reportItemFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ReportItem, View> entry = iterator.next();
            ReportItem reportItem = entry.getKey();
            View view = entry.getValue();
            // Only mapped items are reset, so in onCreate, before initContent, the loop has
            // nothing to do.
            if (reportItem.getFieldType() == FieldTypeEnum.textfield
                    || reportItem.getFieldType() == FieldTypeEnum.largetext) {
                EditText editText = (EditText) view;
                editText.setText("");
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton) {
                RadioGroup radioGroup = (RadioGroup) view;
                // Clearing first makes the following check a real change, so the listener fires
                // and resets the item's index and value even when No was already checked.
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_no);
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                RadioGroup radioGroup = (RadioGroup) view;
                // Good/Poor groups reset to Good, which also hides the comment box through the
                // listener.
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_yes);

                EditText editText = (EditText) reportItemFieldMap.get(reportItem.getRadiobutton_largetext());
                if (editText != null) {
                    editText.setText("");
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;
                // Position 0 is the blank entry for spinners filled by initSpinner.
                spinner.setSelection(0);
            } else if (reportItem.getFieldType() == FieldTypeEnum.checkbox) {
                FlowTagLayout tagLayout = (FlowTagLayout) view;
                for (int k = 0; k < tagLayout.getAdapter().getCount(); k++) {
                    ((HSEQTagEntity) tagLayout.getAdapter().getItem(k)).setChecked(false);
                }
                // Setting the adapter again rebuilds the tags from the unchecked entities.
                tagLayout.setAdapter(tagLayout.getAdapter());
                reportItem.setCheckboxStrings("");
                reportItem.setValue("");
            } else if (reportItem.getFieldType() == FieldTypeEnum.gps) {
                // The view argument is not used by the clear listener. It also clears the report's
                // coordinates and address.
                gpsClearListener.onClick(view);
            }
        }

        // Only the first add button stays visible, so new pictures fill slot 1 first.
        imageView1.setImageDrawable(null);
        imageView2.setImageDrawable(null);
        imageView3.setImageDrawable(null);
        imageView1.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);
        imageButton1.setVisibility(View.VISIBLE);
        imageButton2.setVisibility(View.GONE);
        imageButton3.setVisibility(View.GONE);
        haveImage = false;
        imageNumber = 0;

        // The image flags are then written as empty strings, the value that getTheImagesCount and
        // saveReport read as "no image".
        sph.removeAll(index);
        sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
        sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
        sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
        sph.commit();
    }

    /**
     * Stores the report and returns its id. The items go to JSON and the receiver data is
     * refreshed. The first save gives a new report an id. Each flagged slot then becomes
     * "report<slot>_<id>" and its working bitmap is copied to that archive name. For example, id
     * 42 with slots 1 and 3 flagged gives "report1_42", "report3_42", imageNumber 3 and haveImage
     * true. It is called from the main thread and from the workers.
     */
    private int saveReport() {
        Gson gson = new Gson();
        // The JSON holds the items as they are now, so callers run saveItems first when the views
        // changed.
        String json = gson.toJson(reportItemList);
        report.setJson(json);
        // The receiver's setting id and address are stored only when the form has a receiver
        // spinner and its position is inside mailList (-1 while the list is not loaded).
        if (AppConfiguration.AUTOMAIL_ENABLED && spinnerReceiverMail != null) {
            report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
            if (spinnerReceiverMail.getSelectedItemPosition() > -1 && mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
                Mails mails = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
                report.setReceiverMailSettingId(mails.getSetting_id());
                report.setReceiverMailAddress(mails.getEmail());
            }
        }
        // haveImage, imageNumber and the image paths are rebuilt here from the stored per-form
        // flags, so a deleted or cleared slot leaves the report. imageNumber ends as the highest
        // flagged slot, which generaterPDF uses for the page count.
        haveImage = false;
        imageNumber = 0;
        report.setImagePath1(null);
        report.setImagePath2(null);
        report.setImagePath3(null);
        // Needed before naming images, because a new report has no id until it is saved.
        report.save();
        int reportID = report.getId();
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
            haveImage = true;
            imageNumber = 1;
            // getBitmap reads the slot's working file, and saveBitmapForArchive writes it under
            // the archive name.
            report.setImagePath1("report1_" + reportID);
            saveBitmapForArchive(getBitmap(1), report.getImagePath1());
        }
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
            haveImage = true;
            imageNumber = 2;
            report.setImagePath2("report2_" + reportID);
            saveBitmapForArchive(getBitmap(2), report.getImagePath2());
        }
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
            haveImage = true;
            imageNumber = 3;
            report.setImagePath3("report3_" + reportID);
            saveBitmapForArchive(getBitmap(3), report.getImagePath3());
        }
        if (haveImage) {
            report.save();
        }
        // The second save ran only when image paths were set.
        return reportID;
    }

    /**
     * Writes the report as XML: a Type element, one element per item (titled by editor label, or
     * by xmlTitle when set), a report-by element after the first item, and each image as Base64
     * text under Bilde1 to Bilde3. The text goes to the same base name as the PDF and is also
     * returned. Values are the raw item values, so t2 and checkboxes carry option ids.
     */
    private String getXML() {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<HSEQ>\n");

        xml.append("<Type>");
        xml.append(reportTitle);
        xml.append("</Type>\n");

        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem item = reportItemList.get(i);
            HSEQField field = editorMap.get(item.getDbId());
            String title = item.getTitle();
            if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
            }
            // A non-empty xmlTitle overrides both the editor label and the item title.
            if (item.getXmlTitle() != null && item.getXmlTitle().length() > 0) {
                title = item.getXmlTitle();
            }
            String value = item.getValue();
            String fieldStrs = XMLUtils.getFieldXML(title, value);
            xml.append(fieldStrs);
            // The report-by tag is the camel-cased ReportBy string. First and last name are joined
            // without a space here, unlike in the e-mail and PDF.
            if (i == 0) {
                // write reportby
                String tag = XMLUtils
                        .toCamelCase(getString(R.string.ReportBy));
                xml.append("<" + tag + ">");
                xml.append(sph
                        .getValue(SharedPreferencesHelper.SETTING1)
                        + sph.getValue(SharedPreferencesHelper.SETTING2)
                );
                xml.append("</" + tag + ">\n");
            }
        }
        // add images
        if (report.imagePath1 != null && report.imagePath1.length() > 0) {
            // Images are read from CommonUtil.getBaseImagesPath plus the archive name set by
            // saveReport.
            xml.append(
                    XMLUtils.getFieldXML("Bilde1",
                            XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath1 + ".jpg"))
            );
        }
        if (report.imagePath2 != null && report.imagePath2.length() > 0) {
            xml.append(
                    XMLUtils.getFieldXML("Bilde2",
                            XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath2 + ".jpg"))
            );
        }
        if (report.imagePath3 != null && report.imagePath3.length() > 0) {
            xml.append(
                    XMLUtils.getFieldXML("Bilde3",
                            XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath3 + ".jpg"))
            );
        }
        xml.append("</HSEQ>");
        // save xml to file
        try {
            // A failed write is only logged; the XML text is still returned.
            File xmlFile = new File(getFileName(".xml"));
            PrintWriter pw = new PrintWriter(xmlFile);
            pw.print(xml.toString());
            pw.close();
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
        }
        return xml.toString();
    }

    /**
     * Builds the plain-text e-mail body: the head text, the title, one "title : value" line per
     * item, a report-by line after the first item, and the footer with the app name. As a side
     * effect it writes the XML, when enabled, and the PDF, which sentEmail attaches afterwards, so
     * this must run before the attachments are added.
     */
    private String getEmailBody() {
        StringBuffer emailBody = new StringBuffer();
        emailBody.append(getResources().getString(R.string.mailHead));
        emailBody.append("\n\n");
        emailBody.append(reportTitle);
        emailBody.append("\n");
        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem item = reportItemList.get(i);
            HSEQField field = editorMap.get(item.getDbId());
            String title = item.getTitle();
            if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
            }
            emailBody.append(title);
            emailBody.append(" : ");
            // t2 holds an option id, so the utility turns it back into a label for the reader.
            if (item.getDbId().equals("t2")) {
                emailBody.append(HSEQReportsUtils.getValueByDbId("t2", item.getValue(), sph, report.getAttr2()));
                emailBody.append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.textfield || item.getFieldType() == FieldTypeEnum.largetext) {
                emailBody.append(item.getValue() != null ? item.getValue() : "");
                emailBody.append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                emailBody.append(item.getValue() != null ? item.getValue() : "");
                emailBody.append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                // no value is written for this field type
            } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                emailBody.append(item.getValue() != null ? item.getValue() : "");
                emailBody.append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.checkbox) {
                // Checkboxes show the comma-separated labels kept by the tag listener, not the id
                // string.
                emailBody.append(item.getCheckboxStrings());
                emailBody.append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.gps) {
                emailBody.append(item.getValue() != null ? item.getValue() : "");
                emailBody.append("\n");
            }

            // The reporter name goes right after the first item, matching the XML and the PDF.
            if (i == 0) {
                emailBody.append(getString(R.string.ReportBy));
                emailBody.append(" : ");
                emailBody.append(sph.getValue(SharedPreferencesHelper.SETTING1) +
                        " " + sph.getValue(SharedPreferencesHelper.SETTING2));
                emailBody.append("\n");
            }
        }
        emailBody.append("\n\n");
        // The «APP NAME» placeholder in the footer resource is replaced with the configured app
        // name.
        String bottom = getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME);
        emailBody.append(bottom);
        if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
            getXML();
        }
        // The PDF is rebuilt on every call from the current items and image paths.
        generaterPDF();
        return emailBody.toString();
    }

    /**
     * Sending a email to pre-set address
     */
    private void sentEmail() {
        // Saves and marks the report sent on the device, then opens a mail chooser. The recipients
        // come from SETTING4, with the subject, the text body and the PDF, plus the XML when
        // enabled, attached.
        saveReport();
        report.setSent(); // sent to device db
        report.save();

        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        // Several recipients are separated by ";". For example, two addresses joined by ";" give a
        // two-element array. An empty setting leaves the recipient field for the user.
        String address = sph
                .getValue(SharedPreferencesHelper.SETTING4);

        if (address != null && address.length() > 0) {
            if (address.indexOf(";") > -1) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, address.split(";"));
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }
        }

        // The subject resource's «APP NAME» placeholder is replaced with the configured app name.
        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // getEmailBody writes the PDF and XML, so it must run before the file Uris below are
        // built.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());

        // Same name as generaterPDF used, because both call getFileName with the same title and
        // report date.
        File file = new File(getFileName(".pdf"));

        Log.d("file", file.getAbsolutePath());
        uris.add(FileUtils.getUriForFile(this, file));
        // Add XML file
        if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
            Uri xmlUri = FileUtils.getUriForFile(this, new File(
                    getFileName(".xml")));
            uris.add(xmlUri);
        }
        // The PDF is always added, so this holds each time.
        if (uris.size() > 0) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // The chooser result comes back under REQ_CODE_EMAIL, which onActivityResult turns into
        // the success notice and closing of the screen.
        startActivityForResult(
                Intent.createChooser(emailIntent,
                        "Email:"), REQ_CODE_EMAIL);

    }

    /**
     * Output path: TARGET_BASE_PATH plus the filtered "title date" plus the given suffix. The
     * directory is created if needed. The PDF and XML share the base name, and two reports of the
     * same form with the same date text get the same names.
     */
    private String getFileName(String postfix) {
        File fileDir = new File(Utils.TARGET_BASE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The date is the one saveItems copied from t1. filenameFilter adjusts the text to make
        // the file name.
        String fileName = CommonUtil.filenameFilter(reportTitle + " "
                + report.getDate());
        return Utils.TARGET_BASE_PATH + fileName + postfix;
    }

    /**
     * Handles returns from the mail chooser, the photo editor, the camera, the large text editors
     * and the gallery, in that order. Camera and large-text results are handled before the
     * null-intent check. Gallery results need the returned intent's data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any return from the mail chooser, including a cancel, shows success and closes the
        // screen with RES_CODE_FINISH after 2.5 seconds.
        if (requestCode == REQ_CODE_EMAIL) {
            SVProgressHUD.showInViewWithoutIndicator(this, SVProgressHUD.Style.SUCCESS, getString(R.string.successToDatabase), 2500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(ReportsArchiveActivity.RES_CODE_FINISH);
                    finish();
                }
            }, 2500);
            return;
        } else if (requestCode == EDIT_PHOTO) {
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory for the re-read
            // edited image.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inJustDecodeBounds = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inInputShareable = true;
            try {
                // A saved report edits its archive file; an unsaved one edits the working file for
                // the current slot.
                String filepath = "";
                if (report != null && report.getId() > 0) {
                    filepath = AppConfiguration.FILE_PATH
                            + (imageIndex == 1 ? report.getImagePath1()
                            : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
                } else {
                    filepath = AppConfiguration.FILE_PATH + "hseq"
                            + imageIndex + index + ".jpg";
                }
                // The editor's output ends in "_edit.jpg", which is used when present, with the
                // unedited file as the fallback. For example, "report2_42.jpg" is looked up first
                // as "report2_42_edit.jpg".
                filepath = filepath.replace(".jpg", "_edit.jpg");
                Bitmap b = BitmapFactory.decodeFile(filepath, opt);
                if (b == null) {
                    filepath = filepath.replace("_edit.jpg", ".jpg");
                    b = BitmapFactory.decodeFile(filepath, opt);
                }

                // Writes the edited bitmap into the slot's working file, and saveReport then
                // copies it to the archive name.
                haveImage = true;
                switch (imageIndex) {
                    case 1:
                        imageView1.setImageBitmap(b);
                        break;
                    case 2:
                        imageView2.setImageBitmap(b);
                        break;
                    case 3:
                        imageView3.setImageBitmap(b);
                        break;

                    default:
                        break;
                }
                saveBitmap(b);
                saveReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK ) {
            // The camera result is read from the fixed Pic.jpg that addImage prepared. The intent
            // can be null here.
            File photoDirecroty = new File(FileUtils.getFileDir());
            File photoFile = new File(photoDirecroty.getPath(), "Pic.jpg");
            pickedImage(DisplayUtils.getInstance()
                    .getBitmapFromCameraFile(photoFile));
        }
        // Large text editors return their text in the "value" extra. The form scrolls back after
        // layout through post.
        if (requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView_Y);
                }
            });

            // Codes of 1000 or more not in the map are ignored.
            EditText editTextX = mapLargeEditText.get(requestCode);
            if (editTextX != null) {
                String text = intent.getExtras().get("value").toString();
                editTextX.setText(text);
                editTextX.requestFocus();
            }
            return;
        }
        // The gallery branch below needs the intent's data Uri.
        if (intent == null) {
            return;
        }

        // The chosen image is decoded by DisplayUtils and stored in slot imageIndex.
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            Uri selectedImage = intent.getData();
            pickedImage(DisplayUtils.getInstance().getBitmapFromGalleryUri(this, selectedImage));
        }
    }

    /**
     * Stores a new picture in slot imageIndex. It writes the working file, shows the thumbnail,
     * hides this slot's add button, reveals the next one and sets the slot's flag to "YES". Slot 3
     * reveals no further button. A null bitmap changes nothing.
     */
    private void pickedImage(Bitmap b) {
        if (b == null) {
            Log.w("checkImages", "NULL bitmap");
            return;
        }
        // The file is written before the flag, so saveReport never finds a flag without a working
        // file from this call.
        saveBitmap(b);
        haveImage = true;
        switch (imageIndex) {
            case 1:
                imageView1.setImageBitmap(b);
                imageView1.setVisibility(View.VISIBLE);
                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);
                sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
                sph.commit();
                break;
            case 2:
                imageView2.setImageBitmap(b);
                imageView2.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);
                sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
                sph.commit();
                break;
            case 3:
                imageView3.setImageBitmap(b);
                imageView3.setVisibility(View.VISIBLE);
                imageButton3.setVisibility(View.GONE);
                sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
                sph.commit();
                break;

            default:
                break;
        }
    }

    /**
     * Writes the bitmap as full-quality JPEG to the working file "hseq" + slot + form index +
     * ".jpg". For example, slot 2 of form 5 gives "hseq25.jpg". Failures are only logged.
     */
    private void saveBitmap(Bitmap b) {
        try {
            String savePath = AppConfiguration.FILE_PATH;
            String fileName = "hseq" + imageIndex + index + ".jpg";
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String imgPath = AppConfiguration.FILE_PATH + fileName;
            // The slot's old "_edit" file is deleted, so onActivityResult does not prefer a stale
            // edit over this newer image.
            File destFile = new File(imgPath.replace(".jpg", "_edit.jpg"));
            destFile.delete();
            FileOutputStream fos = new FileOutputStream(new File(imgPath));
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    /**
     * Writes the bitmap as full-quality JPEG to FILE_PATH + name + ".jpg". saveReport supplies
     * archive names such as "report1_42". Failures are only logged.
     */
    private void saveBitmapForArchive(Bitmap b, String filePath) {
        try {
            File file = new File(AppConfiguration.FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            String imgPath = AppConfiguration.FILE_PATH + filePath + ".jpg";
            FileOutputStream fos = new FileOutputStream(new File(imgPath));

            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    /**
     * Reads the working file of a slot for this form. It returns null, after logging, when the
     * file is missing or unreadable.
     */
    private Bitmap getBitmap(int position) {
        String imageLocation = AppConfiguration.FILE_PATH + "hseq" + position + index + ".jpg";
        File imageFile = new File(imageLocation);
        try {
            URL imageUrl = imageFile.toURL();
            // try-with-resources closes the stream after decoding.
            try (InputStream in = imageUrl.openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.d("getBitmap", e.getMessage());
        }
        return null;
    }

    /**
     * Fills a date field from a date picker, and for datetime fields from a following 24-hour time
     * picker. Both pickers start at the current date and time, read when the dialog opens.
     */
    private void showDateDialog(final EditText editText, final TextFieldTypeEnum textfieldType) {
        hideKeyboard();

        // Calendar months are zero-based, which is the form DatePickerDialog takes.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int date = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only the date fields are set. The time of day stays current but is not shown for
                // date-only fields.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                Date date = calendar.getTime();
                // The date text comes from Utils.formatDate with the "no" locale code. For
                // datetime fields it is replaced again once a time is picked.
                editText.setText(Utils.formatDate("no", date));
                if (textfieldType == TextFieldTypeEnum.datetime) {
                    final String dateOnlyString = Utils.formatDate("no", date);
                    new FixTimePickerDialog(
                            datePicker.getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker,
                                                      int hour, int minute) {
                                    // Hours and minutes are zero-padded. For example, 9 and 5 give
                                    // "09:05".
                                    String hourStr = Integer
                                            .toString(hour);
                                    if (hourStr.length() == 1) {
                                        hourStr = "0" + hourStr;
                                    }
                                    String minuteStr = Integer
                                            .toString(minute);
                                    if (minuteStr.length() == 1) {
                                        minuteStr = "0" + minuteStr;
                                    }

                                    String text = dateOnlyString + " " + hourStr + ":"
                                            + minuteStr;
                                    editText.setText(text);
                                }

                            }, hour, minute, true
                    ).show();
                }
            }
        };
        // The picker starts on today.
        new FixDatePickerDialog(this, listener, year, month, date).show();

    }

    /**
     * Worker for sending. With database sending off it skips the network and still reports
     * success, which leads to the e-mail path in mHandler.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Any exception from getData, including a failed image upload, becomes message 0.
                if (AppConfiguration.SEND_TO_DB) {
                    getData();
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Worker for offline storing. It saves, builds the PDF when e-mail is on, and reports message
     * 2 so mHandler records the pending upload state.
     */
    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Runs saveReport and generaterPDF off the main thread.
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    generaterPDF();
                }
                msg.what = 2;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Downloads the receiver list for this UID, caches it under EMAILS_JSON and sends message 3 so
     * parseJson refills the spinner. On failure the message carries 12, which matches none of the
     * handler's cases, so the spinner keeps the list parsed from the cache.
     */
    private class LoadEmailsThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                HttpsURLConnectionHelper client = new HttpsURLConnectionHelper();
                String urlStr = "https://www.portal.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID;
                // The request passes the UID in the query and sends an empty body.
                emailJson = client.getPostData(urlStr, "");
                sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                sph.commit();
                msg.what = 3;
            } catch (Exception e) {
                msg.what = 12;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Builds the A4 PDF report. It has a title and logo header, a two-column table of short
     * fields, a one-column table of checkbox and large text fields, an approval block, a signature
     * block and a footer note. The map and images follow. Document and I/O errors are printed, and
     * the document is closed in every case. Image cells read the archive files named by
     * saveReport.
     */
    private void generaterPDF() {
        Document document = new Document(PageSize.A4);
        // With numbering on, iText prints "Page: " followed by the page number as the footer of
        // each page.
        HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
        footer.setBorder(Rectangle.NO_BORDER);
        document.setFooter(footer);
        try {
            String fileName = getFileName(".pdf");

            PdfWriter pdf = PdfWriter.getInstance(document, new FileOutputStream(fileName));

            Watermark event = new Watermark();
            pdf.setPageEvent(event);
            pageNumberForPDF = 1;

            document.open();

            // The page count follows the highest image slot: 0 gives 1, 1 or 2 give 2, and 3 gives
            // 3.
            if (imageNumber == 0) {
                document.setPageCount(1);//set the page count
            } else if (imageNumber <= 2) {
                document.setPageCount(2);//set the page count
            } else if (imageNumber == 3) {
                document.setPageCount(3);//set the page count
            }

            PdfPTable table = null;
            PdfPCell cell = null;
            // A4 is 595 points wide, so the tables get 595 - 72 = 523 points.
            float headWidth = document.getPageSize().getWidth() - 72.0f;
            // Title and logo share the width 25:7. Of 523 points, about 409 go to the title and
            // about 114 to the logo.
            float[] widths = new float[]{25f, 7f};
            table = new PdfPTable(widths);
            table.setTotalWidth(headWidth);
            table.setLockedWidth(true);

            Phrase headPhrase = new Phrase(this.reportTitle, boldFont22);
            cell = new PdfPCell(headPhrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // The logo drawable is encoded to bytes by the base class helper and embedded as an
            // iText image.
            ByteArrayOutputStream stream = getImageStream(getResources(), R.drawable.logo300_normal);

            Image logoImg = Image.getInstance(stream.toByteArray());
            cell = new PdfPCell(logoImg, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            document.add(table);

            // Same 523-point width as the header, so the tables line up.
            float itemWidth = document.getPageSize().getWidth() - 72.0f;
            Phrase p = null;
            table = new PdfPTable(2);
            table.setTotalWidth(itemWidth);
            table.setLockedWidth(true);

            for (int i = 0; i < reportItemList.size(); i++) {
                ReportItem item = reportItemList.get(i);
                // Short fields fill a two-column grid, two per row, in list order. Checkbox and
                // large text fields go into the wider table below.
                if (item.getFieldType() == FieldTypeEnum.textfield
                        || item.getFieldType() == FieldTypeEnum.spinner
                        || item.getFieldType() == FieldTypeEnum.radiobutton
                        || item.getFieldType() == FieldTypeEnum.gps) {

                    p = new Phrase();
                    HSEQField field = editorMap.get(item.getDbId());
                    String title = item.getTitle();
                    if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                        title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                    p.add(new Chunk(title + " : ", boldFont10));

                    String value = "";
                    if (item.getValue() != null) {
                        value = item.getValue();
                    }
                    // t2 holds an option id, which is turned into its label for the PDF.
                    if (item.getDbId().equals("t2")) {
                        value = HSEQReportsUtils.getValueByDbId("t2", value, sph, report.getAttr2());
                    }

                    p.add(new Chunk(value, font10));

                    cell = new PdfPCell(p);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);

                    // The report-by cell follows the first item only when that item is one of the
                    // short types.
                    if (i == 0) {
                        p = new Phrase();
                        p.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
                        String hsr = sph
                                .getValue(SharedPreferencesHelper.SETTING1)
                                + " "
                                + sph
                                .getValue(SharedPreferencesHelper.SETTING2);
                        p.add(new Chunk(hsr, font10));
                        cell = new PdfPCell(p);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);
                    }
                }
            }
            // iText drops an incomplete last row, so an odd field count is filled with an empty cell.
            table.completeRow();
            document.add(table);

            // Spacer between the tables.
            document.add(new Paragraph("  "));

            table = new PdfPTable(1);
            table.setTotalWidth(itemWidth);
            table.setLockedWidth(true);
            // One full-width cell per checkbox or large text item, with the title, a blank line,
            // then the labels or text.
            for (int i = 0; i < reportItemList.size(); i++) {
                ReportItem item = reportItemList.get(i);
                if (item.getFieldType() == FieldTypeEnum.checkbox) {
                    HSEQField field = editorMap.get(item.getDbId());
                    String title = item.getTitle();
                    if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                        title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                    p = new Phrase();
                    p.add(new Chunk(title, boldFont10));
                    p.add(new Chunk("\n\n"));
                    p.add(new Chunk(item.getCheckboxStrings(), font10));
                    cell = new PdfPCell(p);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);
                } else if (item.getFieldType() == FieldTypeEnum.largetext) {
                    HSEQField field = editorMap.get(item.getDbId());
                    String title = item.getTitle();
                    if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                        title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                    p = new Phrase();
                    p.add(new Chunk(title, boldFont10));
                    p.add(new Chunk("\n\n"));
                    p.add(new Chunk(item.getValue() != null ? item.getValue() : "", font10));
                    cell = new PdfPCell(p);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);
                }
            }
            document.add(table);

            document.add(new Paragraph(" "));
            p = new Phrase(getString(R.string.pdf10), boldFont12);
            document.add(p);

            table = new PdfPTable(2);
            table.setTotalWidth(itemWidth);
            table.setLockedWidth(true);

            p = new Phrase();

            // Forms 3 and 6 use the pdf12 heading instead of pdf1. The run of newlines leaves room
            // for handwriting.
            if (index == 3 || index == 6) {
                p.add(new Chunk(getString(R.string.pdf12), boldFont10));
            } else {
                p.add(new Chunk(getString(R.string.pdf1), boldFont10));
            }
            p.add(new Chunk("\n\n\n\n\n\n\n\n"));

            cell = new PdfPCell(p);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);

            table.addCell(cell);

            p = new Phrase();
            p.add(new Chunk(getString(R.string.pdf2), boldFont10));
            p.add(new Chunk("\n\n\n\n"));
            cell = new PdfPCell(p);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            p = new Phrase();
            p.add(new Chunk(getString(R.string.pdf3), boldFont10));
            p.add(new Chunk("\n\n\n\n"));

            cell = new PdfPCell(p);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            p = new Phrase();
            p.add(new Chunk(getString(R.string.pdf4), boldFont10));
            p.add(new Chunk("\n\n\n\n\n\n\n\n"));

            cell = new PdfPCell(p);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);

            table.addCell(cell);
            document.add(table);
            document.add(new Paragraph("  "));

            // Signature section
            float[] colwidth = new float[]{2, 2, 0.5f, 2, 2};
            // Five columns in the ratio 2:2:0.5:2:2: label, signature line, gap, label, line. Of
            // 523 points, each wide column gets about 123 and the gap about 31.
            table = new PdfPTable(colwidth);
            // Cells added through the default cell get only a bottom border, which draws the line
            // to sign on.
            table.getDefaultCell().setBorder(Rectangle.BOTTOM);
            table.setTotalWidth(itemWidth);
            table.setLockedWidth(true);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            String string = getResources().getString(R.string.pdf5);
            cell = new PdfPCell(new Phrase(string, boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            // The line for the pdf5 label.
            table.addCell(new Phrase("\n", font8));

            cell = new PdfPCell(new Phrase("  ", boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            string = getResources().getString(R.string.pdf6);
            cell = new PdfPCell(new Phrase(string, boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            table.addCell(new Phrase("\n", font8));

            // A thin blank row across all five columns separates the two signature rows.
            cell = new PdfPCell(new Phrase("  ", font5));
            cell.setColspan(5);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            string = getResources().getString(R.string.pdf7);
            cell = new PdfPCell(new Phrase(string, boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            table.addCell(new Phrase("\n", font10));

            cell = new PdfPCell(new Phrase("  ", boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            string = getResources().getString(R.string.pdf8);
            cell = new PdfPCell(new Phrase(string, boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);

            table.addCell(new Phrase("\n", font10));

            document.add(table);
            document.add(new Paragraph("  "));
            // CUSTOM_MAIL_PDF chooses between the app footer text and a red warning note.
            if (AppConfiguration.CUSTOM_MAIL_PDF) {
                String bottom = getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME);
                document.add(new Paragraph(bottom, font10));
            } else {
                // 9-point text in the bold base font's family and style, coloured red.
                Font font = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
                font.setColor(Color.RED);
                document.add(new Paragraph(getResources().getString(R.string.pdf9), font));
            }

            // Map snapshot and attached images
            if (mapSnapshot != null || (report.imagePath1 != null && report.imagePath1.length() > 0) ||
                    (report.imagePath2 != null && report.imagePath2.length() > 0) ||
                    (report.imagePath3 != null && report.imagePath3.length() > 0)) {
                // The image section appears only when there is a map snapshot or at least one
                // image path.
                document.add(new Paragraph(" \n\n"));
                // Each image sits in the middle of three columns in the ratio 0.2:2:0.2, so it
                // takes about 83 percent of the table width, with a blank cell on each side.
                table = new PdfPTable(new float[]{0.2f, 2f, 0.2f});
                Image i1, i2, i3;
                // The shared blank cell used for both side columns of every image row.
                PdfPCell c = new PdfPCell(new Phrase(" ", boldFont10));
                c.setBorder(Rectangle.NO_BORDER);

                // Map snapshot
                if (mapSnapshot != null) {
                    // The map image is compressed to JPEG in memory and placed first.
                    ByteArrayOutputStream mapByteArray = new ByteArrayOutputStream();
                    mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, mapByteArray);
                    Image mapImage = Image.getInstance(mapByteArray.toByteArray());
                    table.addCell(c);
                    PdfPCell mapCell = new PdfPCell(mapImage, true);
                    mapCell.setPadding(3);
                    mapCell.setBorder(Rectangle.NO_BORDER);
                    mapCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(mapCell);
                    table.addCell(c);
                }

                if (report.imagePath1 != null && report.imagePath1.length() > 0) {
                    // Image files are read from the archive names, so saveReport must have run
                    // before the PDF is built.
                    i1 = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath1 + ".jpg");
                    table.addCell(c);
                    PdfPCell cell1 = new PdfPCell(i1, true);
                    cell1.setPadding(3);
                    cell1.setBorder(Rectangle.NO_BORDER);
                    cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell1);
                    table.addCell(c);
                }
                if (report.imagePath2 != null && report.imagePath2.length() > 0) {
                    i2 = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath2 + ".jpg");
                    table.addCell(c);
                    PdfPCell cell2 = new PdfPCell(i2, true);
                    cell2.setPadding(3);
                    cell2.setBorder(Rectangle.NO_BORDER);
                    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell2);
                    table.addCell(c);
                }
                if (report.imagePath3 != null && report.imagePath3.length() > 0) {
                    i3 = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath3 + ".jpg");
                    table.addCell(c);
                    PdfPCell cell3 = new PdfPCell(i3, true);
                    cell3.setPadding(3);
                    cell3.setBorder(Rectangle.NO_BORDER);
                    cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell3);
                    table.addCell(c);
                }

                document.add(table);
            }

        } catch (DocumentException e) {
            // The error is printed and the document is closed below, which may leave an incomplete
            // file.
            System.err.println(e.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }

        document.close();
    }


    /**
     * Google Maps integration
     */
    private LatLng latLngCoordinates;

    /**
     * Keeps the map, shows the overlay, and for a report with stored coordinates places a marker
     * and moves the camera there. Text that does not parse as numbers is printed and no marker is
     * placed.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        overlayMap.setVisibility(View.VISIBLE);
        // lat and lon are stored as decimal strings by detectedLocation.
        if (report.lat != null && report.lon != null) {
            try {
                double latitude = Double.parseDouble(report.lat);
                double longitude = Double.parseDouble(report.lon);

                latLngCoordinates = new LatLng(latitude, longitude);
                map.addMarker(new MarkerOptions().position(latLngCoordinates).title(""));
                moveCameraToPosition(latLngCoordinates);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Animates the camera to the point at zoom level 14, about street scale.
     */
    private void moveCameraToPosition(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(14)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Finds the device position. A busy indicator is shown first. The last known network location
     * is tried, then the last GPS location, and a reading with a zero latitude or longitude counts
     * as missing. Without a usable reading, GPS updates are requested and the first usable one is
     * applied. The indicator closes when reverse geocoding completes.
     */
    View.OnClickListener gpsDetectListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SVProgressHUD.showInView(QuickReportActivity.this, SVProgressHUD.Style.PROGRESS, null);
            // The location service is fetched once and reused on later taps.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            }
            Criteria criteria = new Criteria();
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            // Cached readings answer at once, so no update request is needed when one exists.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                // A listener of an earlier tap that got no fix is removed before the new one.
                stopLocationUpdates();
                // The listener ignores empty or zero readings. It applies the first real one, then
                // removes itself.
                locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                            return;
                        }
                        // Updates
                        detectedLocation(location.getLatitude(), location.getLongitude());
                        stopLocationUpdates();
                    }
                };
                // Updates come from GPS, with no minimum time and a minimum distance of 1 metre.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 1.f, locationListener);
            } else {
                detectedLocation(location.getLatitude(), location.getLongitude());
            }

        }

    };

    /**
     * Stores the coordinates on the report as strings, moves the single marker and the camera,
     * then reverse-geocodes on the thread pool. On completion the busy indicator closes and the
     * address text and report.address are set. It uses map, so it needs onMapReady to have run.
     */
    private void detectedLocation(double latitude, double longitude) {
        // Double.toString keeps full precision, which onMapReady parses back.
        report.lat = Double.toString(latitude);
        report.lon = Double.toString(longitude);

        latLngCoordinates = new LatLng(latitude, longitude);

        map.clear();
        map.addMarker(new MarkerOptions().position(latLngCoordinates).title(""));
        moveCameraToPosition(latLngCoordinates);

        // Runs on THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks. The
        // completion callback updates the views.
        new ReverseGeocodingTask(this, new ReverseGeocodingTask.ReverseGeocodingListener() {
            @Override
            public void onCompletion(String result) {
                SVProgressHUD.dismiss(QuickReportActivity.this);
                editTextAddress.setText(result);
                report.address = result;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLngCoordinates);
    }


    /**
     * Removes the pending location listener so it no longer calls into this screen after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        // Updates still waiting for a fix end with the screen.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Unregisters the current location listener if both it and the manager exist. Errors are only
     * printed.
     */
    private void stopLocationUpdates() {
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the location: it nulls the report's coordinates and address, removes the marker when
     * the map is loaded and empties the address field. clearReport also calls it for gps items.
     */
    View.OnClickListener gpsClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //Clear marker as well
            report.lat = null;
            report.lon = null;
            report.address = null;
            if (map != null) {
                map.clear();
            }
            editTextAddress.setText(null);
        }
    };

}
