package com.zalratra.lanbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.robolectric.shadows.ShadowDialog;

/** Filling in a screen's fields the way a user does: typing, spinners and picker dialogs. */
public final class Forms {

	private Forms() {
	}

	public static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	public static void select(Activity page, int spinnerId, String label) {
		Spinner spinner = (Spinner) page.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(label)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("No " + label);
	}

	public static String selected(Activity page, int spinnerId) {
		return ((Spinner) page.findViewById(spinnerId)).getSelectedItem().toString();
	}

	/** Taps the button, sets the date picker it opens to the day and presses its OK. */
	public static void pickDate(Activity page, int buttonId, Calendar day) {
		page.findViewById(buttonId).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the button, sets the time picker it opens and presses its OK. */
	public static void pickTime(Activity page, int buttonId, int hour, int minute) {
		page.findViewById(buttonId).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
