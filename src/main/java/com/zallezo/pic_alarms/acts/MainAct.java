/*
 * Home screen listing the saved alarms, with actions to add, edit, preview, duplicate, delete and
 * toggle them. Each time it resumes, it shows the licence dialog if needed, asks on newer Android
 * for the write-settings and storage-read permissions, and reloads alarms from the database;
 * refusing any of these closes the screen. Database work runs in AsyncTask subclasses that open an
 * AlarmDao, do their work and close it. Every task except LoadAlarmsTask then starts a
 * LoadAlarmsTask, whose UI-thread step refills the shared alarms list, notifies the adapter and
 * updates the next-alarm text. Context-menu actions act on the row stored in selectedPosition when
 * the menu opened.
 */
package com.zallezo.pic_alarms.acts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.pic_alarms.Alarm;
import com.zallezo.pic_alarms.AlarmDao;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.AlertService;
import com.zallezo.pic_alarms.R;

import java.util.ArrayList;
import java.util.List;

public class MainAct extends Activity {
    private AlarmUtils alarmUtils = new AlarmUtils();
    private AlarmAdapter adapter;
    /**
     * Backing list for the adapter; the list object is never reassigned, and only LoadAlarmsTask
     * changes which alarms it holds.
     */
    private List<Alarm> alarms = new ArrayList<Alarm>();
    private ListView listView;
    /**
     * Row position taken from the long-pressed view's tag in onCreateContextMenu; the menu
     * handlers and DeleteAlarmTask index alarms with it.
     */
    private int selectedPosition;
    private TextView nextAlarmText;
    private ProgressDialog progressDialog;
    
