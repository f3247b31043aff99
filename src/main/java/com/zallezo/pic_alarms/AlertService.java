/*
 * Turns a marshalled alarm from an intent into a ringing alert and takes it down again.
 * onStartCommand rebuilds the alarm, stops any snooze in progress and arms a timeout of expireTime
 * seconds. On a fresh, non-preview alert it also updates the database in a background task: a
 * one-time alarm is disabled, and a repeating one only triggers rescheduling. dismissAlert is the
 * shared exit for the timeout and an incoming call; it clears App's snooze state before stopSelf,
 * which leads to onDestroy undoing the listener, receiver and wake lock set up in onCreate.
 */
package com.zallezo.pic_alarms;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

/**
 * Alarm alert: plays sound and vibration and shows the alert. It stops on timeout, on a new call,
 * on a KILL_ALERT_SVC broadcast or on dismissal. Holds the shared wake lock from onCreate until
 * onDestroy.
 */
public class AlertService extends Service
{
    private AlarmUtils alarmNotifier = new AlarmUtils();
    private TelephonyManager telephonyManager;
    /**
     * Call state when the alert began playing; it is 0, which is CALL_STATE_IDLE, until the first
     * alert starts.
     */
    private int initialCallState;
    /**
     * The alarm now being shown; it is replaced each time the service starts with an ALARM extra.
     */
    private Alarm alarm;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private App app;

    private Handler handler = new Handler();
    /**
     * onStartCommand posts this with the expire delay, and onDestroy removes it.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            dismissAlert();
        }
    };
    private PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String ignored)
        {
            // Only a move into a different non-idle state dismisses. An alert that began with the
            // phone idle ends when a call rings, while one that began during a call ignores that
            // call going on or ending.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != initialCallState)
            {
                dismissAlert();
            }
        }
    };
    private BroadcastReceiver killReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (alarm != null)
            {
                // Makes the same clean-up call onStartCommand makes for an old alert, but without
                // the snooze reset or the KILL_ALERT broadcast that dismissAlert sends.
                new AlarmUtils().postAlarmNotification(context, alarm, false, true);
            }
            stopSelf();
        }
    };

    /**
     * Runs rescheduleNext off the main thread with its own DAO, opened and closed inside the task.
     */
    private class ScheduleNextTask extends AsyncTask<Void, Void, Void>
    {
        protected Void updateDatabase(Void... params)
        {
            AlarmDao dao = new AlarmDao(AlertService.this);
            dao.openWritable();
            dao.rescheduleNext();
            dao.close();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return updateDatabase(params);
        }
    }

