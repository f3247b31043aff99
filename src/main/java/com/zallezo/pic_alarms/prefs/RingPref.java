package com.zallezo.pic_alarms.prefs;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.zallezo.pic_alarms.R;

/**
 * A simple ringtone preference that shows the name of the selected ringtone as its summary
 */
public class RingPref extends RingtonePreference {

	/** The URI of the selected ringtone */
	private Uri ringtoneUri;

	public RingPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Use the Name of the ringtone for the summary */
	private void updateSummary() {
		// This clears the old title first, so a URI that getRingtone cannot resolve shows no
		// summary rather than a stale name.
		setSummary(null);
		// No ringtone selected means silent
		if (ringtoneUri == null) {
			setSummary(R.string.silent);
		}
		// Otherwise, use the title
		else {
			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
			if (ringtone != null) {
				setSummary(ringtone.getTitle(getContext()));
			}
		}
	}

	/** Saves the ringtone setting */
	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		setRingtoneUri(ringtoneUri);
	}

	public String getRingtoneUriString() {
		// A null URI means silent and is written out as "SILENT".
		return ringtoneUri != null ? ringtoneUri.toString() : "SILENT";
	}

	public void setRingtoneUri(Uri ringtoneUri) {
		this.ringtoneUri = ringtoneUri;
		updateSummary();
	}

	/** Restores the value */
	@Override
	protected Uri onRestoreRingtone() {
		// This returns the in-memory URI, so the picker opens with the current choice selected.
		return ringtoneUri;
	}
}
