/*
 * Edits one SJA, or a QRA when the SJA is marked as one, together with its risks. onCreate takes
 * the SJA from the "sja" extra and loads its risks in sort order, or starts a new one with today's
 * date and the reporter's name, then fills the form with one inflated row per risk. The risks list
 * and the children of layoutRisks stay index-aligned, which readForm, the risk-value request codes
 * and onActivityResult rely on. Form edits reach the database only through save(), but signature
 * files are written at once, so storedSignatures decides which files to keep.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * The SJA form. No extra starts a new SJA; a Serializable "sja" extra edits that one. Risks are
 * edited inline, one row each; their colours come from SJARiskSelectorActivity. Save stores the
 * SJA and its risks (sjaId, sort 0..n-1) and deletes removed risks; Complete needs isFinished().
 */
public class SJAActivity extends BaseHSEQActivity {
	/** Request codes: REQUEST_RISK + 2 * row for riskValue, + 1 for newRiskValue. */
	private static final int REQUEST_RISK = 100;

	/**
	 * Form state shared by every method; readForm copies the screen into it before each save or
	 * completeness check.
	 */
	protected SJA sja;
	/**
	 * Entry i backs child row i of layoutRisks; adding and removing always change both together.
	 */
	private final List<Risk> risks = new ArrayList<Risk>();
	/**
	 * Stored risks removed on screen; they are deleted from the database only on the next save.
	 */
	private final List<Risk> removedRisks = new ArrayList<Risk>();
	/** The signature file names the stored SJA refers to; others drawn here are dropped if not saved. */
	private final String[] storedSignatures = new String[2];
	private EditText editTextDate, editTextName, editTextParti, editTextProjectName, editTextLocation, editTextMainTask, editTextConclusion;
	private RadioGroup radioGroupTotal;
	private LinearLayout layoutRisks;
	private ImageView imageViewSignature1, imageViewSignature2;

