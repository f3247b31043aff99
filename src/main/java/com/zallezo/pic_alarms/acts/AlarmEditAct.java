/*
 * Screen for adding, editing or duplicating one alarm, built as a preference list placed inside a
 * custom layout with save, delete and cancel buttons. onCreate finds each preference by key and
 * attaches listeners that keep summaries readable. It then fills the fields from the "ALARM" extra
 * or from defaults. The alarm field doubles as the mode flag: null means a new row will be
 * inserted, non-null means that row is updated or deleted. Saving and deleting run AlarmDao on
 * AsyncTasks off the UI thread and finish the activity when done.
 */
package com.zallezo.pic_alarms.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.pic_alarms.Alarm;
import com.zallezo.pic_alarms.AlarmDao;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.R;
import com.zallezo.pic_alarms.prefs.RepeatPref;
import com.zallezo.pic_alarms.prefs.RingPref;
import com.zallezo.pic_alarms.prefs.TimePref;

import java.util.Arrays;
import java.util.List;

public class AlarmEditAct extends PreferenceActivity
{
	private CheckBoxPreference enabledPref;
	private TimePref timePref;
    private RepeatPref repeatPref;
    private Preference picPref;
    private ListPreference rotatePref;
    private EditTextPreference namePref;
    private RingPref ringPref;
    private CheckBoxPreference vibratePref;
    private ListPreference snoozeTimePref;
    private ListPreference snoozeCountPref;
    private CheckBoxPreference backSnoozePref;
    private CheckBoxPreference showAfterDismissPref;
    private ListPreference expireTimePref;
	/**
	 * Picture file path, set from the picker result; it has no backing preference, so saving reads
	 * it from this field.
	 */
	private String picPath;

    private AlarmUtils helper = new AlarmUtils();
	/**
	 * Null while adding or duplicating; otherwise the alarm being edited, whose id is used for
	 * update and delete.
	 */
	private Alarm alarm = null;
	
	/**
	 * Deletes the edited alarm's row in the background, then closes the screen on the UI thread.
	 */
	private class DeleteAlarmTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground( Void... inParams ) {
		    return deleteAlarm( inParams );
		}
		
		@Override
		protected void onPostExecute( Void inResult ) {
			onAlarmDeleted( inResult );
		}

        protected void onAlarmDeleted( Void inUnused ) {
            finish();
        }