    private class DismissAlarmTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Disables the alarm before updateAlertTime so that alertOnceTime becomes 0, then stores
         * both; updateAlertOnce reschedules as well, so no ScheduleNextTask is needed.
         */
        protected Void updateDatabase(Void... params)
        {
            AlarmDao dao = new AlarmDao(AlertService.this);
            dao.openWritable();
            alarm.setEnabled(false);
            alarm.updateAlertTime();
            dao.updateAlertOnce(alarm);
            dao.close();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return updateDatabase(params);
        }
    }

    private void playAlarm()
    {
        // Stops any sound or vibration from an alert this service already started, so a
        // replacement alarm does not leave a second player running.
        stopAlarm();

        // Play alarm only if phone is not in a call
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            if (alarm.isVibrate())
            {
                // Pattern is 500 ms off and 500 ms on, repeating from index 0 until stopAlarm
                // cancels it.
                vibrator.vibrate(new long[]{500, 500}, 0);
            }

            // Get application-level audio service
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Play audio only if the alarm and ring volumes are non-zero and a ringtone has been set
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0 && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0 && !"SILENT".equals(alarm.getRingtone()))
            {
                Uri alarmUri = Uri.parse(alarm.getRingtone());

                // User selected a specific ringtone; if it can't be played, the retry below uses the
                // default
                if (alarmUri == null)
                {
                    alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                }

                mediaPlayer = new MediaPlayer();
                // On a playback error the player is released and the field cleared, so stopAlarm
                // does not touch a released player.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        Log.e("PIC_ALARMS", "AlertService.playAlarm.onError: " + what + " | " + extra);
                        mp.stop();
                        mp.release();
                        mediaPlayer = null;
                        return true;
                    }
                });

                try
                {
                    mediaPlayer.setDataSource(this, alarmUri);
                    startPlayer();
                }
                catch (Exception exception)
                {
                    Log.e("PIC_ALARMS", "AlertService.playAlarm.startAlarm", exception);

                    // Problem playing the selected alarm sound, so reset the player and try again
                    // with the default alarm sound
                    try
                    {
                        // reset puts the player back in its idle state, which setDataSource needs
                        // before it can take the default alarm sound.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        startPlayer();
                    }
                    catch (Exception ex2)
                    {
                        Log.e("PIC_ALARMS", "AlertService.playAlarm.startAlarm.retry", ex2);
                    }
                }
            }
        }
    }

    /**
     * Uses the alarm stream so the alarm volume controls the sound, loops until stopped, and
     * prepares synchronously before starting; an IOException goes to playAlarm's catch blocks.
     */
    private void startPlayer() throws IOException
    {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void dismissAlert()
    {
        // Clears the remaining snooze count as well as the ticks, unlike the resetSnoozeTicks call
        // in onStartCommand.
        app.resetSnoozeState();

        if (alarm != null)
        {
            alarmNotifier.launchAlert(this, alarm, true);
            alarmNotifier.postAlarmNotification(this, alarm, false, true);
        }

        // Sent before stopSelf; this service's own receiver listens for KILL_ALERT_SVC, not for
        // this action.
        sendBroadcast(new Intent("KILL_ALERT"));

        stopSelf();
    }

    /**
     * Checks the player for null, so playAlarm can call this before every start and onDestroy
     * after the last one.
     */
    public void stopAlarm()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        vibrator.cancel();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Uses the static lock shared through App; nothing is acquired if a lock is already held.
        App.acquireWakeLock(this);

        app = (App)getApplication();

        registerReceiver(killReceiver, new IntentFilter("KILL_ALERT_SVC"));
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending timeout first so it cannot call dismissAlert after the service is
        // gone.
        handler.removeCallbacks(timeoutRunnable);

        stopAlarm();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(killReceiver);

        App.releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel snoozing (if necessary)
        if (app.snoozeTicksTotal > 0)
        {
            // A positive tick total means SnoozeService is counting down, so KILL_SNOOZE stops it
            // before this alert takes over.
            sendBroadcast(new Intent("KILL_SNOOZE"));
        }
        app.resetSnoozeTicks();

        // Cancel any existing (old) alerts
        if (alarm != null)
        {
            alarmNotifier.postAlarmNotification(this, alarm, false, true);
        }

        // An intent without the ALARM bytes stops the service and tells the system not to restart
        // it.
        if(intent.getExtras() != null && intent.getByteArrayExtra("ALARM") != null)
        {
            // Get and reconstitute the Alarm object
            byte[] bytearray = intent.getByteArrayExtra("ALARM");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytearray, 0, bytearray.length);
            parcel.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            // Set timeout, replacing the one of an alarm this service was already showing
            handler.removeCallbacks(timeoutRunnable);
            // expireTime is in seconds, so 60 gives a delay of 60000 ms before dismissAlert.
            handler.postDelayed(timeoutRunnable, alarm.getExpireTime() * 1000);

            // Set snooze count and clear snoozing (if new alarm)
            if (!intent.getExtras().getBoolean("SNOOZED"))
            {
                app.snoozesRemaining = alarm.getSnoozeCount();

                // Alert has been consumed, so schedule the next one (if not an interactive preview)
                if (!intent.getExtras().getBoolean("PREVIEW"))
                {
                    // A one-time alarm is disabled so it will not ring again. For a repeating one,
                    // computeNextAlertTime already treats the current minute as past, so
                    // rescheduleNext moves on to the next occurrence.
                    if (alarm.getRepeat() == 0)
                    {
                        new DismissAlarmTask().execute();
                    }
                    else
                    {
                        new ScheduleNextTask().execute();
                    }
                }
            }

            // Close any other open dialogs (system, phone, etc.)
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // Alert user via all mechanisms
            alarmNotifier.launchAlert(this, alarm, false);
            alarmNotifier.postAlarmNotification(this, alarm, false, false);
            playAlarm();
            // Read after playAlarm so the listener compares later changes with the state at the
            // time the alert began.
            initialCallState = telephonyManager.getCallState();

            // If the process dies, the system restarts the service with this same intent.
            return START_REDELIVER_INTENT;
        }
        else
        {
            stopSelf();
            return START_NOT_STICKY;
        }
    }
}