	/** The SJA a screen without the "sja" extra starts with. */
	protected SJA newSJA() {
		return new SJA();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_activity);
		if (getIntent().getSerializableExtra("sja") != null) {
			sja = (SJA) getIntent().getSerializableExtra("sja");
			sja.setTransient(false);
			// Loaded by the SJA's id in sort order, so rows appear as last saved.
			risks.addAll(Entity.query(Risk.class).executeOrderBySort(sja.getId()));
		} else {
			sja = newSJA();
			sja.setDate(Utils.formatDate("en", Calendar.getInstance().getTime()));
			// First and last name from settings; trim drops the joining space when one is empty,
			// so "" and "Doe" give "Doe".
			sja.setName((sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)).trim());
		}
		// Taken before anything is drawn, so later replacements can tell stored files from ones
		// drawn on this screen.
		storedSignatures[0] = sja.getSignature1();
		storedSignatures[1] = sja.getSignature2();

		editTextDate = (EditText) findViewById(R.id.editTextDate);
		editTextName = (EditText) findViewById(R.id.editTextName);
		editTextParti = (EditText) findViewById(R.id.editTextParti);
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		editTextLocation = (EditText) findViewById(R.id.editTextLocation);
		editTextMainTask = (EditText) findViewById(R.id.editTextMainTask);
		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
		radioGroupTotal = (RadioGroup) findViewById(R.id.radioGroupTotal);
		layoutRisks = (LinearLayout) findViewById(R.id.layoutRisks);
		imageViewSignature1 = (ImageView) findViewById(R.id.imageViewSignature1);
		imageViewSignature2 = (ImageView) findViewById(R.id.imageViewSignature2);

		if (sja.isQRA()) {
			// A QRA has no location, and its main task field holds comments.
			((TextView) findViewById(R.id.textViewTitle)).setText(R.string.sja_title_qra);
			findViewById(R.id.layoutLocation).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textViewMainTask)).setText(R.string.sja_comments);
		}
		editTextDate.setText(sja.getDate());
		editTextName.setText(sja.getName());
		editTextParti.setText(sja.getParti());
		editTextProjectName.setText(sja.getProjectName());
		editTextLocation.setText(sja.getLocation());
		editTextMainTask.setText(sja.getMainTask());
		editTextConclusion.setText(sja.getConclusion());
		// 1 means yes and 2 no; any other value leaves both radios unchecked.
		if (sja.getIsTotal() == 1)
			radioGroupTotal.check(R.id.radioTotalYes);
		else if (sja.getIsTotal() == 2)
			radioGroupTotal.check(R.id.radioTotalNo);
		for (Risk risk : risks)
			addRiskRow(risk);
		showSignature(imageViewSignature1, sja.getSignature1());
		showSignature(imageViewSignature2, sja.getSignature2());

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		editTextDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});
		findViewById(R.id.buttonAddRisk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new risk has id 0, so removing it before saving schedules no delete.
				Risk risk = new Risk();
				risks.add(risk);
				addRiskRow(risk);
			}
		});
		findViewById(R.id.buttonSignature1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignatureDialog(1);
			}
		});
		findViewById(R.id.buttonSignature2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignatureDialog(2);
			}
		});
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				save();
				Toast.makeText(SJAActivity.this, R.string.sja_saved, Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.buttonComplete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				complete();
			}
		});
	}

	/** Copies the screen into the SJA and its risks. */
	private void readForm() {
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		// A QRA's location field is hidden, so it is always stored empty.
		sja.setLocation(sja.isQRA() ? "" : editTextLocation.getText().toString());
		sja.setMainTask(editTextMainTask.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		int total = radioGroupTotal.getCheckedRadioButtonId();
		// An unchecked group returns -1, which is stored as 0.
		sja.setIsTotal(total == R.id.radioTotalYes ? 1 : (total == R.id.radioTotalNo ? 2 : 0));
		for (int i = 0; i < risks.size(); i++) {
			// Relies on child i being the row for risks.get(i).
			View row = layoutRisks.getChildAt(i);
			Risk risk = risks.get(i);
			risk.subtask = text(row, R.id.editTextSubtask);
			risk.desc = text(row, R.id.editTextDesc);
			risk.whichActions = text(row, R.id.editTextWhichActions);
			risk.attr1 = text(row, R.id.editTextComments);
			int performed = ((RadioGroup) row.findViewById(R.id.radioGroupActionPerformed)).getCheckedRadioButtonId();
			risk.actionPerformed = performed == R.id.radioActionYes ? 1 : (performed == R.id.radioActionNo ? 2 : 0);
		}
	}

	private static String text(View row, int id) {
		return ((EditText) row.findViewById(id)).getText().toString();
	}

	/** Stores the SJA, its risks in screen order, deletes removed risks and replaced signature files. */
	protected void save() {
		readForm();
		// The SJA is saved first, and its id is then copied into every risk.
		sja.save();
		for (Risk risk : removedRisks)
			risk.delete();
		removedRisks.clear();
		for (int i = 0; i < risks.size(); i++) {
			Risk risk = risks.get(i);
			risk.sjaId = sja.getId();
			// Sort is renumbered from screen order on every save: removing the middle of three
			// rows stores the other two with sort 0 and 1.
			risk.sort = i;
			risk.save();
		}
		String[] current = { sja.getSignature1(), sja.getSignature2() };
		for (int i = 0; i < 2; i++) {
			// A stored signature file the SJA no longer names was replaced here, so it is deleted
			// only now that the replacement is saved.
			if (storedSignatures[i] != null && storedSignatures[i].length() > 0 && !storedSignatures[i].equals(current[i]))
				new File(AppConfiguration.FILE_PATH + storedSignatures[i]).delete();
			// The saved names become the stored set, so dropUnsavedSignature and onDestroy keep
			// them.
			storedSignatures[i] = current[i];
		}
	}

	/** Marks the SJA complete and waiting for upload when isFinished(); otherwise says what is missing. */
	protected void complete() {
		readForm();
		// Only on failure are the fields checked one by one to build a comma-separated list for
		// the dialog; a QRA skips location and main task.
		if (!sja.isFinished()) {
			List<String> missing = new ArrayList<String>();
			if (empty(sja.getDate()))
				missing.add(getString(R.string.sja_date));
			if (empty(sja.getName()))
				missing.add(getString(R.string.sja_name));
			if (empty(sja.getProjectName()))
				missing.add(getString(R.string.sja_project_name));
			if (!sja.isQRA() && empty(sja.getLocation()))
				missing.add(getString(R.string.sja_location));
			if (!sja.isQRA() && empty(sja.getMainTask()))
				missing.add(getString(R.string.sja_main_task));
			if (sja.getIsTotal() <= 0)
				missing.add(getString(R.string.sja_is_total));
			if (empty(sja.getConclusion()))
				missing.add(getString(R.string.sja_conclusion));
			if (empty(sja.getSignature1()))
				missing.add(getString(R.string.sja_signature1));
			StringBuilder names = new StringBuilder();
			for (String name : missing)
				names.append(names.length() > 0 ? ", " : "").append(name);
			new AlertDialog.Builder(this).setMessage(getString(R.string.sja_missing, names.toString())).setPositiveButton(R.string.sja_ok, null).show();
			return;
		}
		// Set before save so the flags are stored together with the form.
		sja.setComplete(1);
		sja.setUpload(0);
		save();
		finish();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private void addRiskRow(final Risk risk) {
		final View row = LayoutInflater.from(this).inflate(R.layout.sja_risk_row, layoutRisks, false);
		if (sja.isQRA()) {
			((TextView) row.findViewById(R.id.textViewSubtask)).setText(R.string.sja_process_step);
			((TextView) row.findViewById(R.id.textViewDesc)).setText(R.string.sja_potential_risks);
		}
		((EditText) row.findViewById(R.id.editTextSubtask)).setText(risk.subtask);
		((EditText) row.findViewById(R.id.editTextDesc)).setText(risk.desc);
		((EditText) row.findViewById(R.id.editTextWhichActions)).setText(risk.whichActions);
		((EditText) row.findViewById(R.id.editTextComments)).setText(risk.attr1);
		// 1 checks yes, 2 checks no, and any other value leaves both unchecked.
		if (risk.actionPerformed == 1)
			((RadioGroup) row.findViewById(R.id.radioGroupActionPerformed)).check(R.id.radioActionYes);
		else if (risk.actionPerformed == 2)
			((RadioGroup) row.findViewById(R.id.radioGroupActionPerformed)).check(R.id.radioActionNo);
		showRiskValue((Button) row.findViewById(R.id.buttonRiskValue), risk.riskValue);
		showRiskValue((Button) row.findViewById(R.id.buttonNewRiskValue), risk.newRiskValue);
		row.findViewById(R.id.buttonRiskValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time because removals shift the positions of
				// later risks.
				chooseRiskValue(risks.indexOf(risk), false);
			}
		});
		row.findViewById(R.id.buttonNewRiskValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseRiskValue(risks.indexOf(risk), true);
			}
		});
		row.findViewById(R.id.buttonRemoveRisk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only stored risks need deleting, and that waits for Save.
				if (risk.id > 0)
					removedRisks.add(risk);
				// List entry and view are removed together to keep them aligned, and numberRows
				// closes the gap in the labels.
				risks.remove(risk);
				layoutRisks.removeView(row);
				numberRows();
			}
		});
		layoutRisks.addView(row);
		numberRows();
	}

	private void numberRows() {
		// Labels are 1-based: the third row shows number 3.
		for (int i = 0; i < layoutRisks.getChildCount(); i++)
			((TextView) layoutRisks.getChildAt(i).findViewById(R.id.textViewRiskNumber)).setText(getString(R.string.sja_risk_number, i + 1));
	}

	/** 1 green (OK), 2 yellow (Think), 3 red (Stop), anything else not chosen yet. */
	private void showRiskValue(Button button, int value) {
		int[] colors = { R.color.sja_risk_none, R.color.sja_risk_green, R.color.sja_risk_yellow, R.color.sja_risk_red };
		int[] labels = { R.string.sja_choose, R.string.sja_level_ok, R.string.sja_level_think, R.string.sja_level_stop };
		// Example: value 2 picks index 2, yellow with the Think label; 0 or anything outside 1..3
		// gives the neutral colour and the Choose label.
		int i = value >= 1 && value <= 3 ? value : 0;
		button.setBackgroundColor(getResources().getColor(colors[i]));
		button.setText(labels[i]);
	}

	private void chooseRiskValue(int row, boolean newValue) {
		hideKeyboard();
		// The row and field travel in the request code: row 3's new value uses 100 + 2 * 3 + 1 =
		// 107.
		startActivityForResult(new Intent(this, SJARiskSelectorActivity.class), REQUEST_RISK + 2 * row + (newValue ? 1 : 0));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Decoding 107 gives row (107 - 100) / 2 = 3, and the odd remainder below selects
		// newRiskValue.
		int row = (requestCode - REQUEST_RISK) / 2;
		// Codes below 100 belong to other requests, and a row past the end means that risk's row
		// is gone.
		if (resultCode != RESULT_OK || data == null || requestCode < REQUEST_RISK || row >= risks.size())
			return;
		Risk risk = risks.get(row);
		int value = data.getIntExtra("riskValue", 0);
		boolean newValue = (requestCode - REQUEST_RISK) % 2 == 1;
		if (newValue)
			risk.newRiskValue = value;
		else
			risk.riskValue = value;
		showRiskValue((Button) layoutRisks.getChildAt(row).findViewById(newValue ? R.id.buttonNewRiskValue : R.id.buttonRiskValue), value);
	}

	private void showDateDialog() {
		hideKeyboard();
		Calendar c = Calendar.getInstance();
		try {
			// The field is parsed back with this pattern; text that does not parse leaves the
			// picker at today.
			c.setTime(new SimpleDateFormat("MMM d, yyyy").parse(editTextDate.getText().toString()));
		} catch (Exception e) {
			// not a date yet: the picker opens at today
		}
		new FixDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar calendar = Calendar.getInstance();
				// The picker's month is 0-based, as Calendar.set expects.
				calendar.set(year, month, day);
				editTextDate.setText(Utils.formatDate("en", calendar.getTime()));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Opens the signature pad for signature 1 or 2; its Save writes a JPEG to FILE_PATH. */
	private void showSignatureDialog(final int number) {
		hideKeyboard();
		View view = LayoutInflater.from(this).inflate(R.layout.sja_signature_dialog, null);
		final SignatureView pad = (SignatureView) view.findViewById(R.id.signaturePad);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(number == 1 ? R.string.sja_signature1 : R.string.sja_signature2).setView(view).create();
		view.findViewById(R.id.buttonSignatureCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.buttonSignatureClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pad.clear();
			}
		});
		view.findViewById(R.id.buttonSignatureSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pad.isEmpty()) {
					Toast.makeText(SJAActivity.this, R.string.sja_sign_first, Toast.LENGTH_SHORT).show();
					return;
				}
				// The current time makes each name unique, e.g. "qra_sign2_<millis>.jpg", so a new
				// signature never overwrites a file the stored SJA still names.
				String name = (sja.isQRA() ? "qra_sign" : "sja_sign") + number + "_" + System.currentTimeMillis() + ".jpg";
				try {
					pad.saveJpeg(new File(AppConfiguration.FILE_PATH + name));
				} catch (Exception e) {
					Toast.makeText(SJAActivity.this, R.string.sja_save_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				String old = number == 1 ? sja.getSignature1() : sja.getSignature2();
				// The replaced file is deleted only if it was drawn here and never saved; a stored
				// one waits for save().
				dropUnsavedSignature(old);
				if (number == 1)
					sja.setSignature1(name);
				else
					sja.setSignature2(name);
				// The new name sits only in the in-memory SJA until Save stores it.
				showSignature(number == 1 ? imageViewSignature1 : imageViewSignature2, name);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** Deletes a signature file drawn on this screen that no stored SJA refers to. */
	private void dropUnsavedSignature(String name) {
		// A name listed in storedSignatures belongs to the saved SJA and is kept.
		if (name != null && name.length() > 0 && !name.equals(storedSignatures[0]) && !name.equals(storedSignatures[1]))
			new File(AppConfiguration.FILE_PATH + name).delete();
	}

	private void showSignature(ImageView imageView, String name) {
		// An empty name or a file that is not there hides the view.
		if (name != null && name.length() > 0 && new File(AppConfiguration.FILE_PATH + name).exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(AppConfiguration.FILE_PATH + name));
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard() {
		View focus = getCurrentFocus();
		// With nothing focused there is no keyboard to hide.
		if (focus != null)
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// Leaving without saving: signatures drawn here are not kept.
		if (isFinishing()) {
			// Only when the activity is finishing; names in storedSignatures are kept by
			// dropUnsavedSignature.
			dropUnsavedSignature(sja.getSignature1());
			dropUnsavedSignature(sja.getSignature2());
		}
		super.onDestroy();
	}
}
