/*
 * Robolectric tests for the alarm's ringing path. Each test seeds alarms through Host, starts
 * AlertService with the intent that was scheduled for them, and then checks what follows: the
 * AlertAct screen, the notification, the MediaPlayer and vibrator, and the stored alarm. Later
 * tests press snooze, dismiss or Back, or move the main looper's clock forward with idleFor, to
 * drive SnoozeService, DismissedAct and ExpiredAct. Stopping a service is only recorded here, so
 * tests call onDestroy themselves before starting the next one. The player field holds the last
 * MediaPlayer created.
 */
package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.pic_alarms.acts.AlertAct;
import com.zallezo.pic_alarms.acts.DismissedAct;
import com.zallezo.pic_alarms.acts.ExpiredAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/**
 * Issue 4: an alarm rings when AlarmManager fires what AlarmDao armed, then is snoozed, dismissed
 * or expires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RingingJobsTest.PostedCallState.class)
public class RingingJobsTest
{
    /** As on Android, a new phone listener hears the current call state later, not inside listen(). */
    @Implements(TelephonyManager.class)
    public static class PostedCallState extends ShadowTelephonyManager
    {
        /**
         * Posting the base call makes a call state set before listen() reach the listener only
         * after the looper runs, as Host.settle or idleFor do, rather than during listen().
         */
        @Override
        protected void initListener(PhoneStateListener listener, int events)
        {
            new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, events));
        }
    }

    /**
     * The only tone registered with ShadowMediaPlayer in host(); the 404 URI used later is left
     * unregistered, so it cannot be played.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");
    /**
     * Set by the create listener in host() to each MediaPlayer made during a test, so it stays
     * null when no sound is played.
     */
    private MediaPlayer player;

    /**
     * Runs before each test to set nonzero alarm and ring volumes, register TONE and start
     * capturing created players.
     */
    @Before
    public void host()
    {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // MediaInfo takes a duration and a preparation delay: 24 * 3600 * 1000 is 86,400,000 ms,
        // one day, so the tone never ends during a test, and a delay of 0 makes preparing it
        // immediate.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), TONE), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /**
     * Writes a blank PNG of the given size to the app's files dir and returns its path; every call
     * overwrites the same pic.png.
     */
    private static String picture(int width, int height) throws Exception
    {
        File file = new File(Host.app().getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Builds an unsaved alarm labelled "Gym" for 6:45, with id -1, with only the varied settings
     * as parameters; the other flags are fixed.
     */
    private static Alarm alarm(int repeat, String pic, String ringtone, int snoozeTime, int snoozeCount, boolean showAfterDismiss, int expireTime, int rotate)
    {
        return new Alarm(-1, true, 6, 45, repeat, pic, "Gym", ringtone, true, snoozeTime, snoozeCount, true, showAfterDismiss, expireTime, rotate);
    }

    private static Vibrator vibrator()
    {
        return (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static void idleFor(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void armedAlarmRingsWithItsPictureSoundAndNotification() throws Exception
    {
        // The picture is 40 wide and 20 high with a rotation of 90, so the screen should show it
        // 20 wide and 40 high.
        Alarm stored = Host.seed(alarm(0, picture(40, 20), TONE.toString(), 300, 0, false, 300, 90)).get(0);

        // Passing the scheduled intent to AlertService stands for the alarm firing.
        Host.start(AlertService.class, Host.scheduledAlert());
        Host.settle();

        AlertAct alert = Host.follow(AlertAct.class).get();
        assertEquals("Gym at 6:45 AM", ((TextView) alert.findViewById(R.id.txtAlarm)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) alert.findViewById(R.id.imgAlert)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());

        Notification note = Host.notification(stored.getId());
        assertEquals("Gym at 6:45 AM", Host.title(note));
        // Tapping the notification must reopen the ringing screen.
        assertEquals(AlertAct.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(player.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        assertTrue(shadowOf(vibrator()).isVibrating());

        // A one-time alarm is used up
        Alarm after = Host.stored().get(0);
        assertFalse(after.isEnabled());
        assertEquals(0L, after.getAlertOnceTime());
        assertNull(Host.scheduledAlert());
    }

    @Test
    public void repeatingAlarmIsArmedForItsNextDay() throws Exception
    {
        // Host.alarm takes the current hour and minute, so the alarm is due now.
        Calendar now = Calendar.getInstance();
        // Rings at this minute, as when AlarmManager fires it
        Alarm daily = Host.alarm("Daily", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 127);
        Host.seed(daily);
        Host.start(AlertService.class, Host.scheduledAlert());
        Host.settle();
        assertTrue(Host.stored().get(0).isEnabled());
        // 22 * 3600 * 1000L is 79,200,000 ms, so the next ring must be at least 22 hours off, that
        // is on a later day, not this same minute.
        assertTrue(Host.scheduledTime() > System.currentTimeMillis() + 22 * 3600 * 1000L);
    }

    @Test
    public void silentAlarmOnlyVibratesAndACallKeepsItQuiet() throws Exception
    {
        // "SILENT" as the ringtone means no MediaPlayer is made; the vibrator's repeat index of 0
        // means its pattern loops from the start.
        Host.seed(alarm(0, null, "SILENT", 300, 0, false, 300, 0));
        AlertService silent = Host.start(AlertService.class, Host.scheduledAlert());
        assertNull(player);
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(0, shadowOf(vibrator()).getRepeat());

        // onDestroy by hand ends the first ring before the second alarm is seeded.
        silent.onDestroy();
        Host.settle();
        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Because PostedCallState delivers this state only after settle(), the second ring must
        // stay quiet once the listener hears it, without stopping the service.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.seed(alarm(0, null, TONE.toString(), 300, 0, false, 300, 0));
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        Host.settle();
        assertNull(player);
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertFalse(shadowOf(ringing).isStoppedBySelf());
    }

    @Test
    public void snoozeCountsDownThenRingsAgain() throws Exception
    {
        App app = Host.app();
        // Snooze time 60 s with a snooze count of 1: at first only snooze is enabled and dismiss
        // is not.
        Host.seed(alarm(0, null, TONE.toString(), 60, 1, false, 300, 0));
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        ActivityController<AlertAct> alert = Host.follow(AlertAct.class);
        Button snooze = (Button) alert.get().findViewById(R.id.btnSnooze);
        Button dismiss = (Button) alert.get().findViewById(R.id.btnDismiss);
        assertTrue(snooze.isEnabled());
        assertFalse(dismiss.isEnabled());

        snooze.performClick();
        // The snooze click asks to stop AlertService; the stop is only recorded, so onDestroy is
        // called next to end the sound.
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ringing.onDestroy();
        assertFalse(player.isPlaying());
        SnoozeService snoozing = Host.start(SnoozeService.class, Host.service(SnoozeService.class));
        assertTrue(Host.title(shadowOf(snoozing).getLastForegroundNotification()).endsWith(app.getString(R.string.snoozed)));

        // Two seconds into a 60-second snooze the countdown reads about 58 s, so the pattern
        // accepts 0:00:50 to 0:00:59, and snooze is now disabled.
        idleFor(2);
        assertFalse(snooze.isEnabled());
        assertTrue(((TextView) alert.get().findViewById(R.id.txtSnooze)).getText().toString().matches("0:00:5\\d"));

        // At 57 seconds nothing has been started yet.
        idleFor(55);
        assertNull(shadowOf(app).peekNextStartedService());
        // Handler ticks run a little late, as on a device, so the snooze ends soon after its time
        idleFor(7);
        Intent again = Host.service(AlertService.class);
        // The snooze's end restarts AlertService with SNOOZED set, and SnoozeService stops itself.
        assertTrue(again.getBooleanExtra("SNOOZED", false));
        assertTrue(shadowOf(snoozing).isStoppedBySelf());

        Host.start(AlertService.class, again);
        // Its launch mode makes Android hand the open AlertAct the new ring through onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(new ComponentName(app, AlertAct.class), 0).launchMode);
        // The new ring is handed to the open screen, after which both buttons are enabled and the
        // tone plays again.
        alert.newIntent(Host.started(AlertAct.class));
        idleFor(1);
        assertTrue(snooze.isEnabled());
        assertTrue(dismiss.isEnabled());
        assertTrue(player.isPlaying());
    }

    @Test
    public void dismissStopsRingingAndShowsThePictureAgain() throws Exception
    {
        App app = Host.app();
        // showAfterDismiss is true here, so dismissing must open DismissedAct.
        Alarm stored = Host.seed(alarm(0, null, TONE.toString(), 300, 0, true, 300, 0)).get(0);
        Host.start(AlertService.class, Host.scheduledAlert());
        ActivityController<AlertAct> alert = Host.follow(AlertAct.class);

        alert.get().findViewById(R.id.btnDismiss).performClick();
        // Dismiss stops AlertService and then SnoozeService, in that order, removes the alarm's
        // notification and finishes the screen.
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SnoozeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(Host.notification(stored.getId()));
        assertTrue(alert.get().isFinishing());

        DismissedAct shown = Host.follow(DismissedAct.class).get();
        assertEquals("Gym at 6:45 AM", ((TextView) shown.findViewById(R.id.txtAlarm)).getText().toString());
        shown.findViewById(R.id.btnClose).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void unansweredOrInterruptedAlarmExpires() throws Exception
    {
        // An expire time of 60 seconds, so idling 60 seconds must end the ring on its own.
        Alarm stored = Host.seed(alarm(0, null, TONE.toString(), 300, 0, false, 60, 0)).get(0);
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        ActivityController<AlertAct> alert = Host.follow(AlertAct.class);

        idleFor(60);
        assertTrue(alert.get().isFinishing());
        assertTrue(shadowOf(ringing).isStoppedBySelf());
        Intent expired = Host.started(ExpiredAct.class);
        // The expiry itself opens ExpiredAct with DUPLICATE set, which is how that copy is told
        // apart from the one the notification opens.
        assertTrue(expired.getBooleanExtra("DUPLICATE", false));
        Notification note = Host.notification(stored.getId());
        assertEquals("Gym at 6:45 AM" + Host.app().getString(R.string.expired_brkt), Host.title(note));

        // The notification's tap opens the notice, which stays until closed
        ActivityController<ExpiredAct> notice = Robolectric.buildActivity(ExpiredAct.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
        assertEquals("Gym at 6:45 AM", ((TextView) notice.get().findViewById(R.id.txtAlarm)).getText().toString());
        notice.pause();
        // The copy opened from the notification is not finished when paused.
        assertFalse(notice.get().isFinishing());
        // The one opened by the expiry closes when left
        ActivityController<ExpiredAct> duplicate = Robolectric.buildActivity(ExpiredAct.class, expired).setup();
        duplicate.pause();
        // The DUPLICATE copy finishes as soon as it is paused.
        assertTrue(duplicate.get().isFinishing());

        // A call that comes in while it rings cuts it off the same way
        Host.seed(alarm(0, null, TONE.toString(), 300, 0, false, 300, 0));
        AlertService second = Host.start(AlertService.class, Host.scheduledAlert());
        Host.started(AlertAct.class);
        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops the service and opens ExpiredAct, just as the timeout does.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(second).isStoppedBySelf());
        Host.started(ExpiredAct.class);
    }

    @Test
    public void ringingSurvivesBadPicturesRingtonesAndMissingAlarms() throws Exception
    {
        File junk = new File(Host.app().getFilesDir(), "junk.png");
        try (FileOutputStream out = new FileOutputStream(junk))
        {
            out.write("not a picture".getBytes());
        }
        // With invalid image data not allowed, decoding the junk file fails, which the screen
        // reports with the image_error toast.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The default alarm sound is registered so that the fallback from the unplayable ringtone
        // can play.
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), fallback), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        Host.seed(alarm(0, junk.getPath(), "content://media/internal/audio/media/404", 300, 0, false, 300, 90));
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        Host.follow(AlertAct.class);
        assertEquals(Host.app().getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
        // A ringtone that can't be played gives way to the default alarm sound
        assertTrue(player.isPlaying());
        assertEquals(fallback, shadowOf(player).getSourceUri());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertFalse(shadowOf(ringing).isStoppedBySelf());

        // An intent with no alarm in it makes AlertService stop itself at once.
        AlertService empty = Host.start(AlertService.class, new Intent(Host.app(), AlertService.class));
        assertTrue(shadowOf(empty).isStoppedBySelf());
    }

    @Test
    public void alarmThatRingsDuringAnotherSnoozeEndsTheSnoozeAndKeepsRinging() throws Exception
    {
        // Two identical alarms with a 600-second snooze are seeded; only the first is used for the
        // snooze.
        Alarm first = Host.seed(alarm(0, null, TONE.toString(), 600, 0, false, 300, 0), alarm(0, null, TONE.toString(), 600, 0, false, 300, 0)).get(0);
        // The first alarm's ring is ended, and its snooze is then set up by hand with the ALARM
        // and NOTE extras SnoozeService reads.
        Host.start(AlertService.class, Host.scheduledAlert()).onDestroy();
        Host.settle();
        Notification note = new AlarmUtils().postAlarmNotification(Host.app(), first, true, false);
        SnoozeService snoozing = Host.start(SnoozeService.class,
            new Intent(Host.app(), SnoozeService.class).putExtra("ALARM", first).putExtra("NOTE", note));

        // The second alarm rings while the first is snoozed.
        AlertService second = Host.start(AlertService.class, Host.scheduledAlert());
        // The snoozed alarm's notification still opens it
        assertFalse(shadowOf(note.contentIntent).isCanceled());
        idleFor(1);
        // One second later the snooze service has stopped itself, while the new ring goes on
        // playing.
        assertTrue(shadowOf(snoozing).isStoppedBySelf());
        assertFalse(shadowOf(second).isStoppedBySelf());
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAlarmRingingInTheRunningServiceKeepsItsOwnExpiry() throws Exception
    {
        // The first alarm expires after 60 seconds and the second after 300.
        Host.seed(alarm(0, null, TONE.toString(), 300, 0, false, 60, 0), alarm(0, null, TONE.toString(), 300, 0, false, 300, 0));
        AlertService ringing = Host.start(AlertService.class, Host.scheduledAlert());
        Host.settle();
        idleFor(30);
        // Thirty seconds in, the second alarm reaches the same running service with start id 2.
        ringing.onStartCommand(Host.scheduledAlert(), 0, 2);
        idleFor(60);
        // At 90 seconds, past the first alarm's 60-second expiry, the second ring must still play,
        // so the first timer must not end it.
        assertFalse(shadowOf(ringing).isStoppedBySelf());
        assertTrue(player.isPlaying());
    }

    @Test
    public void backSnoozesOnlyWhereTheAlarmAllowsIt() throws Exception
    {
        App app = Host.app();
        // Unlike alarm()'s alarms, this one passes false for both flags that alarm() fixes at
        // true, and Back must neither finish its screen nor start a service.
        Alarm strict = new Alarm(1, true, 6, 45, 0, null, "Gym", "SILENT", false, 300, 0, false, false, 300, 0);
        AlertAct alert = Robolectric.buildActivity(AlertAct.class, new Intent().putExtra("ALARM", strict)).setup().get();
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());

        AlertAct lenient = Robolectric.buildActivity(AlertAct.class, new Intent().putExtra("ALARM", alarm(0, null, "SILENT", 300, 0, false, 300, 0))).setup().get();
        lenient.onBackPressed();
        assertTrue(lenient.isFinishing());
        // Looks up the SnoozeService start that Back on the lenient alarm should have caused.
        Host.service(SnoozeService.class);

        // While a snooze counts down, Back only closes the screen
        app.snoozeTicksTotal = 7322 * 2 + 1;
        app.snoozeTicksElapsed = 1;
        alert = Robolectric.buildActivity(AlertAct.class, new Intent().putExtra("ALARM", strict)).setup().get();
        assertEquals("2:02:02", ((TextView) alert.findViewById(R.id.txtSnooze)).getText().toString());
        alert.onBackPressed();
        assertTrue(alert.isFinishing());
    }
}
