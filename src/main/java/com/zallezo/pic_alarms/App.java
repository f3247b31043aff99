/*
 * Holds process-wide state shared by AlertService and SnoozeService: snooze tick counters and the
 * remaining snooze count in public fields, and one static wake lock that acquire creates only when
 * none is held and release drops.
 */
package com.zallezo.pic_alarms;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

public class App extends Application
{
    private static PowerManager.WakeLock wakeLock = null;

    public int snoozeTicksTotal = 0;
    public int snoozeTicksElapsed = 0;
    public int snoozesRemaining = 0;

    public static void acquireWakeLock(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "PIC_ALARMS");
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void resetSnoozeState()
    {
        // Also clears snoozesRemaining; resetSnoozeTicks leaves it for the next snooze.
        snoozesRemaining = snoozeTicksTotal = snoozeTicksElapsed = 0;
    }

    public void resetSnoozeTicks()
    {
        snoozeTicksTotal = snoozeTicksElapsed = 0;
    }
}
