package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.sja.SignatureView;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * Fills in an internal audit from a template (extra "iaEditor"), or reopens a saved one (extra "ia").
 * Signatures are stored as file names in FILE_PATH; a checkpoint photo as a name whose file is
 * FILE_PATH + name + ".jpg" (what IAMainFragment uploads).
 */
public class IAActivity extends BaseHSEQActivity {
    private static final int SELECT_IMAGE = 2, CAPTURE_IMAGE = 3;

    private IAEditor iaEditor;
    private IA ia;
    private EditText editTextDate, editTextCompany, editTextLocation, editTextName, editTextParti, editTextConclusion;
    private Spinner spinnerReceiver;
    private List<Mails> mailsList = new ArrayList<Mails>();
    private ImageView imageViewSignature1, imageViewSignature2;
    private String signature1 = "", signature2 = "";
    private final List<Row> rows = new ArrayList<Row>();
    /** The row whose photo is being picked. */
    private int photoRow = -1;

    /** One template checkpoint on screen, with the stored answer it was opened with. */
    private static class Row {
        View view;
        RadioGroup group;
        Spinner cause;
        EditText comment;
        ImageView photo;
        Checkpoint saved;
        String imagePath = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iaEditor = (IAEditor) getIntent().getSerializableExtra("iaEditor");
        if (iaEditor == null) {
            finish();
            return;
        }
        ia = (IA) getIntent().getSerializableExtra("ia");
        if (ia != null) {
            ia.setTransient(false);
        }
        if (savedInstanceState != null) {
            photoRow = savedInstanceState.getInt("photoRow", -1);
        }
        DisplayUtils.init(this);
        setContentView(R.layout.ia_activity);
        ((TextView) findViewById(R.id.textViewTitle)).setText(getIATitle());
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        editTextCompany = (EditText) findViewById(R.id.editTextCompany);
        editTextLocation = (EditText) findViewById(R.id.editTextLocation);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextParti = (EditText) findViewById(R.id.editTextParti);
        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        spinnerReceiver = (Spinner) findViewById(R.id.spinnerReceiver);
        imageViewSignature1 = (ImageView) findViewById(R.id.imageViewSignature1);
        imageViewSignature2 = (ImageView) findViewById(R.id.imageViewSignature2);

