package com.veldadex.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.veldadex.database.DatabaseAdapter;

@SuppressWarnings("rawtypes")
public class TimerManager  {

	Context context;//context object
	AppSharedPreference pref;
	Class receiverClass;
	private boolean f_toast = true;
	
	public TimerManager(Context con){
		context = con;
		pref= new AppSharedPreference(context);
	}
	
	public void setActivity(String module)
	{
	}
	
	//delete Timers
	public void removeTimer(String module)
	{	
		try{
			DatabaseAdapter data = new DatabaseAdapter(context);
			int id;//timer id
			data.open();
			Cursor  cursor=data.getAllTimerWithModuleName(module);//getting the timers
			if(cursor!=null &&cursor.getCount()>0)//if timer is available
			{
				cursor.moveToFirst();
				while( ! cursor.isAfterLast() )//cancel each timer of the module
				{
					 id=cursor.getInt(8);
					 Intent in = new Intent(context,receiverClass);
					 //delete the timer which is set
					 PendingIntent pis=PendingIntent.getBroadcast(context,id,in,PendingIntent.FLAG_CANCEL_CURRENT);
					 AlarmManager alarmManager= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);//obtaining instance of alarm manager
					 alarmManager.cancel(pis);
					 cursor.moveToNext(); 	 
				}
				
			} 
		
			cursor.close();
			data.close();
		}
		catch(Exception ex){
		}
	}
	
	
}
