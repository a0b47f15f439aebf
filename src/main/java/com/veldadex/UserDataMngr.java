/*
 * Uploads, deletes and downloads reminders by HTTP POST through Constants.executeHttpPost, keeping
 * a retry list of failed deletions in preferences, and saves user details parsed from a
 * registration response. Request parameters are URL-encoded and largely drawn from MyApplication's
 * static user and device fields, so those must be loaded first. Each method catches any Throwable
 * and reports it to analytics instead of throwing; removeReminder, removePendingReminders and
 * storeReminders then return "error".
 */
package com.veldadex;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;

import java.net.URLEncoder;

import org.json.JSONObject;

public class UserDataMngr {

	Context context;
	AppSharedPreference preference;
	EasyTracker easy_tracker;
	Constants constants;
	public static String MY_IMEI_NO = "";

	

	/**
	 * Any failure here is swallowed, so later methods may meet null fields.
	 */
	public UserDataMngr(Context con) {
		try{
			context = con;
			preference = new AppSharedPreference(con);
			
			easy_tracker = EasyTracker.getInstance(context);

			constants = new Constants(context);
		
		}catch(Exception e){}
	}

	
	
	public String removeReminder(String l_row_id)
	{
		String l_out = "";
		try 
		{
			// request parameters
			String l_action = "https://reminders.example/removetodo";
			// The id is wrapped in single quotes before encoding, e.g. 42 is sent as
			// sms_row_id=%2742%27.
			String l_params = "&sms_row_id="+URLEncoder.encode("'"+l_row_id+"'", "UTF-8");
			// send HTTP post request
			l_out = Constants.executeHttpPost(l_action, l_params);
			
			// remember ids whose deletion failed so they can be retried later
			if(!l_out.trim().contains("deleted")){
				String rem_del_pending_id = preference.getString("rem_del_pending_id", "");
				rem_del_pending_id += ","+l_row_id;
				// Drops the leading comma left when the list was empty, so "" plus 42 gives "42"
				// and "42" plus 57 gives "42,57".
				if(rem_del_pending_id.indexOf(",")==0)
					rem_del_pending_id = rem_del_pending_id.substring(1);
				
				// The flag is set alongside the list; removePendingReminders clears both once the
				// server answers "deleted".
				preference.strictPutString("rem_del_pending_id", rem_del_pending_id);
				preference.strictPutBoolean("rem_del_pending_flag", true);
			}
			
		} 
		catch (Throwable e) 
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false);

