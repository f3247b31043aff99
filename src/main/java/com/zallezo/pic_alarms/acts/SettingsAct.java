/*
 * Shows the settings preference screen from the settings XML and attaches click handlers, by key,
 * to four of its entries. One entry stops alert work: it stops AlertService, sends three kill
 * broadcasts and confirms with a toast. One shows the license text in a dialog and stores the
 * accept or decline choice through AlarmUtils. Two entries open about activities. Each key looked
 * up must exist in the loaded XML, because the returned preference is used without a null check.
 */
package com.zallezo.pic_alarms.acts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.pic_alarms.AlertService;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.R;

/**
 * Activity for displaying settings (See res/xml/settings.xml)
 */
public class SettingsAct extends PreferenceActivity {

	/**
	 * Used only by the license dialog's two buttons to store whether the user accepted.
	 */
	private AlarmUtils eulaHelper = new AlarmUtils();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);

		// Click Listener for the "Stop All Alerts" "button"
		findPreference("stop_all").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Kill anything related to alerts
				stopService(new Intent(SettingsAct.this, AlertService.class));
				// These broadcasts carry just an action string, so they reach whichever receivers
				// filter on exactly these actions.
				sendBroadcast(new Intent("KILL_ALERT_SVC"));
				sendBroadcast(new Intent("KILL_ALERT"));
				sendBroadcast(new Intent("KILL_SNOOZE"));
				// Show a confirmation
				Toast.makeText(SettingsAct.this, R.string.stop_conf, Toast.LENGTH_SHORT).show();
				// Returning true reports the click as handled.
				return true;
			}
		});

		// Click listener for the EULA "button"
		findPreference("eula").setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Inflate the dialog
					LayoutInflater inflater = LayoutInflater.from(SettingsAct.this);
					View layout = inflater.inflate(R.layout.eula_dlg, null);
					
					// Render the HTML text with clickable links
					TextView eulaLink = (TextView) layout.findViewById(R.id.txtEula);
					eulaLink.setText(Html.fromHtml(getString(R.string.eula_text)));
					eulaLink.setMovementMethod(LinkMovementMethod.getInstance());

					// Show the dialog
					new AlertDialog.Builder(SettingsAct.this)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With setCancelable(false), neither back nor an outside touch can
								// dismiss the dialog. Closing it therefore goes through this
								// handler or the decline one, and each stores its answer.
								eulaHelper.saveEula(SettingsAct.this, true);
							}
						}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								eulaHelper.saveEula(SettingsAct.this, false);
							}
						}).setView(layout).setCancelable(false).setTitle(getString(R.string.eula_title))
						.show();

					return true;
				}
			});

		// Click listener for the ABOUT "button". just show the about page
		findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsAct.this, AboutAct.class));
				return true;
			}
		});
		
		findPreference("about_rd").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsAct.this, AboutRDAct.class));
				return true;
			}
		});
	}
}
