/*
 * Stores alarms in one SQLite table and keeps a single system alarm aimed at the earliest upcoming
 * alert. openWritable must run before any query or update, because the database field stays null
 * until then; close releases it through the helper. Every table change except updateEnabled ends
 * with rescheduleNext. rescheduleNext reloads all rows, picks the enabled alarm with the soonest
 * computed time and schedules AlertService for it, with the alarm marshalled into the intent.
 * notifyExpired disables missed one-time alarms and posts a single summary notification.
 */
package com.zallezo.pic_alarms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.zallezo.pic_alarms.acts.MainAct;

import java.util.ArrayList;
import java.util.List;

public class AlarmDao
{
    private AlarmDbHelper dbHelper;
    private SQLiteDatabase database;
    private AlarmUtils alarmUtils;
    private Context context;
    /**
     * Joins column names and values in the SQL built by insertAlarm and in onCreate's table
     * definition.
     */
    protected final String separator = ", ";

    public AlarmDao(Context context)
    {
        alarmUtils = new AlarmUtils();
        this.context = context;
        dbHelper = new AlarmDbHelper(this.context);
    }

    /**
     * Rows come back ordered by id, so rescheduleNext, which keeps the first of equal times,
     * favours the lower id.
     */
    public List<Alarm> getAlarms()
    {
        List<Alarm> alarms = new ArrayList<Alarm>();

        Cursor cursor = database.rawQuery("select * from alarm order by id", null);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                alarms.add(readAlarm(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return alarms;
    }

    /**
     * Maps columns by position, not by name. The table puts expireTime at 13, rotate at 14 and
     * showAfterDismiss last at 15, while the constructor takes showAfterDismiss before expireTime
     * and rotate. Uses the constructor that keeps the stored alertOnceTime.
     */
    private Alarm readAlarm(Cursor c)
    {
        return new Alarm(
            c.getInt(0),
            c.getInt(1) == 1,
            c.getInt(2),
            c.getInt(3),
            c.getInt(4),
            c.getLong(5),
            c.getString(6),
            c.getString(7),
            c.getString(8),
            c.getInt(9) == 1,
            c.getInt(10),
            c.getInt(11),
            c.getInt(12) == 1,
            c.getInt(15) == 1,
            c.getInt(13),
            c.getInt(14)
        );
    }

    /**
     * Wraps text in single quotes and doubles any quote inside, so it's becomes 'it''s'; a null
     * result is concatenated as the bare word null, which SQLite reads as NULL.
     */
    protected String quote(String data)
    {
        return (data == null) ? null : "'" + data.replaceAll("'", "''") + "'";
    }

    public void openWritable()
    {
        database = dbHelper.getWritableDatabase();
        // SQLite leaves foreign key enforcement off for each new connection, so this turns it on
        // for this one.
        database.execSQL("PRAGMA foreign_keys=ON;");
    }

    public void close()
    {
        dbHelper.close();
    }

    public void deleteAll()
    {
        database.execSQL("delete from alarm");
        rescheduleNext();
    }

    public void deleteAlarm(int id)
    {
        database.execSQL("delete from alarm where id = " + id);
        rescheduleNext();
    }

    /**
     * Leaves id out so SQLite assigns the next autoincrement value; the value list must follow the
     * column list's order.
     */
    public void insertAlarm(Alarm alarm)
    {
        String insertAlarmString = "insert into alarm (" +
            "enabled" + separator +
            "hour" + separator +
            "minute" + separator +
            "repeat" + separator +
            "alertOnceTime" + separator +
            "pic" + separator +
            "name" + separator +
            "ringtone" + separator +
            "vibrate" + separator +
            "snzTime" + separator +
            "snzCount" + separator +
            "backSnzable" + separator +
            "showAfterDismiss" + separator +
            "expireTime" + separator +
            "rotate" +
            ") values (" +
            (alarm.isEnabled() ? 1 : 0) + separator +
            alarm.getHour() + separator +
            alarm.getMinute() + separator +
            alarm.getRepeat() + separator +
            alarm.getAlertOnceTime() + separator +
            quote(alarm.getPic()) + separator +
            quote(alarm.getName()) + separator +
            quote(alarm.getRingtone()) + separator +
            (alarm.isVibrate() ? 1 : 0) + separator +
            alarm.getSnoozeTime() + separator +
            alarm.getSnoozeCount() + separator +
            (alarm.isBackSnoozable() ? 1 : 0) + separator +
            (alarm.isShowAfterDismiss() ? 1 : 0) + separator +
            alarm.getExpireTime() + separator +
            alarm.getRotate() +
            ")";

        database.execSQL(insertAlarmString);
        rescheduleNext();
    }

    /**
     * Changes every row at once, then reschedules.
     */
    public void updateAllEnabled(Boolean enabled)
    {
        database.execSQL("update alarm set enabled=" + (enabled ? 1 : 0));
        rescheduleNext();
    }

    public void updateAlarm(Alarm alarm)
    {
        String updateAlarmString = "update alarm set " +
            "enabled=" + (alarm.isEnabled() ? 1 : 0) + ", " +
            "hour=" + alarm.getHour() + ", " +
            "minute=" + alarm.getMinute() + ", " +
            "repeat=" + alarm.getRepeat() + ", " +
            "alertOnceTime=" + alarm.getAlertOnceTime() + ", " +
            "pic=" + quote(alarm.getPic()) + ", " +
            "name=" + quote(alarm.getName()) + ", " +
            "ringtone=" + quote(alarm.getRingtone()) + ", " +
            "vibrate=" + (alarm.isVibrate() ? 1 : 0) + ", " +
            "snzTime=" + alarm.getSnoozeTime() + ", " +
            "snzCount=" + alarm.getSnoozeCount() + ", " +
            "backSnzable=" + (alarm.isBackSnoozable() ? 1 : 0) + ", " +
            "showAfterDismiss=" + (alarm.isShowAfterDismiss() ? 1 : 0) + ", " +
            "expireTime=" + alarm.getExpireTime() + ", " +
            "rotate=" + alarm.getRotate() +
            " where id=" + alarm.getId();

        database.execSQL(updateAlarmString);
        rescheduleNext();
    }

    /**
     * Does not reschedule; notifyExpired uses it inside its loop, and BootReceiver calls
     * rescheduleNext afterwards.
     */
    public void updateEnabled(Alarm alarm)
    {
        String updateEnabledString = "update alarm set " +
            "enabled=" + (alarm.isEnabled() ? 1 : 0) +
            " where id=" + alarm.getId();

        database.execSQL(updateEnabledString);
    }

    /**
     * Writes only enabled and alertOnceTime, the two fields DismissAlarmTask changes after a
     * one-time alarm rings.
     */
    public void updateAlertOnce(Alarm alarm)
    {
        String updateAlertOnceString = "update alarm set " +
            "enabled=" + (alarm.isEnabled() ? 1 : 0) + ", " +
            "alertOnceTime=" + alarm.getAlertOnceTime() +
            " where id=" + alarm.getId();

        database.execSQL(updateAlertOnceString);
        rescheduleNext();
    }

    /**
     * An alarm counts as expired only if it is enabled and its alertOnceTime is nonzero and
     * earlier than now; updateAlertTime sets that field only for enabled one-time alarms, so
     * repeating ones store 0 and are skipped.
     */
    public void notifyExpired()
    {
        String title;
        int expired = 0;
        long now = System.currentTimeMillis();

        for (Alarm alarm : getAlarms())
        {
            if (alarm.isEnabled() && alarm.getAlertOnceTime() > 0L && alarm.getAlertOnceTime() < now)
            {
                expired++;
                alarm.setEnabled(false);
                updateEnabled(alarm);
            }
        }

        if (expired > 0)
        {
            // With 3 expired the title reads 3 PicAlarms expired!; exactly one gets the singular
            // wording.
            title = expired + " PicAlarms expired!";
            if (expired == 1)
            {
                title = "One PicAlarm expired!";
            }

            // Tapping the notification opens MainAct; the fixed id 101 makes a later summary
            // replace an earlier one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainAct.class), PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.alarm_alert).setContentTitle(title).setContentText(context.getString(R.string.view_alarm)).setGroup("PIC_ALARMS").setAutoCancel(true).setContentIntent(pendingIntent);
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(101, notification);
        }
    }

    /**
     * Compares times freshly computed by computeNextAlertTime, not the stored alertOnceTime; the
     * strict less-than keeps the lower id when two times are equal.
     */
    public void rescheduleNext()
    {
        Alarm nextAlarm = null;
        long nextAlertTime = Long.MAX_VALUE;
        for (Alarm alarm : getAlarms())
        {
            if (alarm.isEnabled())
            {
                long t = alarm.computeNextAlertTime();
                if (t < nextAlertTime)
                {
                    nextAlertTime = t;
                    nextAlarm = alarm;
                }
            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (nextAlarm == null)
        {
            // PendingIntent matching ignores extras, so this intent, with the same target and
            // request code 0, cancels the alert scheduled in the other branch.
            Intent alertService = new Intent(context, AlertService.class);
            PendingIntent pendingAlert = PendingIntent.getService(context, 0, alertService, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingAlert);

            Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
            alarmUtils.saveNextAlarm(context, context.getString(R.string.no_next_alarm));
        }
        else
        {
            // Marshals the alarm into bytes under the ALARM extra; AlertService.onStartCommand
            // unmarshals them with Alarm.CREATOR.
            Parcel parcel = Parcel.obtain();
            nextAlarm.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent alertService = new Intent(context, AlertService.class);
            alertService.putExtra("ALARM", parcel.marshall());
            parcel.recycle();
            // RTC_WAKEUP fires at wall-clock time and wakes the device; FLAG_CANCEL_CURRENT
            // replaces the earlier pending intent, so only one alert stays scheduled.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlertTime, PendingIntent.getService(context, 0, alertService, PendingIntent.FLAG_CANCEL_CURRENT));

            String formatted = alarmUtils.formatDateTime(context, nextAlertTime);
            Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, formatted);
            alarmUtils.saveNextAlarm(context, context.getString(R.string.next_alarm, formatted));
        }
    }

    /**
     * Opens pic_alarms.db at schema version 4; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private class AlarmDbHelper extends SQLiteOpenHelper
    {
        public AlarmDbHelper(Context context)
        {
            super(context, "pic_alarms.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // This column order fixes the indexes readAlarm uses, with showAfterDismiss last at
            // 15.
            String createCommandString = "create table alarm (" +
                "id integer primary key autoincrement, " +
                "enabled integer not null" + separator +
                "hour integer not null" + separator +
                "minute integer not null" + separator +
                "repeat integer not null" + separator +
                "alertOnceTime integer not null" + separator +
                "pic text" + separator +
                "name text" + separator +
                "ringtone text not null" + separator +
                "vibrate integer not null" + separator +
                "snzTime integer not null" + separator +
                "snzCount integer not null" + separator +
                "backSnzable integer not null" + separator +
                "expireTime integer not null" + separator +
                "rotate integer not null" + separator +
                "showAfterDismiss integer not null" +
                ")";

            db.execSQL(createCommandString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Runs for any older version and appends showAfterDismiss as the last column, the same
            // position a fresh table gives it; unlike onCreate, it does not add not null.
            db.execSQL("alter table alarm add column showAfterDismiss integer");
        }
    }
}
