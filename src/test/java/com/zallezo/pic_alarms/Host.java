package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.zallezo.pic_alarms.acts.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests: starts the app as the launcher does, lets the app's
 * background tasks finish, and opens what the app asked Android to open.
 */
final class Host
{
    static App app()
    {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The launcher's start, with storage access granted, past the EULA by pressing Accept. */
    static ActivityController<MainAct> launch() throws Exception
    {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class, launch).setup();
        if (!new AlarmUtils().isEulaAccepted(app()))
        {
            press(AlertDialog.BUTTON_POSITIVE);
        }
        settle();
        return main;
    }

    /** Waits for the AsyncTasks started so far and for what their results start in turn. */
    static void settle() throws Exception
    {
        for (int i = 0; i < 4; i++)
        {
            FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void press(int button) throws Exception
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** The next activity that the app asked Android to open. */
    static Intent started(Class<?> expected)
    {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the next activity that the app asked for, as Android does. */
    static <A extends Activity> ActivityController<A> follow(Class<A> expected)
    {
        return Robolectric.buildActivity(expected, started(expected)).setup();
    }

    /** The next service that the app asked Android to start. */
    static Intent service(Class<?> expected)
    {
        Intent next = shadowOf(app()).getNextStartedService();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts a service with the intent that the app gave Android: onCreate, then onStartCommand. */
    static <S extends Service> S start(Class<S> type, Intent intent)
    {
        S service = Robolectric.buildService(type, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** What AlarmManager holds for the next alert, as it would fire it. */
    static Intent scheduledAlert()
    {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager()).peekNextScheduledAlarm();
        return next == null ? null : shadowOf(next.operation).getSavedIntent();
    }

    static long scheduledTime()
    {
        return shadowOf(alarmManager()).peekNextScheduledAlarm().triggerAtTime;
    }

    static AlarmManager alarmManager()
    {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static Notification notification(int id)
    {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String title(Notification n)
    {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** An enabled, silent alarm that does not vibrate, with the default snooze and expiry times. */
    static Alarm alarm(String name, int hour, int minute, int repeat)
    {
        return new Alarm(-1, true, hour, minute, repeat, null, name, "SILENT", false, 300, 0, true, false, 300, 0);
    }

    /** Stores the alarms as the editor does, and returns them as stored. */
    static List<Alarm> seed(Alarm... alarms)
    {
        AlarmDao dao = new AlarmDao(app());
        dao.openWritable();
        for (Alarm alarm : alarms)
        {
            dao.insertAlarm(alarm);
        }
        dao.close();
        return stored();
    }

    /** A tap on a preference's row. */
    static void tap(PreferenceActivity act, String key)
    {
        PreferenceScreen screen = act.getPreferenceScreen();
        Preference pref = act.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
        {
            if (screen.getRootAdapter().getItem(i) == pref)
            {
                screen.onItemClick(null, null, i, 0);
            }
        }
    }

    static List<Alarm> stored()
    {
        AlarmDao dao = new AlarmDao(app());
        dao.openWritable();
        List<Alarm> alarms = dao.getAlarms();
        dao.close();
        return alarms;
    }
}
