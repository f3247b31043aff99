/*
 * Drives BootReceiver, SettingsAct and the help and about pages through Robolectric and Host. Each
 * broadcast goes to a new BootReceiver holding a PendingResult. Host.settle then lets its
 * background work finish before the test checks the stored alarms, the armed time and notification
 * 101. Settings tests open SettingsAct from MainAct's menu, tap preference rows by key, and check
 * the services, dialogs and pages that follow.
 */
package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zallezo.pic_alarms.acts.AboutAct;
import com.zallezo.pic_alarms.acts.AboutRDAct;
import com.zallezo.pic_alarms.acts.AlertAct;
import com.zallezo.pic_alarms.acts.HelpAct;
import com.zallezo.pic_alarms.acts.MainAct;
import com.zallezo.pic_alarms.acts.SettingsAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Issue 5: boot and clock changes, Settings, Help and About.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndSettingsTest
{
    private static Alarm missed(String name)
    {
        // An enabled one-shot alarm whose stored one-off time lies one hour (3,600,000 ms) in the
        // past, so it should have rung while the device was off.
        return new Alarm(-1, true, 6, 45, 0, System.currentTimeMillis() - 3600000L, null, name, "SILENT", false, 300, 0, true, false, 300, 0);
    }

    /** Android hands each broadcast to a new instance of the receiver that the manifest names. */
    private static void broadcast(String action) throws Exception
    {
        Intent intent = new Intent(action);
        // Checks that the manifest routes this action to BootReceiver, then hands the intent to a
        // new instance directly.
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(intent).get(0) instanceof BootReceiver);
        // The receiver needs a pending result it can take with goAsync and finish later.
        BroadcastReceiver.PendingResult broadcast = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        BootReceiver receiver = new BootReceiver();
        receiver.setPendingResult(broadcast);
        receiver.onReceive(Host.app(), intent);
        // Android ends the broadcast when onReceive returns, unless the receiver took it with goAsync
        assertNull(receiver.getPendingResult());
        // Lets the receiver's background work run before the broadcast is checked as finished.
        Host.settle();
        // The future completes only once the receiver has finished the broadcast it took.
        assertTrue(shadowOf(broadcast).getFuture().isDone());
    }

    @Test
    public void bootDisablesAlarmsMissedWhileOffAndRearms() throws Exception
    {
        // A and B were missed, C is a one-shot alarm still ahead, and D rings every day.
        Host.seed(missed("A"), missed("B"), Host.alarm("C", 7, 30, 0), Host.alarm("D", 8, 0, 127));
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        List<Alarm> alarms = Host.stored();
        // Boot disables only the missed alarms and arms the earliest of the rest.
        assertFalse(alarms.get(0).isEnabled());
        assertFalse(alarms.get(1).isEnabled());
        assertTrue(alarms.get(2).isEnabled());
        assertEquals(Math.min(alarms.get(2).computeNextAlertTime(), alarms.get(3).computeNextAlertTime()), Host.scheduledTime());
        // Notification 101 counts the missed alarms, and tapping it opens MainAct.
        Notification note = Host.notification(101);
        assertEquals("2 PicAlarms expired!", Host.title(note));
        assertEquals(MainAct.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clockChangeOnlyRearmsAndBootWithNothingMissedPostsNothing() throws Exception
    {
        // With nothing missed, boot posts no notification.
        Host.seed(Host.alarm("C", 7, 30, 0));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(Host.notification(101));

        // A is stored after C, so it is second in the stored list.
        Host.seed(missed("A"));
        // getNextScheduledAlarm takes the boot's armed alarm off the list, so the time read below
        // must be one that the time-change broadcast armed again.
        shadowOf(Host.alarmManager()).getNextScheduledAlarm();
        broadcast(Intent.ACTION_TIME_CHANGED);
        List<Alarm> alarms = Host.stored();
        // The time change arms the earliest of both alarms.
        assertEquals(Math.min(alarms.get(0).computeNextAlertTime(), alarms.get(1).computeNextAlertTime()), Host.scheduledTime());
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        // Neither a clock nor a zone change disables the missed alarm or posts a notice; only boot
        // does that.
        assertTrue(Host.stored().get(1).isEnabled());
        assertNull(Host.notification(101));

        // The next boot disables A and uses the singular title for a single missed alarm.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(Host.stored().get(1).isEnabled());
        assertEquals("One PicAlarm expired!", Host.title(Host.notification(101)));
    }

    private static SettingsAct settings() throws Exception
    {
        // Launches MainAct past the EULA; its Settings menu item asks Android to open SettingsAct.
        ActivityController<MainAct> main = Host.launch();
        shadowOf(main.get()).clickMenuItem(R.id.menuSettings);
        return Host.follow(SettingsAct.class).get();
    }

    @Test
    public void stopAllAlertsEndsRingingAndSnoozing() throws Exception
    {
        SettingsAct settings = settings();
        Host.seed(Host.alarm("Gym", 6, 45, 0));
        // The armed intent starts AlertService, which asks for AlertAct. SnoozeService is given
        // the alarm and a notification, so both an alert and a snooze are running when the stop is
        // tapped.
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        AlertAct alert = Host.follow(AlertAct.class).get();
        SnoozeService snoozing = Host.start(SnoozeService.class, new Intent(Host.app(), SnoozeService.class)
            .putExtra("ALARM", Host.stored().get(0)).putExtra("NOTE", new Notification()));

        // Stop all stops AlertService from outside, both services stop themselves, the alert
        // screen finishes, and a toast confirms.
        Host.tap(settings, "stop_all");
        Host.settle();
        assertEquals(AlertService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(ringing).isStoppedBySelf());
        assertTrue(shadowOf(snoozing).isStoppedBySelf());
        assertTrue(alert.isFinishing());
        assertEquals(Host.app().getString(R.string.stop_conf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eulaFromSettingsStoresTheChoice() throws Exception
    {
        SettingsAct settings = settings();
        AlarmUtils utils = new AlarmUtils();
        // Refusing the EULA from Settings stores it as not accepted; accepting it afterwards
        // stores it as accepted.
        Host.tap(settings, "eula");
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(utils.isEulaAccepted(settings));
        Host.tap(settings, "eula");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(utils.isEulaAccepted(settings));
    }

    private static void assertShowsPage(Class<? extends Activity> page, String file) throws Exception
    {
        // Opens the page from the intent the app sent; its WebView is the first child of the
        // content frame.
        Activity act = Host.follow(page).get();
        WebView view = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/" + file, shadowOf(view).getLastLoadedUrl());
        // Opening the asset throws if the file is missing from the app assets, so this proves the
        // page exists.
        act.getAssets().open(file).close();
    }

    @Test
    public void helpAndAboutPagesShowTheirOwnFiles() throws Exception
    {
        SettingsAct settings = settings();
        // About and about_rd are opened from Settings; help is opened from MainAct's menu.
        Host.tap(settings, "about");
        assertShowsPage(AboutAct.class, "about.html");
        Host.tap(settings, "about_rd");
        assertShowsPage(AboutRDAct.class, "about_rd.html");

        ActivityController<MainAct> main = Host.launch();
        shadowOf(main.get()).clickMenuItem(R.id.menuHelp);
        assertShowsPage(HelpAct.class, "help.html");
    }
}