			l_out = "error";
		}
		return l_out;
	}
	
	/**
	 * Sends l_row_id unquoted, so it can carry the whole stored comma-separated list; only a
	 * response containing "deleted" clears the list and its flag, otherwise both stay for another
	 * attempt.
	 */
	public String removePendingReminders(String l_row_id)
	{
		String l_out = "";
		try 
		{
			// request parameters
			String l_action = "https://reminders.example/removetodo";
			String l_params = "&sms_row_id="+URLEncoder.encode(l_row_id, "UTF-8");
			// send HTTP post request
			l_out = Constants.executeHttpPost(l_action, l_params);
			
			if(l_out.trim().contains("deleted")){
				preference.strictPutString("rem_del_pending_id", "");
				preference.strictPutBoolean("rem_del_pending_flag", false);
			}
			
		} 
		catch (Throwable e) 
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false);

			l_out = "error";
		}
		return l_out;
	}

	public String storeReminders(String l_row_id, String l_to_list, String l_title_text, String l_body_text, String l_repeat_type, String l_date_time, String l_created_date, String l_user_id, String str_sound, String update_mode, String reminder_type)
	{
		String l_out = "";

		try 
		{
			// send reminders to server
			String sms_status="5";
			// Only the exact string "false" switches the status to 7; null or any other value
			// keeps 5.
			if("false".equals(str_sound)){
				sms_status="7";
			}

			// request parameters
			String l_action = "https://reminders.example/Honeynewtodo";
			
			// build common device and user params
			String UN_ID = Constants.buildCommonParams(
					MyApplication.R_DEVICE_NAME, MyApplication.USER_EMAIL,
					MyApplication.USER_MOBILE, MyApplication.USER_EMAIL,
					MyApplication.PHONE_IMEI_NO, MyApplication.USER_NAME,
					MyApplication.PHONE_IMEI_NO, MyApplication.ANDROID_ID,
					String.valueOf(MyApplication.ANDROID_ID), 
					l_to_list, "", "", 
					"", "");
			
			// URLEncoder.encode throws on a null argument, so any null text field ends in the
			// catch and an "error" result.
			String l_params ="&sms_row_id=" + URLEncoder.encode(l_row_id, "UTF-8")
					+ "&sms_title_text="+ URLEncoder.encode(l_title_text, "UTF-8")
					+ "&sms_body_text="	+ URLEncoder.encode(l_body_text, "UTF-8")
					+ "&sms_repeat_type="+ URLEncoder.encode(l_repeat_type, "UTF-8") 
					+ "&sms_date_time="	+ URLEncoder.encode(l_date_time, "UTF-8")
					+ "&sms_created_date="+ URLEncoder.encode(l_created_date, "UTF-8")
					+ "&reminder_status="+ URLEncoder.encode(sms_status, "UTF-8")
					+ "&UN_ID="+ URLEncoder.encode(UN_ID, "UTF-8")
					+ "&reminder_type="+ URLEncoder.encode(reminder_type, "UTF-8");
			
			// send HTTP post request
			l_out = Constants.executeHttpPost(l_action, l_params);
		
			// A fresh adapter is opened per call and closed after the status update.
			DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
			mDBHelper.open();
			
			// The local row is marked completed only when the server reply contains "added" or
			// "updated"; other replies leave its sync status as it was.
			if(l_out.contains("added") || l_out.contains("updated"))
				mDBHelper.updateSyncStatus(l_row_id,"completed");
			
			mDBHelper.close();
			
		} 
		catch (Throwable e) 
		{
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false);

			l_out = "error";
		}
		return l_out;
	}

	/**
	 * Returns the stored db_user_updated flag, which becomes true only after a registration
	 * response has been parsed and saved.
	 */
	public boolean getUserData() {

		boolean db_user_updated = preference.getBoolean("db_user_updated");

		String params = "";

		String l_user_type = preference.getString("user_type");

		try {
			if (l_user_type.indexOf("new") != -1
					|| l_user_type.indexOf("old") == -1) {

			}

			params = "installation_id="
					+ URLEncoder.encode(
							MyApplication.PHONE_INSTALLATION_ID, "UTF-8")
					+ "&user_name="
					+ URLEncoder.encode(MyApplication.USER_NAME, "UTF-8")
					+ "&user_email="
					+ URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8")
					+ "&phone_no="
					+ URLEncoder.encode(MyApplication.USER_MOBILE, "UTF-8")
					+ "&app_name="
					+ URLEncoder.encode(
							context.getResources()
							.getString(R.string.app_name), "UTF-8")
					+ "&location="
					+ URLEncoder.encode("--",
							"UTF-8");

			String l_out = "";
			if(l_out ==null)l_out ="";
			 // A usable response must be non-empty, contain "status_code" and lack the text "not";
			 // otherwise nothing is parsed and the stored flag is returned unchanged.
			 if( !l_out.equals("") && l_out.indexOf("not") == -1 &&  l_out.indexOf("status_code") !=-1 ){
				JSONObject user_jsonObj = new JSONObject(l_out);
				String user_status = user_jsonObj.optString("status_code");
				String user_id = user_jsonObj.optString("user_id");
				String payment_status = user_jsonObj.optString("payment_status");
				// A non-numeric user_id throws here before any field is overwritten, and the catch
				// leaves the flag as read.
				MyApplication.USER_ID = Long.parseLong(user_id);
				MyApplication.PHONE_INSTALLATION_ID = user_jsonObj.optString("installation_id");
				MyApplication.PHONE_IMEI_NO = user_jsonObj.optString("imei_no");
				MyApplication.USER_NAME = user_jsonObj.optString("user_name");
				MyApplication.USER_EMAIL = user_jsonObj.optString("user_email");
				MyApplication.USER_MOBILE = user_jsonObj.optString("phone_no");

				preference.putLong("s_user_id", MyApplication.USER_ID);
				preference.putString("installation_id", MyApplication.PHONE_INSTALLATION_ID);
				preference.putString("imei_no", MyApplication.PHONE_IMEI_NO);

				preference.putString("s_user_name", MyApplication.USER_NAME);
				preference.putString("s_user_email", MyApplication.USER_EMAIL);
				preference.putString("s_user_mobile", MyApplication.USER_MOBILE);

				preference.putString("user_status", user_status);
				preference.putString("user_id", user_id);

				preference.putString("payment_status", payment_status);
				preference.putString("user_payment_status", payment_status);

				db_user_updated = true;

			} 

			
			// Once true, both flags are rewritten so later calls start from db_user_updated
			// already true.
			if (db_user_updated) {
				preference.putBoolean("first_db_entry", true);
				preference.putBoolean("db_user_updated", true);
			}
			
		} catch (Throwable e) {

			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false);


		}

		return db_user_updated;
	}
	
	/**
	 * Posts only the UN_ID bundle and returns the raw reply, blank when the reply mentions
	 * "error"; a success also sends an analytics event valued 1 under the user id.
	 */
	public String downloadPoliteReminders() {
		String outData = "";
		String actionUrl = "https://reminders.example/DownloadReminders";
		String user_id = MyApplication.USER_ID + "";
		try {

		
			String UN_ID = Constants.buildCommonParams(
					MyApplication.R_DEVICE_NAME, MyApplication.USER_EMAIL,
					MyApplication.USER_MOBILE, MyApplication.USER_EMAIL,
					MyApplication.PHONE_IMEI_NO, MyApplication.USER_NAME,
					MyApplication.PHONE_IMEI_NO, MyApplication.ANDROID_ID,
					String.valueOf(MyApplication.ANDROID_ID), "", "", "",
					"", "");

			// UN_ID is sent as the first parameter without a leading ampersand, unlike the other
			// requests here.
			String paramList = "UN_ID="+ URLEncoder.encode(UN_ID, "UTF-8");
		

			// send HTTP post request
			outData = outData + Constants.executeHttpPost(actionUrl, paramList);
			if (outData == null)
				outData = "";

			if (outData.contains("error")) {
				outData = "";
			} else {

				Long event_value = 1l;
				easy_tracker.send("Reminders",
						"polite_reminders_download_success", user_id,
						event_value);
			}

		} 
		catch (Throwable e) 
		{
			// If the throw happens after the reply arrived, e.g. in the analytics call, that reply
			// is still returned.
			EasyTracker _easyTracker = EasyTracker.getInstance(context);
			_easyTracker.sendException(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false);

		}

		return outData;
	}
}
