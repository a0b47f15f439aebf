/*
 * Lists the stored reminders from the database. Tapping a row opens ReminderSetActivity with that
 * row's _id, and addReminder opens it with no id. The database adapter is opened once in onCreate
 * and closed in onDestroy. The cursor is queried again in each onResume, closing the previous one
 * first, so changes made on the edit screen appear on return.
 */
package com.veldadex.helper.smsreminder;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldadex.R;
import com.veldadex.database.DatabaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher: lists the stored reminders and opens ReminderSetActivity to add or edit one.
 */
public class RemindersListActivity extends ListActivity {
	private DatabaseAdapter mDBHelper;
	private Cursor reminders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_list);
		mDBHelper = new DatabaseAdapter(this).open();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reminders != null)
			reminders.close();
		reminders = mDBHelper.selectAllReminders();
		Date l_now = new Date();
		// Today's day and month, such as 18-Dec, and the year, such as 2026, go to the adapter.
		// Both are formatted in US English whatever the device language is.
		setListAdapter(new SmsListAdapter(this, reminders, new SimpleDateFormat("dd-MMM", new Locale("en", "US")).format(l_now),
				new SimpleDateFormat("yyyy", new Locale("en", "US")).format(l_now)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position matches the cursor row, so moving the shared cursor there reads the
		// tapped reminder's _id.
		reminders.moveToPosition(position);
		Intent l_int = new Intent(this, ReminderSetActivity.class);
		l_int.putExtra("_id", reminders.getLong(reminders.getColumnIndex("_id")));
		startActivity(l_int);
	}

	public void addReminder(View v) {
		startActivity(new Intent(this, ReminderSetActivity.class));
	}

	@Override
	protected void onDestroy() {
		if (reminders != null)
			reminders.close();
		mDBHelper.close();
		super.onDestroy();
	}
}
