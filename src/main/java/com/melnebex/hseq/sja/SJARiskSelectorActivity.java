/*
 * Lets the user pick a risk level from nine buttons in three groups: each OK button returns 1,
 * each think button 2 and each stop button 3. The value is returned as the "riskValue" extra with
 * `RESULT_OK`. The back button finishes without setting a result, so the caller gets Android's
 * default cancelled result.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;

public class SJARiskSelectorActivity extends BaseHSEQActivity {
	private Button ok1, ok2, ok3, think1, think2, think3, stop1, stop2, stop3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_selector_activity);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ok1 = (Button) findViewById(R.id.buttonOK1);
		ok2 = (Button) findViewById(R.id.buttonOK2);
		ok3 = (Button) findViewById(R.id.buttonOK3);

		think1 = (Button) findViewById(R.id.buttonThink1);
		think2 = (Button) findViewById(R.id.buttonThink2);
		think3 = (Button) findViewById(R.id.buttonThink3);

		stop1 = (Button) findViewById(R.id.buttonStop1);
		stop2 = (Button) findViewById(R.id.buttonStop2);
		stop3 = (Button) findViewById(R.id.buttonStop3);

		ok1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		ok2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		ok3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		think1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		think2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		think3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		stop1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
	}

	/**
	 * The result is set before `finish()` so that the caller's activity result receives the chosen
	 * value.
	 */
	private void finishSelector(int riskValue) {
		Intent intent = new Intent();
		intent.putExtra("riskValue", riskValue);
		setResult(RESULT_OK, intent);
		finish();
	}
}
