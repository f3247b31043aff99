/*
 * Confirmation screen opened after an alarm is dismissed, showing the alarm's label, time and
 * picture until the user closes it. It reads the Alarm from the "ALARM" intent extra once in
 * onCreate; without that extra only the close button is shown.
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

public class DismissedAct extends Activity {
    private AlarmUtils alarmUtils = new AlarmUtils();    
    
    public void close(View v) {
        this.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shows over the lock screen and wakes the display but, unlike the alert screen, does not
        // keep the screen on.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        this.setContentView(R.layout.dismissed_act);
        alarmUtils.setViewTint(this, R.id.btnClose, R.color.blue2);
        ((Button)findViewById(R.id.btnClose)).setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.cross), null, null, null);
        
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ALARM") != null) {
            Alarm alarm = (Alarm)getIntent().getExtras().get("ALARM");
            // Unnamed alarms use the generic label; named ones get the name followed by the "at"
            // text, and the formatted time is appended in both cases.
            String at = alarm.getName() == null ? this.getString(R.string.pic_alarm_at) : 
                alarm.getName() + this.getString(R.string.at);
            at += alarmUtils.formatTime(this, alarm.getHour(), alarm.getMinute());  
            ((TextView)this.findViewById(R.id.txtAlarm)).setText(at);
            
            if (alarm.getPic() != null) {
            	Bitmap b = null;
            	
            	// A picture that fails to load is logged and toasted, and the rest of the screen
            	// still shows.
            	try {
            		b = alarmUtils.loadScaledBitmap(alarm);
            	}
            	catch (Exception ex) {
            		Log.e("PIC_ALARMS", "DismissedAct.onCreate.decodeFile", ex);
            		Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            	}
            	
            	if (b != null) {
            		((ImageView)this.findViewById(R.id.imgAlert)).setImageBitmap(b);
            	}
            }
        }
    }
}
