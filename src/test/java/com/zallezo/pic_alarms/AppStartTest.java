/*
 * Resolves the launcher activity from the manifest, as the launcher would, and starts it under
 * Robolectric. It then checks that the activity is MainAct running under App, with its empty alarm
 * list showing the no_alarms text.
 */
package com.zallezo.pic_alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.pic_alarms.acts.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the manifest's launcher activity, under App.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherOpensTheAlarmList() throws Exception
    {
        App app = (App) RuntimeEnvironment.getApplication();
        // The class comes from the launch intent's component rather than being named here, so the
        // test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup runs the activity's start-up lifecycle through to resumed, as a real launch would.
        Activity act = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(act instanceof MainAct);
        assertSame(app, act.getApplication());
        ListView list = (ListView) act.findViewById(R.id.lstItems);
        // With no rows, the list shows the view with id android.R.id.empty.
        assertSame(act.findViewById(android.R.id.empty), list.getEmptyView());
        assertEquals(app.getString(R.string.no_alarms),
            ((TextView) list.getEmptyView()).getText().toString());
    }
}
