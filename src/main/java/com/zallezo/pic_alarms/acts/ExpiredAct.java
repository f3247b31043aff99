/*
 * Screen telling the user that an alarm expired, showing its label, time and picture over the lock
 * screen. The Alarm and an optional "DUPLICATE" flag come from the intent extras in onCreate. A
 * copy marked as a duplicate closes itself as soon as it is paused, so it is gone once the user
 * leaves it.
 */
package com.zallezo.pic_alarms.acts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.pic_alarms.Alarm;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.R;

public class ExpiredAct extends Activity {
    private AlarmUtils alarmUtils = new AlarmUtils();
    /**
     * Stays false unless the intent carried both an alarm and a true "DUPLICATE" extra.
     */
    private boolean duplicate = false;
    
    public void close(View v) {
        this.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        this.setContentView(R.layout.expired_act);
        alarmUtils.setViewTint(this, R.id.btnClose, R.color.red1);
        ((Button)findViewById(R.id.btnClose)).setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.cross), null, null, null);
        
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ALARM") != null) {
            Alarm alarm = (Alarm)getIntent().getExtras().get("ALARM");
            // Same label rule as the dismissed screen: generic text when the alarm is unnamed,
            // otherwise the name plus the "at" text, then the time.
            String at = alarm.getName() == null ? this.getString(R.string.pic_alarm_at) : 
                alarm.getName() + this.getString(R.string.at);
            at += alarmUtils.formatTime(this, alarm.getHour(), alarm.getMinute());  
            ((TextView)this.findViewById(R.id.txtAlarm)).setText(at);
            
            // getBoolean returns false when the extra is absent, so only an explicit true marks a
            // duplicate.
            if (this.getIntent().getExtras().getBoolean("DUPLICATE")) {
                duplicate = true;
            }
            
            if (alarm.getPic() != null) {
            	Bitmap b = null;
            	
            	// Image failures are logged and toasted without closing the screen.
            	try {
            		b = alarmUtils.loadScaledBitmap(alarm);
            	}
            	catch (Exception ex) {
            		Log.e("PIC_ALARMS", "ExpiredAct.onCreate.decodeFile", ex);
            		Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            	}
            	
            	if (b != null) {
            		((ImageView)this.findViewById(R.id.imgAlert)).setImageBitmap(b);
            	}
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();        
        
        // Pausing covers both leaving for another screen and the display turning off, so a
        // duplicate closes in either case.
        if (this.duplicate) {
            this.finish();
        }
    }
}
