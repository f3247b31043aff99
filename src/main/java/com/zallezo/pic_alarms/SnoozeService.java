/*
 * Waits out one snooze, then restarts the alert. onStartCommand takes the Alarm and a Notification
 * from extras, runs in the foreground with that notification, and starts a chain of 500 ms ticks
 * counted in App. When the count runs out, rescheduleAlert starts AlertService with the alarm
 * marked SNOOZED. A KILL_SNOOZE broadcast ends the wait early.
 */
package com.zallezo.pic_alarms;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;

public class SnoozeService extends Service
{
    private Handler handler = new Handler();
    private Alarm alarm;
    private App app;

    private Runnable tickRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // With snoozeTime 5 the total is 10 and elapsed starts at 1, so nine ticks raise it to
            // 10 and the tenth, 5000 ms after the start, reschedules.
            if (app.snoozeTicksElapsed < app.snoozeTicksTotal)
            {
                app.snoozeTicksElapsed++;
                handler.postDelayed(tickRunnable, 500L);
            }
            else
            {
                rescheduleAlert();
            }
        }
    };

    private void rescheduleAlert()
    {
        // Decrement total count of snoozes left
        app.snoozesRemaining--;

        // Reset snooze counter in application state
        app.resetSnoozeTicks();

        // Reschedule alert
        Parcel parcel = Parcel.obtain();
        // The ticks are already reset here, so AlertService finds a zero total and does not send
        // KILL_SNOOZE back to this service.
        alarm.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = new Intent(this, AlertService.class);
        intent.putExtra("ALARM", parcel.marshall());
        parcel.recycle();
        intent.putExtra("SNOOZED", true);
        // SNOOZED keeps AlertService from resetting snoozesRemaining or updating the database.
        startService(intent);

        stopSelf();
    }

    private BroadcastReceiver killReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (alarm != null)
            {
                new AlarmUtils().postAlarmNotification(context, alarm, false, true);
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        App.acquireWakeLock(this);

        app = (App)getApplication();

        registerReceiver(killReceiver, new IntentFilter("KILL_SNOOZE"));
    }

    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(tickRunnable);

        unregisterReceiver(killReceiver);

        App.releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cleared first so a start without extras leaves no earlier alarm for killReceiver to act
        // on.
        alarm = null;

        if(intent.getExtras() != null && intent.getExtras().get("ALARM") != null && intent.getExtras().get("NOTE") != null)
        {
            alarm = (Alarm) intent.getExtras().get("ALARM");
            startForeground(alarm.getId(), (Notification) intent.getExtras().get("NOTE"));

            // Two ticks of 500 ms per snooze second
            app.snoozeTicksTotal = alarm.getSnoozeTime() * 2;
            app.snoozeTicksElapsed = 1;

            handler.postDelayed(tickRunnable, 500L);

            return START_REDELIVER_INTENT;
        }
        else
        {
            stopSelf();
            return START_NOT_STICKY;
        }
    }
}
