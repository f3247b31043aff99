package com.zallezo.pic_alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * On boot, one-time alarms whose time passed while the device was off are first disabled and
 * reported. Any other broadcast only reschedules.
 */
public class BootReceiver extends BroadcastReceiver
{
    Context context;
    boolean bootCompleted = false;
    PendingResult pendingResult;

    private class BootTask extends AsyncTask<Void, Void, Void>
    {
        protected Void updateDatabase(Void... params)
        {
            AlarmDao dao = new AlarmDao(context);
            dao.openWritable();
            if (bootCompleted)
            {
                dao.notifyExpired();
            }
            dao.rescheduleNext();
            dao.close();
            return null;
        }

        protected void onTaskResult(Void result)
        {
            pendingResult.finish();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return updateDatabase(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onTaskResult(result);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent)
    {
        // The task runs on a background thread after onReceive returns, using the context stored
        // here. goAsync keeps the broadcast, and so the process, alive until the task finishes it.
        context = c;
        pendingResult = goAsync();

        // Set bootCompleted flag
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            bootCompleted = true;
        }

        // Schedule next potential alert on startup
        new BootTask().execute();
    }
}
