/*
 * Checks the alarm rules against the test's own day-by-day calendar walk, under Robolectric.
 * firstAfterNow gives the expected next ring, which is compared with Alarm.computeNextAlertTime
 * for hours just before and after now and for several day masks. AlarmUtils.formatDays is checked
 * for its wording. Alarms stored through Host.seed and AlarmDao are read back field by field, and
 * the alarm armed in AlarmManager is decoded from the intent it would fire.
 */
package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/**
 * The rules that the jobs rest on: when an alarm rings next, how its days read, and how it is
 * stored and armed.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest
{
    /** Counted day by day: the first hour:minute after now on a day whose bit is set (Sunday bit 0). */
    private static long firstAfterNow(int hour, int minute, int days)
    {
        long now = System.currentTimeMillis();
        // Starts at today's hour:minute with seconds and milliseconds cleared, so the result is an
        // exact minute.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Steps forward one day while the candidate is not after now or its weekday bit is clear.
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday tests bit 1 (2) and
        // Wednesday bit 3 (8). The mask must have at least one bit set for the loop to end.
        while (c.getTimeInMillis() <= now || (days & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) == 0)
        {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    @Test
    public void nextAlertTimeFollowsTheTimeOfDayAndTheWeekdays()
    {
        Calendar now = Calendar.getInstance();
        // Today's bit: on a Thursday, DAY_OF_WEEK 5 gives 1 << 4 = 16.
        int today = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        // Saturday's bit 64 wraps to Sunday's 1; any other day's tomorrow is the next bit up.
        int tomorrow = today == 64 ? 1 : today << 1;
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // The hours before and after now, modulo 24. In hour 0 the earlier one, 23, is still later
        // today, and in hour 23 the later one, 0, falls tomorrow; firstAfterNow handles both
        // cases.
        for (int at : new int[] {(hour + 23) % 24, (hour + 1) % 24})
        {
            // A one-shot alarm (repeat 0) rings at the first matching time on any day, the same as
            // mask 127.
            assertEquals(firstAfterNow(at, 0, 127), Host.alarm(null, at, 0, 0).computeNextAlertTime());
            // The masks are every day, today only, tomorrow only, both, and Monday with Wednesday,
            // so the walk skips zero, one or several days.
            for (int days : new int[] {127, today, tomorrow, today | tomorrow, 2 | 8})
            {
                assertEquals(firstAfterNow(at, 0, days), Host.alarm(null, at, 0, days).computeNextAlertTime());
            }
        }
    }

    @Test
    public void repeatDaysReadAsNamesFromSunday()
    {
        AlarmUtils utils = new AlarmUtils();
        Context context = Host.app();
        // No bits give an empty text and all seven give "Every day". A single day gives its full
        // name; several give short names in order from Sunday, so 1|64 reads Sunday then Saturday.
        assertEquals("", utils.formatDays(context, 0));
        assertEquals("Every day", utils.formatDays(context, 127));
        assertEquals("Sunday", utils.formatDays(context, 1));
        assertEquals("Sun, Sat", utils.formatDays(context, 1 | 64));
    }

    @Test
    public void storedAlarmsReadBackFieldForField()
    {
        // The apostrophes in the path and name check that text comes back from storage exactly as
        // written.
        Alarm full = new Alarm(-1, true, 6, 45, 2 | 8, "/p/O'Neil.jpg", "O'Neil", "content://media/7", true, 600, 2, false, true, 1800, 270);
        Alarm bare = new Alarm(-1, false, 7, 5, 0, null, null, "SILENT", false, 60, 0, true, false, 60, 0);
        List<Alarm> stored = Host.seed(full, bare);
        Alarm a = stored.get(0);
        // Monday and Wednesday, 2|8, come back as 10.
        assertEquals("6:45 10", a.getHour() + ":" + a.getMinute() + " " + a.getRepeat());
        assertEquals("/p/O'Neil.jpg O'Neil content://media/7", a.getPic() + " " + a.getName() + " " + a.getRingtone());
        assertEquals("true 600 2 false true 1800 270", a.isVibrate() + " " + a.getSnoozeTime() + " " + a.getSnoozeCount() + " "
            + a.isBackSnoozable() + " " + a.isShowAfterDismiss() + " " + a.getExpireTime() + " " + a.getRotate());
        // A repeating alarm keeps no one-off ring time.
        assertEquals(0L, a.getAlertOnceTime());
        Alarm b = stored.get(1);
        assertFalse(b.isEnabled());
        assertNull(b.getName());
        assertNull(b.getPic());
        // A disabled one-shot alarm has no one-off ring time either.
        assertEquals(0L, b.getAlertOnceTime());

        AlarmDao dao = new AlarmDao(Host.app());
        dao.openWritable();
        // Enables the one-shot alarm and renames it, under its stored id.
        dao.updateAlarm(new Alarm(b.getId(), true, 7, 5, 0, null, "Run", "SILENT", false, 60, 0, true, false, 60, 0));
        dao.close();
        stored = Host.stored();
        // The update replaces the row rather than adding one. Once enabled, the one-shot alarm
        // stores its next ring as its one-off time.
        assertEquals(2, stored.size());
        assertEquals("Run", stored.get(1).getName());
        assertEquals(b.getId(), stored.get(1).getId());
        assertEquals(stored.get(1).computeNextAlertTime(), stored.get(1).getAlertOnceTime());
    }

    @Test
    public void earliestAlarmIsArmedAndATieGoesToTheLowerId()
    {
        // Both ring at the next 9:00, because a one-shot alarm follows the every-day rule. A is
        // stored first and so has the lower id.
        List<Alarm> stored = Host.seed(Host.alarm("A", 9, 0, 0), Host.alarm("B", 9, 0, 127));
        // The alert intent carries the alarm under "ALARM" as marshalled Parcel bytes.
        byte[] bytes = Host.scheduledAlert().getByteArrayExtra("ALARM");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is rewound before CREATOR reads.
        parcel.setDataPosition(0);
        Alarm armed = Alarm.CREATOR.createFromParcel(parcel);
        assertEquals(stored.get(0).getId(), armed.getId());
        assertEquals("A", armed.getName());
        // The armed time is A's next ring.
        assertEquals(stored.get(0).computeNextAlertTime(), Host.scheduledTime());
    }
}
