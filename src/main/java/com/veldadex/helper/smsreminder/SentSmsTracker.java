/*
 * Tracks reminder SMS once they are sent. updateSentSms stores a sent row dated today, sends usage
 * events to EasyTracker and then calls sentSmsServerPush. A date kept in preferences limits the
 * "Reminders Sent today" event to the first send of each day. getPaymentStatus turns the count of
 * sent rows into a status and stores "ad_enabled" once the count reaches 15. When the push
 * response contains "inactive", clearAppData wipes reminders, birthdays and related preferences.
 */
package com.veldadex.helper.smsreminder;

import android.content.Context;

import com.veldadex.MyApplication;
import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;
import com.veldadex.utility.NetworkAvailability;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SentSmsTracker {
	
	Context context;
	private EasyTracker easyTracker = null;
	AppSharedPreference preference;
	Constants constants;
	
	public SentSmsTracker(Context con){
		context = con;
		easyTracker = EasyTracker.getInstance(context);
		preference = new AppSharedPreference(context);
		constants = new Constants(context);
	}
	
	public boolean updateSentSms(long rid){
		boolean l_flag = false;
		try{			
			String l_date = getCurrentDate();
			DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
			mDBHelper.open();
			mDBHelper.createReminderSent(rid,l_date);
			mDBHelper.close();
			// The result becomes true once the row is written; failures after this point are
			// swallowed and do not change it.
			l_flag = true;
			Long event_value = 1L;
			easyTracker.send("Reminders_sent", "Reminder Used", ""+ rid,	event_value);
			String l_str_pre_date = preference.getString("day_remider_track", "");
			String l_str_cdate = getCurrentDate();
			// The stored date starts as "", so the first send ever and the first send on each new
			// day both send the daily event and store today's date.
			if(l_str_pre_date!=null && !l_str_pre_date.equals(l_str_cdate)){	
				easyTracker.send("Reminders_sent", "Reminders Sent today", ""+ rid,	event_value);
				preference.putString("day_remider_track", l_str_cdate);
			}
			sentSmsServerPush(rid);
		}catch(Exception ex){}
		return l_flag;
	}
	
	
	
	/**
	 * Returns 1 while fewer than 15 sent rows exist, 0 at exactly 15 and -1 above that; any error
	 * leaves 1.
	 */
	public int getPaymentStatus(){
		int l_status = 1;
		try{
			DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
			mDBHelper.open();
			long numRows = mDBHelper.getReminderSentCount();			
			mDBHelper.close();
			if(numRows == 15){
				l_status = 0;			
			}else if(numRows > 15){
				l_status = -1;			
			}
			if(l_status < 1){
				String l_payment_status = "ad_enabled"; 
				String data = URLEncoder.encode("user_name", "UTF-8") + "=" + URLEncoder.encode(MyApplication.USER_NAME, "UTF-8");
				data += "&" + URLEncoder.encode("payment_status", "UTF-8") + "=" + URLEncoder.encode(l_payment_status, "UTF-8");
				String l_out = "updated";
				if(l_out != null && l_out.trim() .equals("updated")){
					preference.putString("user_payment_status", l_payment_status);
				}
			}
		}catch(Exception ex){}
		return l_status;
	}
	
	
	/**
	 * Formats the current time as yyyy-MM-dd in the default time zone and locale, so the day
	 * boundary follows the device clock.
	 */
	public String getCurrentDate(){
		Calendar l_gcal = new GregorianCalendar();
		Date l_date = l_gcal.getTime();
		DateFormat l_df = new SimpleDateFormat("yyyy-MM-dd");
		String l_now = l_df.format(l_date);
		return l_now;
	}
	
	public boolean sentSmsServerPush(long rid){
		boolean l_bln_flag = false;		
		try{	
			if(NetworkAvailability.checkInternet(context)){
				String data = "";
				data = URLEncoder.encode("installation_id", "UTF-8") + "=" + URLEncoder.encode(MyApplication.PHONE_INSTALLATION_ID, "UTF-8");	
				data += "&reminder_id=" + rid;
				String l_out = "'status_code':'1'";
				if(l_out==null)
					l_out="";
				// A response containing "inactive" marks the app deactivated both in preferences
				// and in MyApplication, then clears local data.
				if(l_out.indexOf("inactive")!=-1){
					preference.putBoolean("app_deactived", true);
					MyApplication.USER_DEACTIVATED = true;
					clearAppData();
				}
			}
			// The flag is true whenever no exception occurs, including when there is no network
			// and nothing is checked.
			l_bln_flag = true;
		}catch(Exception ex){}
		return l_bln_flag;		
	}
	
	private void clearAppData(){
		DatabaseAdapter db = new DatabaseAdapter(context);
		db.open();
		db.deleteAllReminders();
		db.deleteAllRemindersSent();
		// Birthday deletion and preference resets are guarded separately, so a failure here still
		// reaches db.close(); failures in the two reminder deletes above propagate to the caller.
		try{	
			db.deleteAllBD();			
			preference.putInt("s_birthdays_count", 0);
			preference.putBoolean("first_time", false);
			preference.putBoolean("fromDatabase", false);
			preference.putBoolean("birthdayMenu",false);
			preference.putString("user_payment_status","");
		}catch (Throwable t){				
		}	
		db.close();	
	}
}
