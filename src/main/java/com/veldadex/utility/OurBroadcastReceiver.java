/*
 * Mirrors reminder changes that other apps broadcast into this app's own database and alarms, and
 * collects the timestamps those apps announce. Only intents whose feature extra is polite_reminder
 * are handled. The action extra either adds, edits or removes a reminder row and its alarm, or it
 * is SHOW_REMINDER, which appends the sender's time to
 * MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST. SystemChangedReceiver later reads that list.
 * Any exception is swallowed without a trace.
 */
package com.veldadex.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldadex.MyApplication;
import com.veldadex.R;
import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.helper.smsreminder.OnAlarmReceiver;
import com.veldadex.helper.smsreminder.ReminderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class OurBroadcastReceiver extends BroadcastReceiver{
	
	AppSharedPreference preference;
	Calendar mCalendar ;
	DatabaseAdapter mDBHelper ;
	ReminderManager reminderManager ;
	private EasyTracker easyTracker = null;
	private boolean call_server = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			easyTracker = EasyTracker.getInstance(context);
			
				mDBHelper = new DatabaseAdapter(context); 
				reminderManager = new ReminderManager(context);
				
				mCalendar = new GregorianCalendar();
				preference = new AppSharedPreference(context);
				
				String action = intent.getStringExtra("action");
				String app_name = intent.getStringExtra("app_name");
				String feature = intent.getStringExtra("feature");
				
				if(feature != null && feature.equalsIgnoreCase("polite_reminder")){
				
					// Changes are applied only when app_name is present and differs from this
					// app's own name.
					if(app_name != null && (! app_name.equalsIgnoreCase(context.getResources().getString(R.string.app_name)))){
						
						mDBHelper.open();
						if(action != null && action.equalsIgnoreCase("add_reminder")){

							ArrayList<String> reminder=intent.getStringArrayListExtra("param_list");
							
							// param_list is positional: index 15 becomes the first createReminder
							// argument, indices 0 to 12 follow in order, the constant "5" is
							// inserted, then index 13; index 14 is not stored but holds the alarm
							// time in epoch milliseconds.
							long id = mDBHelper.createReminder(reminder.get(15), reminder.get(0), reminder.get(1), reminder.get(2), reminder.get(3), 
									reminder.get(4), reminder.get(5),reminder.get(6),reminder.get(7),reminder.get(8),
									reminder.get(9), reminder.get(10), reminder.get(11), reminder.get(12), "5", reminder.get(13) );
							
							mCalendar.setTimeInMillis(Long.parseLong(reminder.get(14)));
							reminderManager.setReminder(id, reminder.get(0), reminder.get(2),
									reminder.get(6),mCalendar ,"create",reminder.get(8));
							
						}else if(action != null && action.equalsIgnoreCase("edit_reminder")){
							
							
							ArrayList<String> reminder=intent.getStringArrayListExtra("param_list");
							// For edits, index 0 is the existing row id and indices 1 to 13 are
							// the updated columns, one position later than in the add layout;
							// index 14 again carries the alarm time.
							mDBHelper.updateReminder(Long.parseLong(reminder.get(0)),reminder.get(1), reminder.get(2), reminder.get(3), reminder.get(4), 
									reminder.get(5), reminder.get(6),reminder.get(7),reminder.get(8),
									reminder.get(9), reminder.get(10), reminder.get(11), reminder.get(12), reminder.get(13) ); 
							
							mCalendar.setTimeInMillis(Long.parseLong(reminder.get(14)));
							reminderManager.setReminder(Long.parseLong(reminder.get(0)),reminder.get(1),
									reminder.get(3),reminder.get(7),mCalendar,"update",reminder.get(9));
							
						}else if(action != null && action.equalsIgnoreCase("remove_reminder")){
							
							ArrayList<String> reminder=intent.getStringArrayListExtra("param_list");
							long mRowId = Long.parseLong(reminder.get(0)) ;
							mDBHelper.deleteReminder(mRowId);
							mDBHelper.deleteTimer((int)mRowId ,reminder.get(1));
							// remove from alarm manager
							int uniqueId = preference.getInt("Reminder_Alarm_Id"+mRowId);
							
							// A stored id of 0 means no alarm id was saved for this row, so
							// nothing is cancelled; otherwise a PendingIntent with that request
							// code aimed at OnAlarmReceiver is rebuilt so AlarmManager.cancel can
							// match the alarm kept under it.
							if(uniqueId !=0){
								
								Intent in = new Intent(context, OnAlarmReceiver.class);
								PendingIntent pis = PendingIntent.getBroadcast(context,uniqueId,in,
																	PendingIntent.FLAG_CANCEL_CURRENT);
								AlarmManager alarmManager= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
								alarmManager.cancel(pis);
							}
							
						}else if(action != null && action.equalsIgnoreCase(MyApplication.SHOW_REMINDER)){
							String received_time = intent.getStringExtra("received_time");
							// SystemChangedReceiver sends its time followed by a comma, so
							// repeated appends build a list such as 1200,1500, which its 20-second
							// check splits on commas.
							MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST +received_time;	
						}
						mDBHelper.close();
					}
					else{
						if(action != null && action.equalsIgnoreCase(MyApplication.SHOW_REMINDER)){
							String received_time = intent.getStringExtra("received_time");
							if(app_name !=null && (! app_name.equalsIgnoreCase(context.getString(R.string.app_name)))){
								MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST +received_time;	
							}
						}
					}
				}
		}catch(Exception ex){}
	}

}
