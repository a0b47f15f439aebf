/*
 * Gathers app-wide helpers around one shared preference store: ringer-based alerts, a form-encoded
 * HTTP POST, choosing and opening a rating or promotion screen, multipart SMS sending, a delayed
 * reminder hand-off and encrypted parameter strings. Each constructor call replaces the static
 * preferences field, and the static executeHttpPost reads that field, so an instance must exist
 * before that call. calculateRateMyAppOrPromotionApp records its choice on the instance, and
 * displayRateMyAppOrPromotionApp must then be called on the same instance to act on it. Most
 * methods catch and drop exceptions, so a failure shows only as an empty result or a missing side
 * effect.
 */
package com.veldadex.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.SmsManager;

import com.veldadex.MyApplication;
import com.veldadex.R;
import com.veldadex.anal.EasyTracker;
import com.veldadex.helper.smsreminder.VeldaDexUtility;
import com.veldadex.helper.smsreminder.SmsDeliveredReceiver;
import com.veldadex.helper.smsreminder.SmsSentReceiver;
import com.veldadex.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.jasypt.util.text.BasicTextEncryptor;

public class Constants 
{
	/**
	 * Static and reassigned by every constructor, so all instances and static callers share the
	 * store created last.
	 */
	public static AppSharedPreference preferences;
	private EasyTracker easyTracker = null;
	/**
	 * 0 means show nothing, 1 the rating screen and 2 the promotion screen.
	 */
	public int statusRateMyAppOrPromotionApp = 0;
	/**
	 * Written by the delayed thread in commonTriggeredBroadcastTask; it starts true and keeps its
	 * last value between calls on the same instance.
	 */
	boolean call_server = true;
	Context context;
	VeldaDexUtility reminderUtility;
	public Constants(Context context)
	{
		this.context = context;
		preferences = new AppSharedPreference(context);
		this.reminderUtility = new VeldaDexUtility(context);
		
		// If the tracker cannot be obtained it stays null, and the send calls in
		// calculateRateMyAppOrPromotionApp then throw into that method's catch.
		try {
		      easyTracker = EasyTracker.getInstance(context);
		} catch (Exception e) { }
	}
	
	
	
	
	
	
	
