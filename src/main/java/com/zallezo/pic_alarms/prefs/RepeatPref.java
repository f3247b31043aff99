package com.zallezo.pic_alarms.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.zallezo.pic_alarms.R;

/**
 * A simple (semi) multiSelect version of a ListPreference where the value is
 * stored as an integer (bitwise flags, if you are infamiliar with this, read up)
 */
public class RepeatPref extends ListPreference {
	/** The Activity's context */
	private Context context;
	/** An array of values showing the day checked statuses */
	private boolean[] checkedDays;

	/**
	 * Set the context and pull the list of checked days based on the stored
	 * bitFlag
	 */
	public RepeatPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadDayChecks();
	}

	/** Loads the list of checked days based on the stored bitFlaag */
	private void loadDayChecks() {
		// Bit i of the stored value belongs to entry i. For example, value 5 (binary 101) checks
		// entries 0 and 2.
		checkedDays = new boolean[getEntries().length];
		int flags = getIntValue();
		for (int i = 0; i < getEntries().length; i++) {
			int mask = 1 << i;
			checkedDays[i] = (mask & flags) > 0;
		}
	}

	/** Updates the summary based on various defaults or the selected days */
	private void updateSummary() {
		loadDayChecks();
		String summary = "";
		// If none selected
		if (getIntValue() == 0) {
			summary = context.getString(R.string.never);
		}
		// If everyday
		else if (getIntValue() == 127) {
			summary = context.getString(R.string.every_day);
		}
		// Then it's custom (summary has a list of days)
		else {
			CharSequence[] dayNames = getEntries();
			// Use the short names to fit more days in
			if (countChecked() > 1) {
				dayNames = context.getResources().getTextArray(R.array.dayShortNames);
			}
			// Go through each entry and if it's checked add it to the summary
			for (int i = 0; i < getEntries().length; i++) {
				summary += checkedDays[i] ? dayNames[i] + ", " : "";
			}
			// Lop off that extranious ", " that got appended to the end
			if (summary.length() > 2) {
				// This strips the trailing ", " left after the last day.
				summary = summary.substring(0, summary.length() - 2);
			}
		}
		setSummary(summary);
	}

	/** Counts the number of checked days */
	private int countChecked() {
		int count = 0;
		for (int i = 0; i < getEntries().length; i++) {
			if (checkedDays[i]) {
				count++;
			}
		}
		return count;
	}

	/** Returns the stored bitFlag Value */
	public int getIntValue() {
		int value = 0;
		try {
			// A null or non-numeric stored value reads as 0, which the summary shows as never.
			if (getValue() != null) {
				value = Integer.parseInt(getValue());
			}
		} catch (NumberFormatException e) {
			Log.e("PIC_ALARMS", "RepeatPref.getIntValue", e);
		}
		return value;
	}

	/** Saves the new preferences when the dialog is closed with a positive result */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int value = 0;
			for (int i = 0; i < getEntries().length; i++) {
				// This rebuilds the flags from the checks, entry i adding 2^i. For example, checks
				// 0 and 2 give 1 + 4 = 5.
				value += checkedDays[i] ? Math.pow(2, i) : 0;
			}
			setValue(String.valueOf(value));
		}
	}

	/** Update the dialog to be a multiple choice list instead of single choice */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The checks are reloaded from the stored value, so toggles from a cancelled dialog are
		// dropped.
		loadDayChecks();
		builder.setMultiChoiceItems(getEntries(), checkedDays, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedDays[which] = isChecked;
			}
		});
	}

	/** Assigns the value and updates the summary */
	@Override
	public void setValue(String value) {
		super.setValue(value);
		updateSummary();
	}
}
