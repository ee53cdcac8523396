package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/** The platform time picker dialog. */
public class FixTimePickerDialog extends TimePickerDialog {

    public FixTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