	/**
	 * Alerts only when the ringer is silent, by posting an empty notification that uses the
	 * default sound and by vibrating for 500 ms.
	 */
	public static void notify(Context context)
	{		
		try
		{
			if (isSilent(context))
			{
		    	NotificationManager l_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		        Notification l_note = new Notification();
		        l_note.defaults |= Notification.DEFAULT_SOUND;		        
		        // The millisecond clock cut to int gives a new id on each call, so each alert
		        // posts a new notification instead of replacing the last one.
		        int l_id = (int) System.currentTimeMillis( );	    	    
		        l_mgr.notify(l_id, l_note);
		        Vibrator vibrator =  (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        vibrator.vibrate(500);
			}
	    } catch (Exception e) { }
	}
	
	/**
	 * Only RINGER_MODE_SILENT gives true; vibrate mode, normal mode and any exception give false.
	 */
	public static boolean isSilent(Context context)
	{
		boolean l_flag = false;

		try
		{
			AudioManager l_am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			switch (l_am.getRingerMode()) 
			{
				case AudioManager.RINGER_MODE_SILENT:
					l_flag = true;
					break;
			}
		} catch (Exception e) { }
		
		return l_flag;
	}
	
	
	/**
	 * Puts the URL-encoded token, app name and installation id in front of the caller's params, so
	 * params should begin with '&'. For example, "&id=5" becomes
	 * "&token=…&app_name=…&installation_id=…&id=5". The result is the response body, or "" after
	 * any failure, which is also reported to the tracker.
	 */
	public static String executeHttpPost(String urlStr, String params) 
	{
		String l_return = "";		
		HttpURLConnection l_conn = null;
	
		try 
		{
			Context l_context = MyApplication.getMyContext();
			int l_version_code = l_context.getPackageManager().getPackageInfo(l_context.getPackageName(), 0 ).versionCode;
			params = "&token=" + URLEncoder.encode(MyApplication.GCM_token, "UTF-8") + 
						"&app_name=" + URLEncoder.encode(l_context.getResources().getString(R.string.app_name), "UTF-8") +
							"&installation_id=" + URLEncoder.encode(preferences.getString("installation_id", ""), "UTF-8") +
								params;	
		
			URL l_url = new URL(urlStr);
			
			l_conn = (HttpURLConnection)l_url.openConnection();
			l_conn.setRequestMethod("POST");
			l_conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
			l_conn.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
			l_conn.setRequestProperty("Content-Language", "en-US");  
			l_conn.setUseCaches(false);
			l_conn.setDoInput(true);
			l_conn.setDoOutput(true);
			
			// Send request
			DataOutputStream l_dos = new DataOutputStream (l_conn.getOutputStream());
			l_dos.writeBytes(params);
			l_dos.flush();
			l_dos.close();

			// Get Response  
			InputStream l_is = l_conn.getInputStream();

			BufferedReader l_br = new BufferedReader(new InputStreamReader(l_is));

			StringBuffer l_response = new StringBuffer(); 

			// readLine strips line endings, so each line gets '\r' appended again; a reply of
			// "ok\n" comes back as "ok\r".
			while (true)
			{
				String l_line = l_br.readLine();

				if (l_line == null)
					break;

				l_response.append(l_line);
				l_response.append('\r');
			}

			l_br.close();
			
			l_return = l_response.toString();
		} 
		catch (Exception e) 
		{
			// report the failed request to analytics
			try
			{
				String l_error = "target=" + urlStr + ", params=" + params + ", exception=" + e.getMessage() + "";
				EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
				_easyTracker.send("app_exception", "executehttppost_exception", l_error, null);
				
			}
			catch (Exception e1) { e1.printStackTrace(); }
		} 
		finally 
		{ 
			// Runs after both success and failure, so an opened connection is released either way.
			if (l_conn != null)
				l_conn.disconnect(); 
		}
		
		return l_return;
	}	
	
	
	/**
	 * With rate_now_launch unset, visit counts 5, 6 and 7 choose the rating screen. Count 7 also
	 * sets the flag, so later visits skip rating. Otherwise the promotion screen is chosen when
	 * the ready flag is "yes", the count has reached next_show and both the promoted app and its
	 * text are stored. Being offline chooses nothing.
	 */
	public void calculateRateMyAppOrPromotionApp()
	{
		// Reset first, so a choice from an earlier call is not shown when this call picks nothing
		// or throws partway.
		statusRateMyAppOrPromotionApp = 0;
		try
		{
			int visitCount = preferences.getInt("s_visit_count");
			int currentDisplayCount = preferences.getInt("current_display_count", 0);

			//eliminate repetitive rating popup
			boolean rateNow = false;
			if(!preferences.getBoolean("rate_now_launch"))
			{
				if(visitCount == 5 || visitCount == 6 || visitCount == 7)
					rateNow = true;

				if(visitCount == 7)
					preferences.strictPutBoolean("rate_now_launch",true);
					
			}

			boolean networkAvailability = NetworkAvailability.checkStatus(this.context);

			if(rateNow)
			{
				if(!networkAvailability)
				{
					// Stores one less than the count it read, so the next read of s_visit_count
					// sees the lower value. The write is asynchronous.
					visitCount--;
					preferences.strictPutInt("s_visit_count",visitCount);
					easyTracker.send("app_action", "app_rating_popup_cancel","No networkAvailability", null);

				}

				else
				{
					statusRateMyAppOrPromotionApp = 1;
					easyTracker.send("app_action", "app_rating_popup_start","visit_count= "+visitCount, null);
				}
			}
			else
			{
				if(!networkAvailability)
				{
					visitCount--;
					preferences.strictPutInt("s_visit_count",visitCount);
					easyTracker.send("app_promotion", "app_promotion_popup_cancel","No networkAvailability", null);
				}
				else
				{
					String app_promotion_ready = preferences.getString("app_promotion_ready", "");	

					String completed_apps = preferences.getString("completed_apps", "");	

					if(app_promotion_ready!=null && app_promotion_ready.equalsIgnoreCase("yes"))
					{
						// When next_show is below the visit count it is raised to match, so only a
						// next_show above the count blocks the popup. For example, next_show 10
						// with count 9 logs "9!=10", and next_show 8 with count 12 goes on.
						int nextShow = preferences.getInt("next_show", 8);
						if(nextShow < visitCount)
							nextShow = visitCount; 

						if(visitCount >= nextShow)
						{
							String current_promoted_app = preferences.getString("current_promoted_app", "");	
							if(!current_promoted_app.equals("") && current_promoted_app!=null)
							{
								// The display count is raised and saved before the text check, so
								// it also rises when the text turns out empty.
								currentDisplayCount++;
								preferences.strictPutInt("current_display_count",currentDisplayCount);

								String apps_text = preferences.getString("current_promoted_app_text", "");							

								if(!apps_text.equals(""))
								{
									statusRateMyAppOrPromotionApp = 2;
									easyTracker.send("app_promotion", "app_promotion_popup_start " + (currentDisplayCount),"Promoted_app=" + apps_text, null);
								}
								else
								{
									// Clearing the ready flag stops promotion attempts until
									// something sets it back to "yes".
									preferences.strictPutString("app_promotion_ready", "no");
									easyTracker.send("app_promotion", "app_promotion_popup_cancel","apps_text is empty ", null);
								}
							}
							else
							{
								preferences.strictPutString("app_promotion_ready", "no");
								easyTracker.send("app_promotion", "app_promotion_popup_cancel","current_promoted_app is empty completed_apps" + completed_apps, null);
							}
						}
						else
							easyTracker.send("app_promotion", "app_promotion_popup_cancel", visitCount+"!="+nextShow, null);
					}
					else
						easyTracker.send("app_promotion", "app_promotion_popup_cancel","app_promotion_not_ready completed_apps" + completed_apps, null);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}//end method
	
	/**
	 * Acts on the status left by the last calculation; 0 opens nothing. NO_HISTORY keeps the
	 * opened screen out of the back stack once the user leaves it.
	 */
	public void displayRateMyAppOrPromotionApp()
	{
		if(statusRateMyAppOrPromotionApp == 1)
		{
			Intent rateMyApp = new Intent(context,RateMyApp.class);
			rateMyApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			this.context.startActivity(rateMyApp);
		}
		else if(statusRateMyAppOrPromotionApp == 2)
		{
			Intent appPromotion = new Intent(context,AppPromotion.class);
			appPromotion.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			this.context.startActivity(appPromotion);
		}
	}//end method
	
	
	/**
	 * Returns without sending when rowId is not positive or when the phones or message are empty
	 * or the text "null". Otherwise it marks share_sent_status_<rowId> as start_sms and sends the
	 * text as a multipart SMS to each comma-separated number.
	 */
	public void sendSmsText(Context context, String toPhones, long rowId, String toMessage, String frequencySelected, String displayContacts, String alertDateTime, String receiveTime, int errorCode, String reminder_type, String userTrackInfo) 
	{
		try
		{
			if (toPhones == null) toPhones = "";
			if (toMessage == null) toMessage = "";
			
			if (rowId <= 0 || toPhones.equals("") || toPhones.equalsIgnoreCase("null") || toMessage.equals("") || toMessage.equalsIgnoreCase("null")) return;
			
			String mySmsText = "";
			
			// Payment status 2 sends the message unchanged; any other status appends a fixed
			// footer line.
			if(MyApplication.USER_PAYMENT_STATUS == 2)
				mySmsText = toMessage;
			else
				mySmsText = toMessage + " " + "\r\n" + "Sent using: www.sample-app.example";
		
			
			preferences.putString("share_sent_status_" + rowId, "start_sms");
			
			String arrToList[] = toPhones.split(",");
			
			for(int i = 0 ; i < arrToList.length ; i ++)
			{
			    try
			    {
					Intent l_isent = new Intent(context, SmsSentReceiver.class);

					l_isent.putExtra("userTrackInfo", userTrackInfo);
					
					l_isent.putExtra("e_row_id", rowId);
					l_isent.putExtra("e_to_phones", toPhones);
					l_isent.putExtra("e_to_message", toMessage);
					l_isent.putExtra("e_frequency_selected", frequencySelected);
					l_isent.putExtra("e_display_contacts", displayContacts);
					l_isent.putExtra("e_alert_date_time", alertDateTime);
					l_isent.putExtra("e_receive_time", receiveTime);
					l_isent.putExtra("e_error_code", errorCode);
					l_isent.putExtra("reminder_type", reminder_type);

					Intent l_dsent = new Intent(context, SmsDeliveredReceiver.class);
					l_dsent.putExtra("userTrackInfo", userTrackInfo);
					
					// Create our list of pending intents
	                ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
	                ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
					
	                // The row id as request code, together with FLAG_UPDATE_CURRENT, makes the
	                // sent callback carry this call's extras. Every part and every recipient share
	                // that one PendingIntent, and FLAG_ONE_SHOT lets it fire only once. The
	                // delivered intent uses request code 0 for every row.
	                PendingIntent sentPI = PendingIntent.getBroadcast(context, (int) rowId, l_isent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, l_dsent, 0);
	            	SmsManager sms;
					sms = SmsManager.getDefault();
	                
					ArrayList<String> mSMSMessage = sms.divideMessage(mySmsText);
					for (int j = 0; j < mSMSMessage.size(); j++) 
					{
						// One entry per part, because sendMultipartTextMessage pairs intents with
						// parts by index.
						sentPendingIntents.add(j, sentPI);
						deliveredPendingIntents.add(j, deliveredPI);
					}
					
					// Entries of four characters or fewer, including empty ones left by split, are
					// skipped, but their intents were still built. Spaces around a number count
					// toward its length.
					if(arrToList[i]!=null && arrToList[i].length()>4)
						sms.sendMultipartTextMessage(arrToList[i], null, mSMSMessage, sentPendingIntents,deliveredPendingIntents);
					
				} catch (Exception e) { }
			 }
		} catch (Throwable e) {}
	}
	
	/**
	 * The user name is web-safe Base64 encoded. Month is shifted from zero-based, and hour and
	 * minute are not padded, so five past nine appears as "9:5".
	 */
	public String userTrackDetails()
	{
		Calendar cal_track = Calendar.getInstance();
		String user_name = preferences.getString("s_user_name", "");
		
		int hour = cal_track.get(Calendar.HOUR_OF_DAY);
		int min = cal_track.get(Calendar.MINUTE);
		int date = cal_track.get(Calendar.DATE);
		int year = cal_track.get(Calendar.YEAR);
		int month = cal_track.get(Calendar.MONTH);
		
		return new String(Base64.encodeWebSafe(user_name.getBytes(), true)) + " | premium_polite_annual_199 | " + "Time = "+year+"."+(month+1)+"."+date+" "+hour+":"+min;
	}
	/**
	 * The broadcast reaches only receivers holding the named permission. A null feature is sent as
	 * "", and param_list is attached only when it has entries.
	 */
	public void callOurBroadCastReceiver(String received_time,String action,String feature,ArrayList<String> param_list)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("akmin.apps.broadcast");
		broadcast.putExtra("received_time",received_time);
		broadcast.putExtra("action",action);
		broadcast.putExtra("feature", feature==null?"":feature);
		broadcast.putExtra("app_name",context.getResources().getString(R.string.app_name));
		
		if(param_list!=null && param_list.size()>0)
			broadcast.putStringArrayListExtra("param_list",param_list);
		
		context.sendBroadcast(broadcast,"akmin.apps.ourpermission");	
	}//end method
	/**
	 * Broadcasts the current time with a trailing comma, then checks
	 * SHOW_REMINDER_BROADCAST_TIME_LIST on a thread after 20 seconds. If an entry at or before
	 * this call's time is reached, the list is cleared and the action is dropped. For example, a
	 * list of "T," with T equal to current_time is dropped. Otherwise SHOW_REMINDER is handed to
	 * reminderUtility.receiverMethod.
	 */
	public void commonTriggeredBroadcastTask(final Context context,final Intent intent,final String action,final String feature)
	{
		final long current_time = System.currentTimeMillis();
		MyApplication.OWN_BROADCAST_TIME = current_time;
		
		callOurBroadCastReceiver(MyApplication.OWN_BROADCAST_TIME+",", action, feature, null);
		
		final Thread alarmThread = new Thread(){

			@Override
			public void run() 
			{
				try
				{
					Thread.sleep(20*1000);

					// An empty list splits into one empty entry, which is skipped, so call_server
					// keeps its value from the previous call.
					String time_list[] = MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST.trim().split(",");

					if(time_list.length>0)
					{
						for(int i=0;i<time_list.length;i++)
						{
							if(time_list[i]!=null && !(time_list[i]).equalsIgnoreCase(""))
							{
								// A non-numeric entry makes parseLong throw into the outer catch,
								// so nothing is handled for this call.
								if(Long.parseLong(time_list[i])<=current_time)//show no alert for old ones
								{
									call_server = false;
									MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST = "";
									break;
								}
								else
									call_server = true;
							}

						}//end of for loop
					}
					
					if(call_server)
					{
						switch (action)
						{			
							case "SHOW_REMINDER":
								
								reminderUtility.receiverMethod(context, intent);
							break;
							
						}//end of sub switch
					}//end of if(call_server)
				}
				catch(Exception ex){}
			}//end method 		
		};
		alarmThread.start();
	}//end method
		
	
	static BasicTextEncryptor basicTextEncryptor;
	/**
	 * Joins the fourteen values with '~', adds five empty fields and a fixed trailing marker, and
	 * encrypts the whole string. A null argument appears as the text "null".
	 */
	public static String buildCommonParams(String device_name, String user_email, String phone_no, String email_phone, String imei_no, String user_name, String dev_no, String device_ID, String spending_user_id, String user_id, String previous_user_id, String member_id, String sender_id, String group_id) 
	{
		String common_params = "" + device_name + "~" + 
								user_email + "~" + 
								phone_no + "~" + 
								email_phone + "~" + 
								imei_no + "~" + 
								user_name + "~" +
								dev_no + "~" +
								device_ID + "~" +
								spending_user_id + "~" +
								user_id + "~" +
								previous_user_id + "~" +
								member_id + "~" +
								sender_id + "~" +
								group_id + "~" + 
								"~" +
								"~" +
								"~" +
								"~" +
								"~" +
								"akmin_dummy_params";
		
		// Each call builds a new encryptor and overwrites the static field.
		basicTextEncryptor = new BasicTextEncryptor();
		basicTextEncryptor.setPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");
		common_params = basicTextEncryptor.encrypt(common_params);
		return common_params;
	}
}//end of class