        protected Void deleteAlarm( Void... inParams ) {
            // A new DAO per task, opened writable and closed after the single delete.
            AlarmDao dao = new AlarmDao( AlarmEditAct.this );
            dao.openWritable();
            dao.deleteAlarm( alarm.getId() );
            dao.close();
            return null;
        }
	}

	/**
	 * Writes the form to the database off the UI thread, then closes the screen.
	 */
	private class SaveAlarmTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground( Void... inParams ) {
            return saveAlarm( inParams );
        }

		@Override
		protected void onPostExecute( Void inResult ) {
            onAlarmSaved( inResult );
        }

        protected void onAlarmSaved( Void inUnused ) {
            finish();
        }

        /**
         * Reads every preference into a new Alarm. It inserts that alarm when alarm is null and
         * otherwise updates the row with the same id. Any exception, including a non-numeric list
         * value, is logged and the DAO closed. The method still returns null, so onPostExecute
         * finishes the screen whether or not the write succeeded.
         */
        protected Void saveAlarm( Void... inParams ) {

            AlarmDao dao = null;

            try {
                dao = new AlarmDao( AlarmEditAct.this );
                dao.openWritable();

                // A new alarm is passed -1 as its ID. The remaining arguments follow the same
                // order in both branches, with rotation last.
                if ( alarm == null )     // adding
                    dao.insertAlarm( new Alarm(
                        -1,     // ID
                        enabledPref.isChecked(),
                        timePref.getHour(),
                        timePref.getMinute(),
                        repeatPref.getIntValue(),
                        picPath,
                        namePref.getText(),
                        ringPref.getRingtoneUriString(),
                        vibratePref.isChecked(),
                        parseNumber( snoozeTimePref.getValue() ),
                        parseNumber( snoozeCountPref.getValue() ),
                        backSnoozePref.isChecked(),
                        showAfterDismissPref.isChecked(),
                        parseNumber( expireTimePref.getValue() ),
                        parseNumber( rotatePref.getValue() )
                    ) );

                else                    // editing
                    dao.updateAlarm( new Alarm(
                        alarm.getId(),
                        enabledPref.isChecked(),
                        timePref.getHour(),
                        timePref.getMinute(),
                        repeatPref.getIntValue(),
                        picPath,
                        namePref.getText(),
                        ringPref.getRingtoneUriString(),
                        vibratePref.isChecked(),
                        parseNumber( snoozeTimePref.getValue() ),
                        parseNumber( snoozeCountPref.getValue() ),
                        backSnoozePref.isChecked(),
                        showAfterDismissPref.isChecked(),
                        parseNumber( expireTimePref.getValue() ),
                        parseNumber( rotatePref.getValue() )
                    ) );

                dao.close();

            } catch ( Exception ex ) {
                Log.e( "PIC_ALARMS", "AlarmEditAct.SaveAlarmTask.doInBackground", ex );
                if ( dao != null )
                    dao.close();
            }

            return null;
        }
	}

    /**
     * Throws NumberFormatException on null or non-digit text; saveAlarm's catch handles that.
     */
    private int parseNumber( String inVal ) {
        return Integer.parseInt( inVal );
    }
    
    /**
     * Copies the loaded alarm into the preferences; numbers become strings with "" + so they match
     * the list entries' values.
     */
    private void populateFromAlarm() {
		enabledPref.setChecked( alarm.isEnabled() );
		timePref.setTime( alarm.getHour(), alarm.getMinute() );
		repeatPref.setValue( "" + alarm.getRepeat() );
        picPath = alarm.getPic();
        rotatePref.setValue( "" + alarm.getRotate() );
		namePref.setText( alarm.getName() );
		// The stored string "SILENT" maps to a null ringtone URI; any other value is parsed as a
		// URI.
		ringPref.setRingtoneUri( "SILENT".equals( alarm.getRingtone() ) ? null
            : Uri.parse( alarm.getRingtone() ) );
		vibratePref.setChecked( alarm.isVibrate() );
		snoozeTimePref.setValue( "" + alarm.getSnoozeTime() );
		snoozeCountPref.setValue( "" + alarm.getSnoozeCount() );
		backSnoozePref.setChecked( alarm.isBackSnoozable() );
        showAfterDismissPref.setChecked( alarm.isShowAfterDismiss() );
		expireTimePref.setValue( "" + alarm.getExpireTime() );
	}
	
	/**
	 * Defaults for a new alarm: enabled at 8:00, no repeat, no picture, the device's default alarm
	 * sound and vibrate on. Snooze time and expiry are 300 and snooze count is 0. The delete
	 * button is hidden because no row exists yet.
	 */
	private void resetToDefaults() {
		findViewById( R.id.btnDelete ).setVisibility( View.GONE );
		
		enabledPref.setChecked( true );
		timePref.setTime( 8, 0 );
		repeatPref.setValue( "0" );
        picPath = null;
        rotatePref.setValue( "0" );
		namePref.setText( null );
        ringPref.setRingtoneUri( RingtoneManager.getActualDefaultRingtoneUri( this,
            RingtoneManager.TYPE_ALARM ) );
		vibratePref.setChecked( true );
		snoozeTimePref.setValue( "300" );
		snoozeCountPref.setValue( "0" );
		backSnoozePref.setChecked( true );
        showAfterDismissPref.setChecked( false );
		expireTimePref.setValue( "300" );
	}
	
	/**
	 * Each list preference gets a listener that turns the chosen value into its display name;
	 * picPref gets a click handler that opens a picker.
	 */
	private void setChangeListeners() {

		snoozeTimePref.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange( Preference pref, Object newVal ) {

					CharSequence[] names = getResources().getStringArray( R.array.snzTimeNames );
					List<String> values = Arrays.asList(
						getResources().getStringArray( R.array.snzTimeValues ) );
					
					// names and values are parallel arrays, so the index of the new value picks
					// its label. Each value must appear in snzTimeValues, or indexOf returns -1
					// and the lookup throws.
					pref.setSummary( names[values.indexOf( newVal )] );

					// Returning true lets the preference store the new value.
					return true;
				}
			}
		);

		snoozeCountPref.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange( Preference pref, Object newVal ) {

					CharSequence []names = getResources().getStringArray( R.array.snzCountNames );
					List<String> values =
						Arrays.asList( getResources().getStringArray( R.array.snzCountValues ) );

					pref.setSummary( names[values.indexOf( newVal )] );

					return true;
				}
			}
		);

		expireTimePref.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange( Preference pref, Object newVal ) {

					CharSequence[] names = getResources().getStringArray( R.array.expireTimeNames );
					List<String> values =
						Arrays.asList( getResources().getStringArray( R.array.expireTimeValues ) );

					pref.setSummary( names[values.indexOf( newVal )] );

					return true;
				}
			}
		);

        rotatePref.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange( Preference pref, Object newVal ) {

                    CharSequence []names = getResources().getStringArray( R.array.rotateNames );
                    List<String> values =
                        Arrays.asList( getResources().getStringArray( R.array.rotateValues ) );

                    pref.setSummary( names[values.indexOf( newVal )] );

                    return true;
                }
            }
        );

        picPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference inPref ) {

                    // First tries an image picker on internal media. If that launch throws, it
                    // falls back to a generic content chooser for any type, and it shows the
                    // no_app toast only when both fail. Both launches use request code 701, which
                    // onActivityResult matches.
                    try {

                        Intent intent = new Intent(
                            Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI );

                        intent.setType( "image/*" );

                        startActivityForResult( intent, 701 );

                    } catch( Exception ex ) {

                        try {

                            Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
                            intent.setType( "*/*" );

                            startActivityForResult( intent, 701 );

                        } catch ( Exception ex2 ) {

                            Log.e( "PIC_ALARMS", "AlarmEditAct.setPicture", ex2 );

                            Toast.makeText( AlarmEditAct.this,
                                R.string.no_app,
                                Toast.LENGTH_SHORT ).show();
                        }
                    }
                    return true;
				}
			}
		);

		namePref.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange( Preference inPref, Object inNewVal ) {

					// The typed name becomes the summary as soon as it is accepted.
					inPref.setSummary( ( String )inNewVal );
					
					return true;
				}
			}
		);
	}
	
	/**
	 * Sets every summary from the current values; it runs once after the fields are filled, and
	 * the listeners cover later changes. Each stored list value must exist in its values array, as
	 * in the listeners.
	 */
	private void updateSummaries() {

        // A null path leaves the picture summary empty.
        picPref.setSummary( picPath );
        
        rotatePref.setSummary(
            getResources().getStringArray( R.array.rotateNames )[
                Arrays.asList( getResources().getStringArray( R.array.rotateValues ) )
                    .indexOf( rotatePref.getValue() ) ] );
		
        namePref.setSummary( namePref.getText() );

        snoozeTimePref.setSummary(
            getResources().getStringArray( R.array.snzTimeNames )[
                Arrays.asList( getResources().getStringArray( R.array.snzTimeValues ) )
                    .indexOf( snoozeTimePref.getValue() ) ] );

        snoozeCountPref.setSummary(
            getResources().getStringArray( R.array.snzCountNames )[
                Arrays.asList( getResources().getStringArray( R.array.snzCountValues ) )
                    .indexOf( snoozeCountPref.getValue() ) ] );

        expireTimePref.setSummary(
            getResources().getStringArray( R.array.expireTimeNames )[
                Arrays.asList( getResources().getStringArray( R.array.expireTimeValues ) )
                    .indexOf( expireTimePref.getValue() ) ] );
    }
	
	public void cancel( View inView ) {
		finish();
	}
	
	/**
	 * Asks for confirmation first; the delete task runs only when an existing alarm is loaded.
	 */
	public void delete( View inView ) {

		new AlertDialog.Builder( this ).setPositiveButton( R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if( alarm != null )
						new DeleteAlarmTask().execute();
				}
			} ).setNegativeButton( R.string.cancel, null ).setTitle( R.string.delete_alarm )
			    .setMessage( getString( R.string.alarm_delete ) ).show();
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        super.onActivityResult( requestCode, resultCode, intent );

        switch( requestCode ) {

            // Result of the picker started from picPref.
            case 701:

                if ( resultCode == Activity.RESULT_OK ) {

                    try {

                        // Resolves the returned content URI to a file path through the DATA
                        // column. A null cursor, an empty result or a missing column throws, which
                        // logs the error, shows the error_open toast and leaves picPath unchanged.
                        Cursor cursor = getContentResolver().query( intent.getData(),
                            new String[] { MediaStore.Images.Media.DATA },
                            null, null, null );

                        cursor.moveToFirst();
                        picPath = cursor.getString( cursor.getColumnIndex(
                            MediaStore.Images.Media.DATA ) );
                        picPref.setSummary( picPath );
                        cursor.close();

                    } catch( Exception ex ) {

                        Log.e( "PIC_ALARMS", "AlarmEditAct.onActivityResult", ex );

                        Toast.makeText( AlarmEditAct.this,
                            R.string.error_open,
                            Toast.LENGTH_SHORT ).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back discards a new alarm but saves edits to an existing one; save ignores its view
        // argument, so null is fine.
        if ( alarm == null )
            finish();
        else
            save( null );
    }

    @Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        // The preferences must be loaded before the findPreference calls below can locate them.
        addPreferencesFromResource( R.xml.set_alarm );

        final ListView listView = getListView();

        listView.setBackgroundColor( getResources().getColor( R.color.beige1 ) );

        listView.setLayoutParams( new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        ( ( ViewGroup )listView.getParent() ).removeAllViews();

        // The list view was detached from its default parent just above, since a view can have
        // only one parent. That lets it be added into lytList of this layout.
        final View content = LayoutInflater.from( this ).inflate(
            R.layout.alarm_edit_act, null );

        ( ( ViewGroup )content.findViewById( R.id.lytList ) ).addView( listView );

        setContentView( content );

		// Tinting must follow setContentView, because setViewTint looks the buttons up in the
		// current layout.
		helper.setViewTint( this, R.id.btnSave, R.color.beige2 );
		helper.setViewTint( this, R.id.btnDelete, R.color.beige2 );
		helper.setViewTint( this, R.id.btnCancel, R.color.beige2 );

        // Keys must match the set_alarm XML, and each cast assumes that key's preference type.
        enabledPref = ( CheckBoxPreference )findPreference( "enabled" );
        timePref = ( TimePref )findPreference( "time" );
        repeatPref = ( RepeatPref )findPreference( "repeat" );
        picPref = findPreference( "pic" );
        rotatePref = ( ListPreference )findPreference( "rotate" );
        namePref = ( EditTextPreference )findPreference( "name" );
        ringPref = ( RingPref )findPreference( "ringtone" );
        vibratePref = ( CheckBoxPreference )findPreference( "vibrate" );
        snoozeTimePref = ( ListPreference )findPreference( "snzTime" );
        snoozeCountPref = ( ListPreference )findPreference( "snzCount" );
        backSnoozePref = ( CheckBoxPreference )findPreference( "backSnzable" );
        showAfterDismissPref = ( CheckBoxPreference )findPreference( "showAfterDismiss" );
        expireTimePref = ( ListPreference )findPreference( "expireTime" );

		// The listeners are attached before values are set. setValue and setChecked do not call
		// change listeners, so updateSummaries below sets the first summaries.
		setChangeListeners();

		if( getIntent().getExtras() != null && getIntent().getExtras().get( "ALARM" ) != null ) {

			alarm = ( Alarm )getIntent().getExtras().get( "ALARM" );

			populateFromAlarm();

            // Duplicate mode keeps the fields loaded from the source alarm but clears alarm, so
            // saving inserts a new row and delete is hidden.
            if ( getIntent().getExtras().getBoolean( "DUPLICATE" ) ) {

				findViewById( R.id.btnDelete ).setVisibility( View.GONE );
				alarm = null;
			}			
		}
		else
			resetToDefaults();
		
		// Runs after either branch, so the summaries reflect the loaded or the default values.
		updateSummaries();
	}

	/**
	 * Starts the background save; the task finishes the activity after writing.
	 */
	public void save( View inView ) {
        new SaveAlarmTask().execute();
	}

}