    /**
     * Prompt for access to write system settings.
     */
    private void checkWriteSettings()
    {
        // Only API 23 and later have the write-settings check; on older versions nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            if (!Settings.System.canWrite(this)) {
                new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {   
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            // Request code 301 is matched in onActivityResult, which closes the
                            // screen if the user comes back without granting access.
                            startActivityForResult(i, 301);
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(MainAct.this, R.string.no_write_settings, Toast.LENGTH_SHORT).show();
                            // Declining closes the screen; because this check runs on every
                            // resume, the prompt returns on the next launch while access is still
                            // missing.
                            finish();
                        }
                    })
                    .setTitle(R.string.write_settings_title)
                    .setMessage(this.getString(R.string.write_settings_desc))
                    .show();
            }
        }
    }
    
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, asks for read access to external storage on each resume while
            // it is not granted; request code 401 is answered in onRequestPermissionsResult.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, 
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { 
                        android.Manifest.permission.READ_EXTERNAL_STORAGE 
                }, 401);
            }
        }
    }

    private void showEula() {
        if (!alarmUtils.isEulaAccepted(this)) {
            final View dlgEula = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
            TextView txtEula = (TextView)dlgEula.findViewById(R.id.txtEula);
            // The licence text is HTML; the link movement method makes its links tappable.
            txtEula.setText(Html.fromHtml(getString(R.string.eula_text)));
            txtEula.setMovementMethod(LinkMovementMethod.getInstance());
            
            // Not cancelable, so Back or an outside tap cannot skip it: the user must accept, or
            // decline, which also closes the screen.
            new AlertDialog.Builder(this)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                          
                        alarmUtils.saveEula(MainAct.this, true);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alarmUtils.saveEula(MainAct.this, false);
                        MainAct.this.finish();
                    }
                })
                .setView(dlgEula)
                .setCancelable(false)
                .setTitle(this.getString(R.string.eula_title))
                .show();
        }
    }

    /**
     * Edit an alarm.
     * 
     * @param i alarm index
     */
    public void editAlarm(int i) {
        Intent intent = new Intent(this, AlarmEditAct.class);
        // Sends the alarm at index i to the editor in the "ALARM" extra; i must be a valid
        // position in the currently loaded list.
        intent.putExtra("ALARM", alarms.get(i));
        startActivity(intent);
    }

    public void addAlarm(View v) {
        // Unlike editAlarm, no "ALARM" extra is passed.
        Intent i = new Intent(this, AlarmEditAct.class);
        startActivity(i);
    }
    
    /**
     * Toggle alarm on/off.
     * 
     * @param i alarm index
     */
    public void toggleAlarm(int i) {
        // The index is read against alarms on the background thread, so it must still be valid
        // when the task runs.
        new ToggleAlarmTask().execute(i);
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {      
        super.onActivityResult(requestCode, resultCode, data);
                       
        // canWrite needs API 23, which the SuppressLint covers; code 301 is only started from the
        // API 23 branch of checkWriteSettings.
        if (requestCode == 301 && !Settings.System.canWrite(this)) {
            Toast.makeText(this, R.string.no_write_settings, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Intent i;
        boolean toReturn = true;
        
        if (item.getItemId() == R.id.menuPreview) {
            // Preview flattens the alarm into a Parcel and sends the raw bytes rather than the
            // Alarm object, with "PREVIEW" set to true; the parcel is recycled once marshall has
            // returned its bytes.
            Parcel parcel = Parcel.obtain();
            alarms.get(selectedPosition).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            i = new Intent(this, AlertService.class);
            i.putExtra("ALARM", parcel.marshall());
            parcel.recycle();
            i.putExtra("PREVIEW", true);
            startService(i);
        }        
        else if (item.getItemId() == R.id.menuDuplicate) {
            i = new Intent(this, AlarmEditAct.class);
            i.putExtra("ALARM", alarms.get(selectedPosition));
            i.putExtra("DUPLICATE", true);
            startActivity(i);
        }
        else if (item.getItemId() == R.id.menuDelete) {
            // Both delete actions ask for confirmation first; the task runs only on OK, and Cancel
            // just closes the dialog.
            new AlertDialog.Builder(this)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              new DeleteAlarmTask().execute();
                          }
                      })
                      .setNegativeButton(R.string.cancel, null)
                      .setTitle(R.string.delete_alarm)
                      .setMessage(this.getString(R.string.alarm_delete))
                      .show();
        } 
        else if (item.getItemId() == R.id.menuDeleteAll) {
            new AlertDialog.Builder(this)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              new DeleteAllTask().execute();
                          }
                      })
                      .setNegativeButton(R.string.cancel, null)
                      .setTitle(R.string.delete_all_alarms)
                      .setMessage(this.getString(R.string.all_alarms_delete))
                      .show();            
        }
        else if (item.getItemId() == R.id.menuDisableAll) {
            // Enable all and disable all share one task, which takes the target state as its
            // argument.
            new SetAllEnabledTask().execute(false);
        }
        else if (item.getItemId() == R.id.menuEnableAll) {
            new SetAllEnabledTask().execute(true);
        }
        else {
            // Unknown items go to the base class, and its result is returned.
            toReturn = super.onContextItemSelected(item);
        }
        
        return toReturn;
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.setContentView(R.layout.main_act);
        alarmUtils.setViewTint(this, R.id.btnAddAlarm, R.color.beige2);
        nextAlarmText = (TextView)findViewById(R.id.txtNextAlarm);
        ((TextView)findViewById(android.R.id.empty)).setText(Html.fromHtml(this.getString(R.string.no_alarms)));
        listView = (ListView)findViewById(R.id.lstItems);
        // The no-alarms message is HTML and appears in place of the list whenever the list is
        // empty.
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter gets the alarms list itself, which stays empty until LoadAlarmsTask fills it
        // on resume.
        adapter = new AlarmAdapter(this, R.layout.alarm_list_itm, alarms);
        listView.setAdapter(adapter);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Each row view must carry its position as an Integer tag for this cast to work.
        selectedPosition = (Integer)view.getTag();
        super.onCreateContextMenu(menu, view, info);
        menu.setHeaderTitle(R.string.options);
        getMenuInflater().inflate(R.menu.ctx_alarm_menu, menu);
    }
       
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        
        if (item.getItemId() == R.id.menuSettings) {
            Intent i = new Intent(this, SettingsAct.class);
            startActivity(i);
        }
        else if (item.getItemId() == R.id.menuHelp) {
            Intent i = new Intent(this, HelpAct.class);
            startActivity(i);
        }
        else {
            toReturn = super.onOptionsItemSelected(item);
        }
        
        return toReturn;
    }
    
    /**
     * Handle response to permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        
        if (requestCode == 401) {            
            // Only a non-empty, denied result closes the screen; an empty result, as when the
            // request is interrupted, is ignored.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the editor, the settings screen or a
        // permission prompt, so the list reloads after each change and each check repeats while
        // its condition still holds.
        this.showEula();
        this.checkWriteSettings();
        this.requestStoragePermission();
        new LoadAlarmsTask().execute();
    }
    
    /**
     * Loads alarms from db and displays them.
     */
    private class LoadAlarmsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and copied into alarms only on the UI thread, so changes
         * to the adapter's list structure happen only on the main thread.
         */
        private List<Alarm> loadedAlarms = new ArrayList<Alarm> ();
        
        @Override
        protected Void doInBackground(Void... params) {
            AlarmDao alarmDao = new AlarmDao(MainAct.this);
            alarmDao.openWritable();
            loadedAlarms = alarmDao.getAlarms();
            alarmDao.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Copies into the existing list and then clears the task's own list; the next-alarm
            // label is recomputed after each load.
            alarms.clear();
            alarms.addAll(loadedAlarms);
            loadedAlarms.clear();
            adapter.notifyDataSetChanged();
            nextAlarmText.setText(alarmUtils.getNextAlarm(MainAct.this));
        }
    }
    
    /**
     * Deletes the alarm at the selected index then reloads alarm list.
     */
    private class DeleteAlarmTask extends AsyncTask<Void, Void, Void> {      
        @Override
        protected Void doInBackground(Void... params) {
            AlarmDao alarmDao = new AlarmDao(MainAct.this);
            alarmDao.openWritable();
            // Deletes by the alarm's id, taken from the row chosen when the context menu opened.
            alarmDao.deleteAlarm(alarms.get(selectedPosition).getId());
            alarmDao.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            new LoadAlarmsTask().execute();          
        }
    }
    
    /**
     * Deletes all alarms then reloads alarm list.
     */
    private class DeleteAllTask extends AsyncTask<Void, Void, Void> {      
        @Override
        protected Void doInBackground(Void... params) {
            AlarmDao alarmDao = new AlarmDao(MainAct.this);
            alarmDao.openWritable();
            alarmDao.deleteAll();
            alarmDao.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            new LoadAlarmsTask().execute();         
        }
    }
    
    /**
     * Toggles the alarm at the given index then reloads alarm list.
     */
    private class ToggleAlarmTask extends AsyncTask<Integer, Void, Void> {      
        @Override
        protected Void doInBackground(Integer... params) {
            AlarmDao alarmDao = new AlarmDao(MainAct.this);
            alarmDao.openWritable();
            // The row's checkbox listener has already flipped the flag in memory; this recomputes
            // the next alert time and writes the alarm back.
            Alarm alarm = alarms.get(params[0]);
            alarm.updateAlertTime();
            alarmDao.updateAlertOnce(alarm);
            alarmDao.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            new LoadAlarmsTask().execute();          
        } 
        
    }
    
    /**
     * Enables or disables all alarms then reloads alarm list.
     */
    private class SetAllEnabledTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The progress dialog is kept in a field so that onPostExecute can dismiss it after
            // the bulk update.
            progressDialog = alarmUtils.showProgressDialog(MainAct.this, 
                    null, MainAct.this.getString(R.string.toggling_all));
        }
        
        @Override
        protected Void doInBackground(Boolean... param) {
            AlarmDao alarmDao = new AlarmDao(MainAct.this);
            alarmDao.openWritable();
            // Writes the enabled flag in bulk through the DAO.
            alarmDao.updateAllEnabled(param[0]);
            
            // When enabling, one-shot alarms (repeat 0) also get a fresh alert time, written with
            // updateAlertOnce; repeating alarms rely on the bulk update alone. Example: with one
            // repeating alarm and one with repeat 0, only the second is visited here.
            if (param[0]) {
                for (Alarm alarm : alarms) {
                    if (alarm.getRepeat() == 0) {
                        alarm.setEnabled(true);
                        alarm.updateAlertTime();
                        alarmDao.updateAlertOnce(alarm);
                    }
                }
            }
            
            alarmDao.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Closes the dialog, then reloads so the list shows the new state.
            alarmUtils.dismiss(progressDialog);
            new LoadAlarmsTask().execute();
        }
    }
}