        if (ia == null) {
            editTextDate.setText(Utils.formatDate("en", new Date()));
            editTextCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
            editTextName.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
        } else {
            editTextDate.setText(ia.getDate());
            editTextCompany.setText(ia.getCompany());
            editTextLocation.setText(ia.getLocation());
            editTextName.setText(ia.getName());
            editTextParti.setText(ia.getParti());
            editTextConclusion.setText(ia.getConclusion());
            signature1 = ia.getSignature1() != null ? ia.getSignature1() : "";
            signature2 = ia.getSignature2() != null ? ia.getSignature2() : "";
            showImage(imageViewSignature1, signature1);
            showImage(imageViewSignature2, signature2);
        }

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            findViewById(R.id.layoutReceiver).setVisibility(View.VISIBLE);
            mailsList = HSEQReportsUtils.getReceiverList(sph);
            List<String> names = HSEQReportsUtils.getReceiverFullNameList(sph);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerReceiver.setAdapter(adapter);
            String settingId = ia != null ? ia.getSettingIdReceiver() : sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER);
            int i = HSEQReportsUtils.getReceiverIndexBySettingId(mailsList, settingId, sph);
            if (i > 0) {
                spinnerReceiver.setSelection(i);
            }
        }

        addRows();

        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        imageViewSignature1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureDialog(1);
            }
        });
        imageViewSignature2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureDialog(2);
            }
        });
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(false);
                CommonUtil.showToast(IAActivity.this, getString(R.string.ia_saved));
            }
        });
        findViewById(R.id.buttonComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("photoRow", photoRow);
    }

    private String getIATitle() {
        return HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue();
    }

    /** One row per template checkpoint, filled from the stored checkpoint with the same dbId. */
    private void addRows() {
        LinearLayout container = (LinearLayout) findViewById(R.id.layoutCheckpoints);
        List<Checkpoint> saved = new ArrayList<Checkpoint>();
        if (ia != null && ia.getId() > 0) {
            saved.addAll(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId()));
        }
        List<IACheckpoint> checkpoints = iaEditor.getCheckpoints() != null ? iaEditor.getCheckpoints() : new ArrayList<IACheckpoint>();
        for (int i = 0; i < checkpoints.size(); i++) {
            IACheckpoint cp = checkpoints.get(i);
            final Row row = new Row();
            final int index = i;
            row.view = getLayoutInflater().inflate(R.layout.ia_checkpoint_row, container, false);
            // Every row repeats the same ids, so the rows keep no view state of their own.
            row.view.setSaveFromParentEnabled(false);
            row.view.setTag(i);
            row.group = (RadioGroup) row.view.findViewById(R.id.radioGroupAnswer);
            row.cause = (Spinner) row.view.findViewById(R.id.spinnerCause);
            row.comment = (EditText) row.view.findViewById(R.id.editTextComment);
            row.photo = (ImageView) row.view.findViewById(R.id.imageViewPhoto);
            ((TextView) row.view.findViewById(R.id.textViewCheckpoint)).setText((i + 1) + ". "
                    + HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
            row.group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    row.cause.setVisibility(checkedId == R.id.rbNo ? View.VISIBLE : View.GONE);
                }
            });
            View.OnClickListener photoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhotoDialog(index);
                }
            };
            row.view.findViewById(R.id.buttonPhoto).setOnClickListener(photoListener);
            row.photo.setOnClickListener(photoListener);

            for (Iterator<Checkpoint> it = saved.iterator(); it.hasNext(); ) {
                Checkpoint c = it.next();
                if (String.valueOf(c.getDbId()).equals(String.valueOf(cp.getId()))) {
                    row.saved = c;
                    it.remove();
                    break;
                }
            }
            if (row.saved != null) {
                int answer = row.saved.getCheckpoint();
                if (answer >= 1 && answer <= 3) {
                    row.group.check(answer == 1 ? R.id.rbYes : (answer == 2 ? R.id.rbNo : R.id.rbNa));
                }
                if (row.saved.getCpIndex() >= 0 && row.saved.getCpIndex() < row.cause.getCount()) {
                    row.cause.setSelection(row.saved.getCpIndex());
                }
                row.comment.setText(row.saved.getComment());
                row.imagePath = row.saved.getImagePath() != null ? row.saved.getImagePath() : "";
                showImage(row.photo, row.imagePath.length() > 0 ? row.imagePath + ".jpg" : "");
            }
            container.addView(row.view);
            rows.add(row);
        }
    }

    /** Shows FILE_PATH + fileName in the view; an empty name clears it (a checkpoint photo is then hidden). */
    private void showImage(ImageView view, String fileName) {
        Bitmap b = null;
        if (fileName != null && fileName.length() > 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            b = BitmapFactory.decodeFile(AppConfiguration.FILE_PATH + fileName, opt);
        }
        view.setImageBitmap(b);
        if (view.getId() == R.id.imageViewPhoto) {
            view.setVisibility(b != null ? View.VISIBLE : View.GONE);
        }
    }

    private void showDateDialog() {
        Calendar c = Calendar.getInstance();
        new FixDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                editTextDate.setText(Utils.formatDate("en", calendar.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Gallery or camera, as in the quick report; a row with a photo can also drop it. */
    private void showPhotoDialog(final int index) {
        photoRow = index;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.ia_photo);
        builder.setNegativeButton(R.string.ia_select_picture, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, SELECT_IMAGE);
            }
        });
        builder.setPositiveButton(R.string.ia_take_picture, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    CommonUtil.showToast(IAActivity.this, getString(R.string.ia_camera_unavailable));
                    return;
                }
                File dir = new File(FileUtils.getFileDir());
                dir.mkdirs();
                File photoFile = new File(dir, "Pic.jpg");
                try {
                    photoFile.createNewFile();
                } catch (Exception e) {
                    Log.d("IAActivity", "" + e.getMessage());
                }
                FileUtils.startActionCapture(IAActivity.this, photoFile, CAPTURE_IMAGE);
            }
        });
        if (rows.get(index).imagePath.length() > 0) {
            builder.setNeutralButton(R.string.ia_delete_photo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The file itself goes on save, so an unsaved change leaves the stored IA whole.
                    rows.get(index).imagePath = "";
                    showImage(rows.get(index).photo, "");
                }
            });
        }
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK || photoRow < 0 || photoRow >= rows.size()) {
            return;
        }
        Bitmap b = null;
        if (requestCode == CAPTURE_IMAGE) {
            b = DisplayUtils.getInstance().getBitmapFromCameraFile(new File(FileUtils.getFileDir(), "Pic.jpg"));
        } else if (requestCode == SELECT_IMAGE && intent != null && intent.getData() != null) {
            b = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, intent.getData());
        }
        if (b == null) {
            return;
        }
        String name = "ia_checkpoint_" + System.currentTimeMillis();
        if (saveJpeg(b, name + ".jpg")) {
            Row row = rows.get(photoRow);
            row.imagePath = name;
            showImage(row.photo, name + ".jpg");
        }
    }

    private void showSignatureDialog(final int number) {
        final SignatureView signatureView = new SignatureView(this);
        signatureView.setId(R.id.ia_signature_view);
        signatureView.setMinimumHeight((int) (220 * getResources().getDisplayMetrics().density));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(number == 1 ? R.string.ia_signature1 : R.string.ia_signature2)
                .setView(signatureView)
                .setPositiveButton(R.string.ia_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // OK on an empty pad removes the signature.
                        String name = "";
                        if (!signatureView.isEmpty()) {
                            name = "ia_sign" + number + "_" + System.currentTimeMillis() + ".jpg";
                            if (!saveJpeg(signatureView.getBitmap(), name)) {
                                return;
                            }
                        }
                        if (number == 1) {
                            signature1 = name;
                        } else {
                            signature2 = name;
                        }
                        showImage(number == 1 ? imageViewSignature1 : imageViewSignature2, name);
                    }
                })
                .setNeutralButton(R.string.ia_clear, null)
                .setNegativeButton(R.string.ia_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Clear keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signatureView.clear();
                    }
                });
            }
        });
        dialog.show();
    }

    private boolean saveJpeg(Bitmap b, String fileName) {
        try {
            new File(AppConfiguration.FILE_PATH).mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(AppConfiguration.FILE_PATH + fileName));
            b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e("IAActivity", "Could not save " + fileName + ": " + e);
            return false;
        }
    }

    /** Deletes FILE_PATH + oldName when it is being replaced by another name. */
    private void deleteReplaced(String oldName, String newName) {
        if (oldName != null && oldName.length() > 0 && !oldName.equals(newName)) {
            new File(AppConfiguration.FILE_PATH + oldName).delete();
        }
    }

    /** Save: upload -1, complete 0. Complete: upload 0, complete 1. Stores the IA, then its checkpoints. */
    private void save(boolean complete) {
        if (ia == null) {
            ia = new IA();
        }
        ia.setTitle(getIATitle());
        ia.setDbId(iaEditor.getId());
        ia.setDate(editTextDate.getText().toString());
        ia.setCompany(editTextCompany.getText().toString());
        ia.setLocation(editTextLocation.getText().toString());
        ia.setName(editTextName.getText().toString());
        ia.setParti(editTextParti.getText().toString());
        ia.setConclusion(editTextConclusion.getText().toString());
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            int i = spinnerReceiver.getSelectedItemPosition();
            Mails mails = i >= 0 && i < mailsList.size() ? mailsList.get(i) : null;
            ia.setEmailAddressReceiver(mails != null && mails.getEmail() != null ? mails.getEmail() : "");
            ia.setSettingIdReceiver(mails != null && mails.getSetting_id() != null ? mails.getSetting_id() : "");
        }
        deleteReplaced(ia.getSignature1(), signature1);
        deleteReplaced(ia.getSignature2(), signature2);
        ia.setSignature1(signature1);
        ia.setSignature2(signature2);
        ia.setUpload(complete ? 0 : -1);
        ia.setComplete(complete ? 1 : 0);
        ia.save();

        List<IACheckpoint> checkpoints = iaEditor.getCheckpoints();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            Checkpoint c = row.saved != null ? row.saved : new Checkpoint();
            int checked = row.group.getCheckedRadioButtonId();
            c.setIaId(ia.getId());
            c.setSort(i);
            c.setDbId(checkpoints.get(i).getId());
            c.setCheckpoint(checked == R.id.rbYes ? 1 : (checked == R.id.rbNo ? 2 : (checked == R.id.rbNa ? 3 : 0)));
            c.setCpIndex(Math.max(row.cause.getSelectedItemPosition(), 0));
            c.setComment(row.comment.getText().toString());
            if (c.getImagePath() != null && c.getImagePath().length() > 0 && !c.getImagePath().equals(row.imagePath)) {
                new File(AppConfiguration.FILE_PATH + c.getImagePath() + ".jpg").delete();
            }
            c.setImagePath(row.imagePath);
            c.save();
            row.saved = c;
        }
    }
}
