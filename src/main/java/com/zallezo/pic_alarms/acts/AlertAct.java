/*
 * Full-screen alert shown when an alarm goes off, which shows the alarm's text and picture and
 * lets the user snooze or dismiss it. The Alarm arrives as the "ALARM" intent extra, in onCreate
 * or again through onNewIntent, and setupAlert loads it and starts a half-second refresh loop.
 * That loop reads the snooze counters kept on the App object and uses them to drive the progress
 * bar and to enable each button. The only change this screen makes to those counters is
 * resetSnoozeState on dismiss. Snoozing hands the alarm to SnoozeService; dismissing stops both
 * services and closes the screen.
 */
package com.zallezo.pic_alarms.acts;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.pic_alarms.Alarm;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.AlertService;
import com.zallezo.pic_alarms.App;
import com.zallezo.pic_alarms.R;
import com.zallezo.pic_alarms.SnoozeService;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AlertAct extends Activity {
    private AlarmUtils alarmUtils = new AlarmUtils();
    private App app;
    private Alarm alarm = null;
    private Handler handler = new Handler();
    private Button snoozeButton;
    private Button dismissButton;
    private ProgressBar progressBar;
    private TextView snoozeText;
    /**
     * Used by formatRemaining; onCreate applies the pattern "00" before the first setupAlert, so
     * minutes and seconds print with two digits, e.g. 4 as "04".
     */
    private DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
    
    /**
     * Lets another component close this screen by broadcasting the "KILL_ALERT" action; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Redraws the snooze state and reposts itself every 500 ms, so it keeps running until
     * onDestroy removes it from the handler.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            updateUi();
            handler.postDelayed(this, 500);
        }        
    };
    
    /**
     * Copies the App's snooze counters into the views; each button's icon switches between a
     * coloured and a grey drawable to match its enabled state.
     */
    private void updateUi() {
        progressBar.setMax(app.snoozeTicksTotal);
        progressBar.setProgress(app.snoozeTicksElapsed);
        
        // Dismiss stays locked while any snoozes remain, so the user has to use them all up first.
        if (app.snoozesRemaining < 1) {
            dismissButton.setEnabled(true);
            dismissButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.smiley), null, null);
        }
        else {
            dismissButton.setEnabled(false);
            dismissButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.smiley_gry), null, null);
        }
        
        // Snooze stays locked while a countdown is still running; when the counters are equal,
        // e.g. both zero, this branch is skipped and snooze is available.
        if (app.snoozeTicksElapsed < app.snoozeTicksTotal) {
            snoozeButton.setEnabled(false);
            snoozeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mute_gry), null, null);
            snoozeText.setText(formatRemaining());
        }
        else {
            snoozeButton.setEnabled(true);
            snoozeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mute), null, null);
            snoozeText.setText(R.string.snooze_left);
        }
    }
    
    /**
     * Reads the alarm from the intent's "ALARM" extra; with no such extra, alarm keeps its
     * previous value (null on first launch) and only the snooze UI is refreshed.
     */
    private void setupAlert(Intent i) {
        if (i.getExtras() != null && i.getExtras().get("ALARM") != null) {
            alarm = (Alarm)i.getExtras().get("ALARM");
            ((TextView)this.findViewById(R.id.txtAlarm)).setText(alarmUtils.buildAlarmText(this, alarm, false, false));
            
            if (alarm.getPic() != null) {
            	Bitmap b = null;
            	
            	// A failed image load is logged and reported with a toast but does not stop the
            	// alert; the image view keeps its layout default.
            	try {
            		b = alarmUtils.loadScaledBitmap(alarm);
            	}
            	catch (Exception ex) {
            		Log.e("PIC_ALARMS", "AlertAct.setupAlert.decodeFile", ex);
            		Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            	}
            	
            	if (b != null) {
            		((ImageView)this.findViewById(R.id.imgAlert)).setImageBitmap(b);
            	}
            }
        }
        
        updateUi();
        // One immediate update runs first, so the screen is correct before the first tick of the
        // loop.
        handler.postDelayed(refreshTask, 500);
    }
    
    /**
     * Convert remaining snooze ticks into h:mm:ss
     * 
     * @return  time as h:mm:ss
     */
    private String formatRemaining() {
        // Two ticks count as one second. Example: total 600 and elapsed 100 give 250 s, so h = 0,
        // m = 4, s = 10 and the result is "0:04:10". Hours are not padded.
        int remain = (app.snoozeTicksTotal - app.snoozeTicksElapsed) / 2; 
        int h = remain / 60 / 60;
        remain = remain - (h * 60 * 60);
        int m = remain / 60;
        int s = remain - (m * 60);
        return h + ":" + df.format(m) + ":" + df.format(s);
    }

    /**
     * Cancels the notification, stops the alert and snooze services and closes this screen.
     */
    public void dismiss(View v) {
        alarmUtils.cancelNotification(this, alarm);
        stopService(new Intent(this, AlertService.class));
        stopService(new Intent(this, SnoozeService.class));
        app.resetSnoozeState();
        
        // The follow-up screen gets the same alarm so it can show its name, time and picture.
        if (alarm.isShowAfterDismiss()) {
            Intent i = new Intent(this, DismissedAct.class);
            i.putExtra("ALARM", alarm);
            startActivity(i);
        }
        
        finish();
    }    

    @Override
    public void onBackPressed() {
        // With snooze available, Back snoozes and closes only if the alarm allows back-snoozing,
        // and otherwise Back is ignored; while a snooze countdown runs, Back just closes the
        // screen.
        if (snoozeButton.isEnabled()) {
            if (alarm.isBackSnoozable()) {
                snooze(null);
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags wake the screen, keep it on and show this activity over the lock screen, so
        // the alarm is visible without unlocking.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        this.setContentView(R.layout.alert_act);
        alarmUtils.setViewTint(this, R.id.btnSnooze, R.color.beige1);
        alarmUtils.setViewTint(this, R.id.btnDismiss, R.color.beige1);
        app = (App)this.getApplication();
        snoozeButton = (Button)findViewById(R.id.btnSnooze);
        progressBar = (ProgressBar)findViewById(R.id.prgSnooze);
        snoozeText = (TextView)findViewById(R.id.txtSnooze);
        dismissButton = (Button)findViewById(R.id.btnDismiss);
        
        this.registerReceiver(killReceiver, new IntentFilter("KILL_ALERT"));
        df.applyPattern("00");
        // Runs last because setupAlert needs the views, the App reference and the number format
        // set up above.
        setupAlert(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop so it no longer touches the views of this destroyed activity.
        handler.removeCallbacks(refreshTask);
        this.unregisterReceiver(killReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An alarm delivered while this screen is open replaces the one shown.
        this.setupAlert(intent);
    }
    
    /**
     * Posts the alarm notification, silences the alert service and hands the alarm plus that
     * notification to SnoozeService. This method does not close the screen; onBackPressed finishes
     * it after calling here.
     */
    public void snooze(View v) {
        Notification note = alarmUtils.postAlarmNotification(this, alarm, true, false);
        stopService(new Intent(this, AlertService.class));
        Intent i = new Intent(this, SnoozeService.class);
        i.putExtra("ALARM", alarm);
        i.putExtra("NOTE", note);
        startService(i);
    }
}
