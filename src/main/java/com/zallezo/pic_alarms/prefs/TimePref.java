/*
 * A preference that holds an hour and a minute in two fields and shows them, formatted by
 * AlarmUtils, as its summary. Clicking it opens a TimePickerDialog seeded with the current values
 * and using the device's 24-hour setting. Choosing a time stores it and refreshes the summary, and
 * setTime does the same from code.
 */
package com.zallezo.pic_alarms.prefs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.zallezo.pic_alarms.AlarmUtils;

/**
 * A simple TimePreference.
 */
public class TimePref extends Preference {

	private Context context;
	/** The in-memory saved values for the hour and minute */
	private int hour, minute;

	public TimePref(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Until setTime or a pick runs, both fields hold their int default, so the picker
				// starts at 0:00.
				new TimePickerDialog(
						TimePref.this.context,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour, int minute) {
								TimePref.this.hour = hour;
								TimePref.this.minute = minute;
								updateSummary();
							} 
						}, hour, minute,
						DateFormat.is24HourFormat(TimePref.this.context)
				).show();
				return true;
			}
		});
	}

	/** Updates the summary of the preference to show the selected time (formatted) */
	private void updateSummary() {
		setSummary(new AlarmUtils().formatTime(context, hour, minute));
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		updateSummary();
	}
}
