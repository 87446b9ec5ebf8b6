/*
 * Lets the user set a time for each reminder slot listed by AlarmAdapter. Tapping a row opens a
 * 24-hour time picker preset to that slot's stored time. Confirming saves the time, enables the
 * slot, refreshes the list and schedules the alarm.
 */
package com.talvenix.polyglotitalian;

import app.settings.EdgeToEdgeActivity;

import util.ThemeHelper;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

public class NotificationsActivity extends EdgeToEdgeActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private AlarmAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.list);

		listView = findViewById(R.id.list);
		adapter = new AlarmAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// From API 33, posting notifications needs a runtime permission, which is requested here
		// when it is not yet granted.
		if (Build.VERSION.SDK_INT >= 33) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				// Settings are indexed by list position, while the scheduled alarm uses position +
				// 1, so row 0 is alarm 1.
				Alarm.AlarmSettings.setTime(position, hour, min);
				Alarm.AlarmSettings.setEnabled(position, true);
				adapter.notifyDataSetChanged();
				Alarm.scheduleAlarm(Program.getContext(), position + 1, hour, min);
			}
		};

		int[] time = Alarm.AlarmSettings.getTime(position);
		// getTime returns the hour and then the minute; the final true selects the 24-hour picker.
		new TimePickerDialog(this, callback, time[0], time[1], true).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
