/*
 * Exercises MainAct's alarm list and AlarmEditAct from start-up under Robolectric, with Host
 * acting as the launcher and settling background work. Small helpers read a view's text, find a
 * view inside a list row, return to the list, and fill editor fields by tapping a preference and
 * answering its dialog. Tests cover the EULA and refusals of access, then adding, editing,
 * cancelling, deleting, switching and duplicating alarms. They also cover each field's summary
 * wording and picking a ringtone and a picture. Changes are checked both in the store through
 * Host.stored and in AlarmManager through Host.scheduledTime.
 */
package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.pic_alarms.acts.AlarmEditAct;
import com.zallezo.pic_alarms.acts.AlertAct;
import com.zallezo.pic_alarms.acts.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Issue 3: the list screen and the edit screen, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest
{
    static String text(Activity act, int id)
    {
        // Reads a TextView's text by id as a plain string, so it can be compared with
        // assertEquals.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static View row(ActivityController<MainAct> main, int position, int id)
    {
        // getChildAt counts only the row views laid out, so position is the row's place among
        // those shown. The lists here hold at most three alarms, so every row is shown.
        return ((ListView) main.get().findViewById(R.id.lstItems)).getChildAt(position).findViewById(id);
    }

    /** Back on the list, as after the screen on top of it closes. */
    static void back(ActivityController<MainAct> main) throws Exception
    {
        // Pausing and then resuming brings the list back up to date. settle waits for any
        // AsyncTask this starts and for what its result starts.
        main.pause().resume();
        Host.settle();
    }

    static void rename(ActivityController<AlarmEditAct> edit, String name) throws Exception
    {
        // The tap opens the name preference's text dialog. The text is typed into its edit field
        // and OK stores it; Host.press also settles afterwards.
        Host.tap(edit.get(), "name");
        ((EditTextPreference) edit.get().findPreference("name")).getEditText().setText(name);
        Host.press(AlertDialog.BUTTON_POSITIVE);
    }

    static void choose(ActivityController<AlarmEditAct> edit, String key, int... items) throws Exception
    {
        Host.tap(edit.get(), key);
        // Runs work posted to the main looper so the preference's dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items)
        {
            // Each click toggles one item of a multi-choice list (for repeat, index 0 is Sunday),
            // or picks the single item of a single-choice list.
            shadowOf(dialog).clickOnItem(item);
        }
        // A single-choice pick may already have closed the dialog, so OK is pressed only while it
        // still shows. Repeat with items 1 and 3 stays open, and OK then stores Monday and
        // Wednesday.
        if (dialog.isShowing())
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.settle();
    }

    @Test
    public void firstStartShowsTheEulaOnceAndAnEmptyList() throws Exception
    {
        // Built directly rather than through Host.launch, so the EULA is still unaccepted and
        // storage access is not granted.
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.eula_title), shadowOf(eula).getTitle());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // Returning to the list does not show the EULA again: the latest dialog is still the one
        // already accepted.
        back(main);
        assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());

        // Without storage access, the list asks for it with request code 401.
        assertEquals(401, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        // With no alarms, both the list and the next-alarm line show their empty texts.
        assertEquals(Host.app().getString(R.string.no_alarms), text(main.get(), android.R.id.empty));
        assertEquals(Host.app().getString(R.string.no_next_alarm), text(main.get(), R.id.txtNextAlarm));
    }

    @Test
    public void refusalsCloseTheApp() throws Exception
    {
        Context app = Host.app();
        MainAct declined = Robolectric.buildActivity(MainAct.class).setup().get();
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        // Refusing the EULA closes the app.
        assertTrue(declined.isFinishing());

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the write-settings op to MODE_ERRORED makes MainAct ask for that access.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainAct asked = Robolectric.buildActivity(MainAct.class).setup().get();
        assertEquals(app.getString(R.string.write_settings_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // Accepting opens the system screen for this package's write-settings access and waits for
        // its result.
        Intent settings = shadowOf(asked).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Returning cancelled shows no_write_settings and closes the app.
        shadowOf(asked).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.no_write_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(asked.isFinishing());

        MainAct closed = Robolectric.buildActivity(MainAct.class).setup().get();
        // Pressing the negative button of the dialog shown on this start also closes the app.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(closed.isFinishing());

        // With write settings allowed, a denied storage result for request 401 shows
        // no_read_access and closes the app.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainAct refused = Robolectric.buildActivity(MainAct.class).setup().get();
        refused.onRequestPermissionsResult(401, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_read_access), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void addedAlarmIsStoredListedAndArmed() throws Exception
    {
        ActivityController<MainAct> main = Host.launch();
        main.get().findViewById(R.id.btnAddAlarm).performClick();
        ActivityController<AlarmEditAct> edit = Host.follow(AlarmEditAct.class);
        AlarmEditAct act = edit.get();
        // A new alarm hides Delete and starts at 8:00 AM, never repeating, with a 5-minute snooze
        // and no snoozes.
        assertEquals(View.GONE, act.findViewById(R.id.btnDelete).getVisibility());
        assertEquals("8:00 AM", act.findPreference("time").getSummary());
        assertEquals("Never", act.findPreference("repeat").getSummary());
        assertEquals("5 minutes", act.findPreference("snzTime").getSummary());
        assertEquals("None", act.findPreference("snzCount").getSummary());

        Host.tap(act, "time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker to 6:45, and OK stores it.
        picker.updateTime(6, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Repeat items 1 and 3 are Monday and Wednesday, stored as 2|8 = 10. Snooze item 2 gives
        // 10 minutes, stored as 600, and expiry item 3 is stored as 1800.
        choose(edit, "repeat", 1, 3);
        rename(edit, "Gym");
        choose(edit, "snzTime", 2);
        choose(edit, "expireTime", 3);
        assertEquals("Mon, Wed", act.findPreference("repeat").getSummary());
        assertEquals("10 minutes", act.findPreference("snzTime").getSummary());
        // Save stores the alarm and closes the editor.
        act.findViewById(R.id.btnSave).performClick();
        Host.settle();
        assertTrue(act.isFinishing());

        Alarm stored = Host.stored().get(0);
        assertEquals(6, stored.getHour());
        assertEquals(45, stored.getMinute());
        assertEquals(2 | 8, stored.getRepeat());
        assertEquals("Gym", stored.getName());
        assertEquals(600, stored.getSnoozeTime());
        assertEquals(1800, stored.getExpireTime());

        // Back on the list, the row shows the time, days and name. The alarm is armed for its next
        // ring, and the next-alarm line shows that time formatted.
        back(main);
        assertEquals("6:45 AM", ((TextView) row(main, 0, R.id.txtTime)).getText().toString());
        assertEquals("Mon, Wed", ((TextView) row(main, 0, R.id.txtRepeat)).getText().toString());
        assertEquals("Gym", ((TextView) row(main, 0, R.id.txtName)).getText().toString());
        long next = stored.computeNextAlertTime();
        assertEquals(next, Host.scheduledTime());
        assertEquals(Host.app().getString(R.string.next_alarm, new AlarmUtils().formatDateTime(Host.app(), next)),
            text(main.get(), R.id.txtNextAlarm));
    }

    @Test
    public void editedAlarmKeepsItsIdUnlessCancelled() throws Exception
    {
        // The alarm is stored before launch, so the list starts with its row.
        int id = Host.seed(Host.alarm("Gym", 6, 45, 0)).get(0).getId();
        ActivityController<MainAct> main = Host.launch();

        // Tapping a row's text opens that alarm in the editor, with Delete shown because the alarm
        // is stored.
        row(main, 0, R.id.lytTexts).performClick();
        ActivityController<AlarmEditAct> edit = Host.follow(AlarmEditAct.class);
        assertEquals("Gym", edit.get().findPreference("name").getSummary());
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.btnDelete).getVisibility());
        rename(edit, "Run");
        // Save keeps the id and stores Run.
        edit.get().findViewById(R.id.btnSave).performClick();
        Host.settle();
        back(main);

        row(main, 0, R.id.lytTexts).performClick();
        edit = Host.follow(AlarmEditAct.class);
        rename(edit, "Swim");
        // The back key also stores the edit, so Swim is kept.
        edit.get().onBackPressed();
        Host.settle();
        back(main);

        row(main, 0, R.id.lytTexts).performClick();
        edit = Host.follow(AlarmEditAct.class);
        rename(edit, "Yoga");
        // Cancel closes the editor without storing Yoga.
        edit.get().findViewById(R.id.btnCancel).performClick();
        Host.settle();
        assertTrue(edit.get().isFinishing());

        main.get().findViewById(R.id.btnAddAlarm).performClick();
        edit = Host.follow(AlarmEditAct.class);
        // Backing out of a new, untouched alarm adds no row.
        edit.get().onBackPressed();
        Host.settle();
        assertTrue(edit.get().isFinishing());

        // One row remains, with the same id and named Swim: Save and back update in place, while
        // Cancel and the empty new alarm store nothing.
        List<Alarm> stored = Host.stored();
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).getId());
        assertEquals("Swim", stored.get(0).getName());
    }

    @Test
    public void deleteFromTheEditorRearmsForTheRest() throws Exception
    {
        Host.seed(Host.alarm("A", 6, 45, 0), Host.alarm("B", 7, 0, 0));
        ActivityController<MainAct> main = Host.launch();
        row(main, 0, R.id.lytTexts).performClick();
        ActivityController<AlarmEditAct> edit = Host.follow(AlarmEditAct.class);
        // Delete asks for confirmation; accepting removes A, closes the editor and arms B instead.
        edit.get().findViewById(R.id.btnDelete).performClick();
        assertEquals(Host.app().getString(R.string.alarm_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.get().isFinishing());

        List<Alarm> stored = Host.stored();
        assertEquals(1, stored.size());
        assertEquals("B", stored.get(0).getName());
        assertEquals(stored.get(0).computeNextAlertTime(), Host.scheduledTime());
    }

    @Test
    public void checkboxFlipsTheAlarmOncePerTap() throws Exception
    {
        Host.seed(Host.alarm(null, 6, 45, 0));
        ActivityController<MainAct> main = Host.launch();
        // An alarm with no name hides the name line in its row.
        assertEquals(View.GONE, row(main, 0, R.id.txtName).getVisibility());

        // Each tap flips the alarm once. Turning it off leaves nothing armed; turning it on arms
        // its next ring.
        row(main, 0, R.id.chkSel).performClick();
        Host.settle();
        assertFalse(Host.stored().get(0).isEnabled());
        assertFalse(((CheckBox) row(main, 0, R.id.chkSel)).isChecked());
        assertNull(Host.scheduledAlert());

        row(main, 0, R.id.chkSel).performClick();
        Host.settle();
        Alarm stored = Host.stored().get(0);
        assertTrue(stored.isEnabled());
        assertTrue(((CheckBox) row(main, 0, R.id.chkSel)).isChecked());
        assertEquals(stored.computeNextAlertTime(), Host.scheduledTime());
    }

    @Test
    public void rowMenuPreviewsAndDuplicates() throws Exception
    {
        Alarm stored = Host.seed(Host.alarm(null, 6, 45, 0)).get(0);
        ActivityController<MainAct> main = Host.launch();
        // The armed time is kept so it can be compared after the preview.
        long armed = Host.scheduledTime();

        row(main, 0, R.id.lytTexts).performLongClick();
        // Preview starts AlertService with PREVIEW set, without going through AlarmManager.
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuPreview));
        Intent preview = Host.service(AlertService.class);
        assertTrue(preview.getBooleanExtra("PREVIEW", false));
        Host.start(AlertService.class, preview);
        Host.settle();
        // The alert screen shows the alarm's time. A preview leaves the enabled flag, the one-off
        // time and the armed time as they were.
        AlertAct alert = Host.follow(AlertAct.class).get();
        assertEquals("PicAlarm at 6:45 AM", text(alert, R.id.txtAlarm));
        assertTrue(Host.stored().get(0).isEnabled());
        assertEquals(stored.getAlertOnceTime(), Host.stored().get(0).getAlertOnceTime());
        assertEquals(armed, Host.scheduledTime());

        row(main, 0, R.id.lytTexts).performLongClick();
        // Duplicate opens the editor for a new alarm with the same fields, so Delete is hidden.
        // Save adds a second row with its own id.
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuDuplicate));
        ActivityController<AlarmEditAct> edit = Host.follow(AlarmEditAct.class);
        assertEquals(View.GONE, edit.get().findViewById(R.id.btnDelete).getVisibility());
        assertEquals("6:45 AM", edit.get().findPreference("time").getSummary());
        edit.get().findViewById(R.id.btnSave).performClick();
        Host.settle();
        List<Alarm> alarms = Host.stored();
        assertEquals(2, alarms.size());
        assertNotEquals(alarms.get(0).getId(), alarms.get(1).getId());
        assertEquals(45, alarms.get(1).getMinute());
    }

    @Test
    public void rowMenuSwitchesAndDeletesAlarms() throws Exception
    {
        Host.seed(Host.alarm("A", 6, 45, 0), Host.alarm("B", 7, 0, 0), Host.alarm("C", 7, 30, 127));
        ActivityController<MainAct> main = Host.launch();

        row(main, 0, R.id.lytTexts).performLongClick();
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuDisableAll));
        // Disable all shows a toggling_all progress dialog that closes once settled, and it leaves
        // no alarm armed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.toggling_all), shadowOf(progress).getMessage());
        Host.settle();
        assertFalse(progress.isShowing());
        for (Alarm alarm : Host.stored())
        {
            assertFalse(alarm.isEnabled());
        }
        assertNull(Host.scheduledAlert());

        row(main, 0, R.id.lytTexts).performLongClick();
        // Enable all turns every alarm on. Only one-shot alarms (repeat 0) get a one-off ring
        // time; C repeats daily and keeps 0.
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuEnableAll));
        Host.settle();
        for (Alarm alarm : Host.stored())
        {
            assertTrue(alarm.isEnabled());
            assertEquals(alarm.getRepeat() == 0, alarm.getAlertOnceTime() > 0);
        }
        // The list is refreshed, so the third row's box now shows checked.
        assertTrue(((CheckBox) row(main, 2, R.id.chkSel)).isChecked());

        row(main, 1, R.id.lytTexts).performLongClick();
        // Delete from the row menu asks for confirmation and removes only B, leaving A and C in
        // order.
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuDelete));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        List<Alarm> left = Host.stored();
        assertEquals(2, left.size());
        assertEquals("C", left.get(1).getName());

        row(main, 0, R.id.lytTexts).performLongClick();
        // Delete all empties the store and the list and leaves nothing armed.
        main.get().onContextItemSelected(new RoboMenuItem(R.id.menuDeleteAll));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.stored().isEmpty());
        assertEquals(0, ((ListView) main.get().findViewById(R.id.lstItems)).getCount());
        assertNull(Host.scheduledAlert());
    }

    static ActivityController<AlarmEditAct> newAlarm() throws Exception
    {
        // Launches past the EULA and taps Add, returning the editor for a new alarm.
        Host.launch().get().findViewById(R.id.btnAddAlarm).performClick();
        return Host.follow(AlarmEditAct.class);
    }

    @Test
    public void editFieldsShowAndStoreWhatWasChosen() throws Exception
    {
        ActivityController<AlarmEditAct> edit = newAlarm();
        AlarmEditAct act = edit.get();
        // Checking all seven items reads "Every day". Clicking all but index 2 again unchecks
        // those, leaving only Tuesday, stored as 1 << 2 = 4.
        choose(edit, "repeat", 0, 1, 2, 3, 4, 5, 6);
        assertEquals("Every day", act.findPreference("repeat").getSummary());
        choose(edit, "repeat", 0, 1, 3, 4, 5, 6);
        assertEquals("Tuesday", act.findPreference("repeat").getSummary());
        // Rotation item 1 reads "90° clockwise" and is stored as 90; snooze count item 2 is stored
        // as 2.
        choose(edit, "rotate", 1);
        assertEquals("90° clockwise", act.findPreference("rotate").getSummary());
        choose(edit, "snzCount", 2);
        assertEquals("2 snoozes", act.findPreference("snzCount").getSummary());
        rename(edit, "Gym");
        assertEquals("Gym", act.findPreference("name").getSummary());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Host.tap(act, "ringtone");
        // The ringtone row opens the system ringtone picker and waits for its result.
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A picked URI is shown by its title rather than "Silent", and stored as the URI string.
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertNotEquals("Silent", act.findPreference("ringtone").getSummary());
        act.findViewById(R.id.btnSave).performClick();
        Host.settle();
        Alarm stored = Host.stored().get(0);
        assertEquals(4, stored.getRepeat());
        assertEquals(90, stored.getRotate());
        assertEquals(2, stored.getSnoozeCount());
        assertEquals(tone.toString(), stored.getRingtone());

        // The editor can also be opened directly, with a stored alarm under "ALARM".
        act = Robolectric.buildActivity(AlarmEditAct.class, new Intent().putExtra("ALARM", stored)).setup().get();
        Host.tap(act, "ringtone");
        // A result with no picked URI reads "Silent" and stores "SILENT".
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("Silent", act.findPreference("ringtone").getSummary());
        act.findViewById(R.id.btnSave).performClick();
        Host.settle();
        assertEquals("SILENT", Host.stored().get(0).getRingtone());
    }

    @Test
    public void pictureIsPickedAndBadPicksAreHarmless() throws Exception
    {
        // Puts an image into MediaStore, so its content URI resolves to a file under DCIM.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "cat.jpg");
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        AlarmEditAct act = newAlarm().get();
        Host.tap(act, "pic");
        // The picture row starts ACTION_PICK with request code 701.
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(701, pick.requestCode);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String path = act.findPreference("pic").getSummary().toString();
        // The summary shows the file path resolved from the content URI, not the URI itself.
        assertTrue(path.contains("/DCIM/cat"));

        // A URI that resolves to nothing shows error_open and keeps the earlier picture.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
        assertEquals(Host.app().getString(R.string.error_open), ShadowToast.getTextOfLatestToast());
        assertEquals(path, act.findPreference("pic").getSummary());
        act.findViewById(R.id.btnSave).performClick();
        Host.settle();
        // Save stores the path as it is shown.
        assertEquals(path, Host.stored().get(0).getPic());

        // No app on the device can pick a picture
        shadowOf(Host.app()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing can handle fails, so the tap
        // shows no_app.
        Host.tap(act, "pic");
        assertEquals(Host.app().getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }
}
