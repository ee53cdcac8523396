package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

/** The platform date picker dialog; month is 0-based as in Calendar. */
public class FixDatePickerDialog extends DatePickerDialog {

    public FixDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
