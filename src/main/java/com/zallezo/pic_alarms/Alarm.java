/*
 * Holds one alarm's settings and works out when it should next ring. The stored one-time time
 * comes either from the caller, through the constructor used when rows are loaded, or from
 * updateAlertTime. updateAlertTime fills it only for an enabled alarm with repeat 0 and stores 0
 * otherwise. computeNextAlertTime starts from the current clock on every call, so its result
 * depends on when it runs and not on alertOnceTime. The Parcel constructor and writeToParcel move
 * every field, active included, in one fixed order, so the alarm can travel inside intents as
 * marshalled bytes.
 */
package com.zallezo.pic_alarms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Alarm implements Parcelable
{
    private int id;
    private boolean enabled;
    private int hour;
    private int minute;
    /**
     * Weekday bitmask read by computeNextAlertTime: bit 0 is Sunday, bit 1 Monday, and so on up to
     * bit 6 for Saturday; 0 marks a one-time alarm and 127 sets all seven days.
     */
    private int repeat;
    /**
     * Epoch milliseconds of a pending one-time alert; updateAlertTime sets 0 for repeating or
     * disabled alarms, and AlarmDao.notifyExpired treats a nonzero past value as missed.
     */
    private long alertOnceTime;
    private String pic;
    private String name;
    private String ringtone;
    private boolean vibrate;
    /**
     * Seconds; SnoozeService turns each second into two 500 ms ticks.
     */
    private int snoozeTime;
    /**
     * Copied into App.snoozesRemaining when a fresh, non-snoozed alert starts.
     */
    private int snoozeCount;
    private boolean backSnoozable;
    private boolean showAfterDismiss;
    /**
     * Seconds; AlertService multiplies this by 1000 for its dismissal timeout.
     */
    private int expireTime;
    private int rotate;

    /**
     * Starts equal to enabled, but only setActive changes it afterwards; setEnabled leaves it as
     * it was.
     */
    private boolean active;

    /**
     * Keeps the given alertOnceTime without recomputing it, so a time loaded by AlarmDao.readAlarm
     * survives unchanged.
     */
    public Alarm(int id, boolean enabled, int hour, int minute, int repeat, long alertOnceTime, String pic, String name, String ringtone, boolean vibrate, int snoozeTime, int snoozeCount, boolean backSnoozable, boolean showAfterDismiss, int expireTime, int rotate)
    {
        initialize(id, enabled, hour, minute, repeat, pic, name, ringtone, vibrate, snoozeTime, snoozeCount, backSnoozable, showAfterDismiss, expireTime, rotate);
        this.alertOnceTime = alertOnceTime;
    }

    /**
     * Derives alertOnceTime from the clock, which works only because initialize has already set
     * enabled, hour, minute and repeat.
     */
    public Alarm(int id, boolean enabled, int hour, int minute, int repeat, String pic, String name, String ringtone, boolean vibrate, int snoozeTime, int snoozeCount, boolean backSnoozable, boolean showAfterDismiss, int expireTime, int rotate)
    {
        initialize(id, enabled, hour, minute, repeat, pic, name, ringtone, vibrate, snoozeTime, snoozeCount, backSnoozable, showAfterDismiss, expireTime, rotate);
        updateAlertTime();
    }

    private void initialize(int id, boolean enabled, int hour, int minute, int repeat, String pic, String name, String ringtone, boolean vibrate, int snoozeTime, int snoozeCount, boolean backSnoozable, boolean showAfterDismiss, int expireTime, int rotate)
    {
        this.id = id;
        this.enabled = enabled;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.pic = pic;
        this.name = name;
        this.ringtone = ringtone;
        this.vibrate = vibrate;
        this.snoozeTime = snoozeTime;
        this.snoozeCount = snoozeCount;
        this.backSnoozable = backSnoozable;
        this.showAfterDismiss = showAfterDismiss;
        this.expireTime = expireTime;
        this.rotate = rotate;
        this.active = enabled;
    }

    /**
     * setEnabled does not refresh alertOnceTime, so call this afterwards; DismissAlarmTask
     * disables the alarm first so that this stores 0.
     */
    public void updateAlertTime()
    {
        // A repeat mask of 0 means a one-time alarm
        if (enabled && repeat == 0)
        {
            alertOnceTime = computeNextAlertTime();
        }
        else
        {
            alertOnceTime = 0L;
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Returns epoch milliseconds of the next hour:minute with seconds zeroed, in the default time
     * zone.
     */
    public long computeNextAlertTime()
    {
        int dayDiff = 0;

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());

        // A time equal to the current minute counts as past, so an alarm computed while it rings
        // moves on; at 07:30:20 an alarm for 07:30 gives 07:30 tomorrow, while one for 07:31 gives
        // today.
        if (hour < alarmTime.get(Calendar.HOUR_OF_DAY) || (hour == alarmTime.get(Calendar.HOUR_OF_DAY) && minute <= alarmTime.get(Calendar.MINUTE)))
        {
            alarmTime.add(Calendar.DAY_OF_YEAR,1);
        }

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // Weekday bitmask: advance to the first selected day unless every day (127) is set
        if (repeat > 0 && repeat != 127)
        {
            int day = alarmTime.get(Calendar.DAY_OF_WEEK);
            // Converts Calendar's Sunday=1..Saturday=7 into Monday=1..Saturday=6 with Sunday=7, so
            // (day + dayDiff) % 7 maps Sunday to bit 0.
            day = (day == 1) ? 7 : day - 1;

            // Checks up to seven days from the candidate day. With repeat 2 (Monday only) and a
            // Wednesday candidate (day 3), bits 3, 4, 5, 6 and 0 fail and bit 1 matches at dayDiff
            // 5, giving Monday. If no bit in the low seven matches, the candidate day is kept.
            while (dayDiff < 7)
            {
                int i = 1 << ((day + dayDiff) % 7);
                if ((repeat & i) > 0)
                {
                    alarmTime.add(Calendar.DAY_OF_YEAR, dayDiff);
                    break;
                }
                dayDiff++;
            }
        }

        return alarmTime.getTimeInMillis();
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public int getId()
    {
        return id;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getRepeat()
    {
        return repeat;
    }

    public long getAlertOnceTime()
    {
        return alertOnceTime;
    }

    public String getPic()
    {
        return pic;
    }

    public String getName()
    {
        return name;
    }

    public String getRingtone()
    {
        return ringtone;
    }

    public boolean isVibrate()
    {
        return vibrate;
    }

    public int getSnoozeTime()
    {
        return snoozeTime;
    }

    public int getSnoozeCount()
    {
        return snoozeCount;
    }

    public boolean isBackSnoozable()
    {
        return backSnoozable;
    }

    public boolean isShowAfterDismiss()
    {
        return showAfterDismiss;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public int getRotate() {
        return rotate;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; each boolean arrives as a
     * byte, and only 1 means true.
     */
    protected Alarm(Parcel in)
    {
        id = in.readInt();
        enabled = in.readByte() == 1;
        hour = in.readInt();
        minute = in.readInt();
        repeat = in.readInt();
        alertOnceTime = in.readLong();
        pic = in.readString();
        name = in.readString();
        ringtone = in.readString();
        vibrate = in.readByte() == 1;
        snoozeTime = in.readInt();
        snoozeCount = in.readInt();
        backSnoozable = in.readByte() == 1;
        showAfterDismiss = in.readByte() == 1;
        expireTime = in.readInt();
        rotate = in.readInt();
        active = in.readByte() == 1;
    }

    /**
     * Any field added or moved here must change the Parcel constructor the same way, because
     * AlertService rebuilds alarms from bytes that AlarmDao and SnoozeService marshal with this
     * method.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(repeat);
        dest.writeLong(alertOnceTime);
        dest.writeString(pic);
        dest.writeString(name);
        dest.writeString(ringtone);
        dest.writeByte((byte) (vibrate ? 1 : 0));
        dest.writeInt(snoozeTime);
        dest.writeInt(snoozeCount);
        dest.writeByte((byte) (backSnoozable ? 1 : 0));
        dest.writeByte((byte) (showAfterDismiss ? 1 : 0));
        dest.writeInt(expireTime);
        dest.writeInt(rotate);
        dest.writeByte((byte) (active ? 1 : 0));
    }

    /**
     * AlertService.onStartCommand calls this directly to rebuild the alarm from its unmarshalled
     * parcel.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>()
    {
        @Override
        public Alarm createFromParcel(Parcel in)
        {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size)
        {
            return new Alarm[size];
        }
    };
}
