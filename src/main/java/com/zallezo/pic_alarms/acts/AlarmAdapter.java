/*
 * Binds a list of Alarm objects to list rows that show an enable checkbox, the formatted time, the
 * repeat days and a name. Rows are recycled through a ViewHolder stored as the row's tag. Views
 * are looked up and the change listener is attached only when a row is first inflated. Data, click
 * listeners and tags are rebound on every getView call. Clicks call back into MainAct to toggle or
 * edit the alarm at that position, so the context must be a MainAct.
 */
package com.zallezo.pic_alarms.acts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zallezo.pic_alarms.Alarm;
import com.zallezo.pic_alarms.AlarmUtils;
import com.zallezo.pic_alarms.R;

import java.util.List;

public class AlarmAdapter extends ArrayAdapter<Alarm> {

	private final MainAct activity;
	private final List<Alarm> alarms;
	private final int layoutResId; 
	private final LayoutInflater inflater;
	private final AlarmUtils helper = new AlarmUtils();

	public AlarmAdapter(Context context, int resource, List<Alarm> objects) {
		super(context, resource, objects);
		// The cast throws ClassCastException if the adapter is built with any other Context.
		activity = (MainAct) context;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = resource;
		alarms = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkSel);
			holder.timeView = (TextView) convertView.findViewById(R.id.txtTime);
			holder.repeatView = (TextView) convertView.findViewById(R.id.txtRepeat);
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.textsLayout = convertView.findViewById(R.id.lytTexts);
			
			// Attached once per inflated row, this listener finds its alarm through the checkbox
			// tag rather than a captured position, so it stays correct when the row is reused for
			// another alarm.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Alarm alarm = (Alarm) buttonView.getTag();
					alarm.setEnabled(isChecked);
				}
			});
			
			activity.registerForContextMenu(holder.textsLayout);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag must be set before setChecked. On a recycled row setChecked can fire the change
		// listener, which then writes the new alarm's own state back to it instead of changing the
		// alarm the row showed before.
		holder.checkBox.setTag(alarms.get(position));
		holder.checkBox.setChecked(alarms.get(position).isEnabled());
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.toggleAlarm(position);
			}
		});
		
		holder.timeView.setText(helper.formatTime(
				activity, alarms.get(position).getHour(), alarms.get(position).getMinute()));
		
		String repeat = helper.formatDays(activity, alarms.get(position).getRepeat());
		holder.repeatView.setText(repeat);
		holder.repeatView.setVisibility("".equals(repeat) ? View.GONE : View.VISIBLE);

		holder.nameView.setText(alarms.get(position).getName());
		holder.nameView.setVisibility(alarms.get(position).getName() != null ? View.VISIBLE : View.GONE);

		holder.textsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.editAlarm(position);
			}
		});

		holder.textsLayout.setTag(position);

		return convertView;
	}

	static class ViewHolder {
		CheckBox checkBox;
		TextView timeView;
		TextView repeatView;
		TextView nameView;
		View textsLayout;
	}
}
