/*
 * Shared helpers used by the activities. They post notifications per alarm, launch the alert or
 * expired screen, decode an alarm's picture scaled down and rotated, and format repeat days, times
 * and date-times to follow the device's 24-hour setting. They also keep the next-alarm text and
 * the EULA flag in default shared preferences. Notifications and alert launches both target
 * AlertAct or ExpiredAct and carry the alarm in the "ALARM" extra. Notifications are keyed by
 * alarm id, so postAlarmNotification and cancelNotification act on the same entry. The class holds
 * no state, so any instance serves.
 */
package com.zallezo.pic_alarms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.zallezo.pic_alarms.acts.AlertAct;
import com.zallezo.pic_alarms.acts.ExpiredAct;

import java.util.Calendar;

public class AlarmUtils
{
    /**
     * Builds the title with buildAlarmText and returns the posted notification. Tapping it opens
     * the alarm screen, or the expired notice, and auto-cancel removes it once tapped.
     */
    public Notification postAlarmNotification( Context inContext, Alarm inAlarm,
        boolean inSnoozed, boolean inExpired )
    {
        String text = buildAlarmText( inContext, inAlarm, inSnoozed, inExpired );

        // Expired: tapping on icon opens an expired notice; otherwise it pulls up the alarm
        Intent intent = new Intent( inContext, inExpired ? ExpiredAct.class : AlertAct.class );
        intent.putExtra( "ALARM", inAlarm );

        // The alarm id is the request code, so each alarm keeps its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces an earlier one for the same id so the extra carries the
        // current alarm.
        PendingIntent launch = PendingIntent.getActivity( inContext,
            inAlarm.getId(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT );

        Notification notification =
            new NotificationCompat.Builder( inContext )
                .setSmallIcon( R.drawable.alarm_alert )
                .setContentTitle( text )
                .setContentText( inContext.getString( R.string.view_alarm ) )
                .setGroup( "PIC_ALARMS" )
                .setAutoCancel( true )
                .setContentIntent( launch )
                .build();

        NotificationManager nm = (NotificationManager)inContext.getSystemService
            (Context.NOTIFICATION_SERVICE );

        // Any earlier notification for this alarm id is removed before the new one is posted, so
        // one alarm shows a single entry.
        nm.cancel( inAlarm.getId() );

        nm.notify( inAlarm.getId(),
            notification );

        return notification;
    }

    /**
     * Shows a spinner dialog that back presses cannot close; the caller must close it, for example
     * through dismiss below.
     */
    public ProgressDialog showProgressDialog( Context inContext,
        String inTitle, String inMessage )
    {
        ProgressDialog dlgProg = new ProgressDialog( inContext );

        dlgProg.setIcon( 0 );
        dlgProg.setTitle( inTitle );
        dlgProg.setMessage( inMessage );
        dlgProg.setProgressStyle( ProgressDialog.STYLE_SPINNER );

        dlgProg.setCancelable( false );

        dlgProg.show();

        return dlgProg;
    }

    /**
     * Decodes the alarm's picture at a power-of-two sample size, then applies its stored rotation.
     */
    public Bitmap loadScaledBitmap( Alarm inAlarm ) {

        final int MAX_WIDTH = 1024;
        final int MAX_HEIGHT = 1024;

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // First pass reads only the image size and allocates no pixels.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile( inAlarm.getPic(), opts );

        int sampleWidth = opts.outWidth;
        int sampleHeight = opts.outHeight;
        int sampleSize = 1;

        // Halving stops once either side is at most 1024. For a 4000x3000 image the loop runs
        // twice (2000x1500, then 1000x750) and sampleSize ends at 4; a 3000x800 image keeps
        // sampleSize 1.
        while( sampleWidth > MAX_WIDTH && sampleHeight > MAX_HEIGHT ) {

            sampleWidth /= 2;
            sampleHeight /= 2;
            sampleSize *= 2;

        }

        // Fresh options leave inJustDecodeBounds false, so this second decode returns real pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;

        Bitmap ret = BitmapFactory.decodeFile( inAlarm.getPic(), opts );

        // Only positive angles rotate; the filtered createBitmap returns a new bitmap sized to the
        // turned image.
        if( inAlarm.getRotate() > 0 ) {

            Matrix matrix = new Matrix();
            matrix.postRotate( inAlarm.getRotate() );
            ret = Bitmap.createBitmap( ret, 0, 0, ret.getWidth(),
                ret.getHeight(), matrix, true );

        }

        return ret;

    }

    /**
     * Formats and returns a string for the days of the week the alarm is set for repeat.
     * @param inContext Application context
     * @param inRepeat The pattern of days the alarm is set for repeat
     * @return String with days the alarm is set for repeat
     */
    public String formatDays( Context inContext, int inRepeat ) {
		
		String ret = "";
		
		// Zero or a negative pattern yields the empty string.
		if( inRepeat > 0 ) {

            // 127 has all seven low bits set, which is shown as every day.
            if( inRepeat == 127 ) {
                ret = inContext.getString( R.string.every_day );

            } else {
                boolean []days = new boolean[7];
                int numDays = 0;

                for( int i = 0; i < days.length; i++ ) {
                    // Bit i marks day i, which is index i in the name arrays; for example 5 sets
                    // days 0 and 2.
                    days[i] = ( inRepeat & ( 1 << i ) ) > 0;
                    numDays = days[i] ? numDays + 1 : numDays;
                }

                CharSequence[] names = inContext.getResources().getTextArray( R.array.dayNames );

                // Full names are used for a single day, short names when two or more are listed.
                if( numDays > 1 ) {
                    names = inContext.getResources().getTextArray( R.array.dayShortNames );
                }

                for( int i = 0; i < days.length; i++ ) {
                    ret += days[i] ? names[i] + ", " : "";
                }

                // Drops the trailing ", " left by the loop, so 5 gives names 0 and 2 joined by a
                // single comma.
                ret = ( ret.length() > 2 ) ? ret.substring( 0, ret.length() - 2 ) : ret;
            }
		}

        return ret;
	}
	
	/**
	 * Returns a formatted string for the time specified by inHour and inMinute.
	 * @param inContext Application context
	 * @param inHour 0 - 23
	 * @param inMinute 0 - 59
	 * @return Formatted string for the time
	 */
	public String formatTime( Context inContext, int inHour, int inMinute ) {
		
		// The pattern follows the device's 24-hour setting.
		String formatStr = DateFormat.is24HourFormat( inContext ) ? "kk:mm" : "h:mm aa";
		
		// Only hour and minute are set; the date stays today, and the pattern does not show it.
		Calendar cal = Calendar.getInstance();
		cal.set( Calendar.HOUR_OF_DAY, inHour );
		cal.set( Calendar.MINUTE, inMinute );

		return ( String )DateFormat.format( formatStr, cal );
	}
	
	/**
	 * Returns a formatted string for the date and time in inMillis.
	 * @param inContext Application context
	 * @param inMillis Date and time in millseconds from epoch
	 * @return Formatted string for the date and time
	 */
	public String formatDateTime( Context inContext, long inMillis ) {

		// Weekday name plus time, with a quoted literal word between them.
		String formatStr =
		    DateFormat.is24HourFormat( inContext ) ? "EEEE 'at' kk:mm" : "EEEE 'at' h:mm aa";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( inMillis );
		
		return ( String )DateFormat.format( formatStr, cal );
	}

    /**
     * Multiplies the view's background by the colour resource; the view must exist in the
     * activity's current layout.
     */
    public void setViewTint( Activity inActivity, int inResId, int inResColor ) {
        inActivity.findViewById( inResId ).getBackground().setColorFilter(
            inActivity.getResources().getColor( inResColor ), PorterDuff.Mode.MULTIPLY );
    }

    public void cancelNotification( Context inContext, Alarm inAlarm ) {

		NotificationManager nm = ( NotificationManager )inContext.getSystemService
		    ( Context.NOTIFICATION_SERVICE );

		nm.cancel( inAlarm.getId() );
	}

    public void launchAlert( Context inContext, Alarm inAlarm, boolean inExpired ) {

        // An expired alarm opens the expired notice and also sets DUPLICATE; otherwise the alert
        // screen opens. NEW_TASK is required because inContext need not be an activity, and
        // NO_USER_ACTION marks the launch as not started by the user.
        Intent intent = new Intent( inContext, inExpired ? ExpiredAct.class : AlertAct.class );

        intent.putExtra( "ALARM", inAlarm );

        if ( inExpired )
            intent.putExtra( "DUPLICATE", true );

        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION );

        inContext.startActivity( intent );
	}

    /**
     * commit writes synchronously, so getNextAlarm sees the value at once.
     */
    public void saveNextAlarm( Context inContext, String inNextAlarm ) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putString( "NEXT_ALARM", inNextAlarm );

		prefEditor.commit();
	}

    public void saveEula( Context inContext, boolean inAccepted ) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );
        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putBoolean( "EULA", inAccepted );

        prefEditor.commit();
    }

    public boolean isEulaAccepted( Context inContext ) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );

        // Reads as not accepted until saveEula stores true.
        return prefs.getBoolean( "EULA", false );
    }

    public String getNextAlarm( Context inContext ) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );
		
		// Falls back to the no_next_alarm text when nothing has been saved.
		return prefs.getString( "NEXT_ALARM", inContext.getString( R.string.no_next_alarm ) );
	}

    public String buildAlarmText( Context inContext,
        Alarm inAlarm, boolean inSnoozed, boolean inExpired ) {

        // A null name uses the generic pic_alarm_at prefix; otherwise the text is the name plus
        // the at string. The time follows, then the snoozed and expired markers in that order.
        return ( inAlarm.getName() == null
            ? inContext.getString( R.string.pic_alarm_at )
            : inAlarm.getName() + inContext.getString( R.string.at ) )
            + formatTime( inContext, inAlarm.getHour(), inAlarm.getMinute() )
            + ( inSnoozed ? inContext.getString( R.string.snoozed ) : "" )
            + ( inExpired ? inContext.getString( R.string.expired_brkt ) : "" );
    }

    /**
     * Tolerates null, so callers can pass a dialog that was never shown.
     */
    public void dismiss( ProgressDialog inProgress ) {
        if ( inProgress != null )
            inProgress.dismiss();
    }
}
