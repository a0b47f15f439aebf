/*
 * Fires a reminder, either by sending SMS or by opening an alert screen, once this app has agreed
 * with other installed apps which one should act. onReceive fills the reminder fields from a
 * polite_reminder param_list, or reacts to the accounts-changed broadcast with the fields as they
 * stand. Both paths go through accountChanged. accountChanged announces this app's timestamp and
 * waits 20 seconds on a background thread while OurBroadcastReceiver collects other apps'
 * timestamps. It then goes ahead only if every collected time is later than its own.
 */
package com.veldadex.utility;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.veldadex.MyApplication;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.helper.smsreminder.RemindersAlert;
import com.veldadex.helper.smsreminder.SmsDeliveredReceiver;
import com.veldadex.helper.smsreminder.SmsSentReceiver;

import java.util.ArrayList;

public class SystemChangedReceiver extends BroadcastReceiver {

	public static AppSharedPreference preferences;
	/**
	 * Static and written from the background thread; it ends true only when no earlier
	 * announcement was found.
	 */
	public static boolean call_server = true;
	Constants constants;
	private String userTrackInfo ="";
	String feature = "";
	
	/**
	 * Filled from param_list in onReceive and read later by the background thread; on the
	 * accounts-changed path they keep their current values, initially rowId 0 and reminder_type
	 * empty.
	 */
	private String toPhones ="", toMessage ="";
	private long rowId = 0 ;
	private String	frequencySelected ="Once";
	private String	displayContacts ="";
	private String	alertDateTime ="";
	private String 	receiveTime ="";
	private int 	errorCode = 0;
	private String reminder_type = ""; // send sms or alert me
	
	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			preferences = new AppSharedPreference(context);
			constants = new Constants(context);
			userTrackInfo = constants.userTrackDetails();
			
			feature = intent.getStringExtra("feature");
			
			if(feature != null && feature.equalsIgnoreCase("polite_reminder")){
				// Nine positional entries: phones, message, row id, frequency, display contacts,
				// alert time, receive time, error code and reminder type; a non-numeric row id or
				// error code throws and is reported by the catch below.
				ArrayList<String> reminder=intent.getStringArrayListExtra("param_list");
				toPhones = reminder.get(0);
				toMessage = reminder.get(1);
				rowId = Long.parseLong(reminder.get(2));
				frequencySelected = reminder.get(3);
				displayContacts = reminder.get(4);
				alertDateTime = reminder.get(5);
				receiveTime = reminder.get(6);
				errorCode = Integer.parseInt(reminder.get(7));
				reminder_type = reminder.get(8);
				
				accountChanged(context);
			}else{
				
				if(intent.getAction().equalsIgnoreCase("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
					accountChanged(context);
			}
		}catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo,t), false);
		}
	}

	public void accountChanged(final Context context){
		
		// If sometimes, two apps have at the same time sent the broadcast message,
		// then only once the server should be called. For that, timestamp with mulitple of BroadCastReceiver-Apps
		// and then check whether this particular variable is testified by all
		// and only if yes, call the server method
		
		final long current_time = System.currentTimeMillis();
		MyApplication.OWN_BROADCAST_TIME = current_time ;
		// The trailing comma lets each receiving app append this time straight onto its
		// comma-separated list.
		constants.callOurBroadCastReceiver(MyApplication.OWN_BROADCAST_TIME+","
					, MyApplication.SHOW_REMINDER,feature,null);
		
		new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                     
                    Thread.sleep(20000);  // wait for 20 secs before executing
                    
                    call_server = true;
                    // Trace with current_time 1000: "1200,1500," gives 1200 and 1500, both later,
                    // so call_server stays true; "800,1500," hits 800, sets false, clears the list
                    // and stops. An empty list splits to one empty string, which is skipped,
                    // leaving true.
                    String[] time_list = MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST.trim().split(",");
                    if(time_list.length > 0)
                    {
	                    for(int i= 0; i< time_list.length;i++ ){
	                    	if(time_list[i] !=null && (! time_list[i].equalsIgnoreCase(""))){
	                    		if((Long.parseLong(time_list[i]) > current_time )){
	                    			call_server = true;
	                    		}else{
	                    			call_server = false;
	                    			MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST= "" ; // make empty for further use
	                    			break;
	                    		}
	                    	}
	                    }
                    }
                	// The list is cleared before acting so the next round starts empty;
                	// reminder_type "0" or null opens the alert, and any other value, including
                	// the empty default, sends SMS.
                	if(call_server){
			    		MyApplication.SHOW_REMINDER_BROADCAST_TIME_LIST ="";
			    		
						if(reminder_type !=null && (! reminder_type.equalsIgnoreCase("0"))){
							// send sms
							sendSmsText(context);
						}else{
							// alert me
							remindMeAlert(context);
						}
	                }
                } catch (Exception e) {
                }
            }
        }).start();
		
		
	}
	
	/**
	 * Stores each field in the MyAlertList preferences under a key ending in the row id, so row 7
	 * gives a_to_phones_7, then opens RemindersAlert with the same values as extras; errorCode is
	 * saved as a string but passed as an int.
	 */
	public void remindMeAlert(Context context){
		
		// put all in Shared preference
		SharedPreferences l_sp_alert = MyApplication.getMyContext().getSharedPreferences("MyAlertList", Context.MODE_PRIVATE);			
		SharedPreferences.Editor l_sp_edit = l_sp_alert.edit();
		l_sp_edit.putString("a_row_id_"+rowId,""+rowId);
		l_sp_edit.putString("a_to_phones_"+rowId,toPhones);
		l_sp_edit.putString("a_to_message_"+rowId,toMessage);
		l_sp_edit.putString("a_frequency_selected_"+rowId,frequencySelected);
		l_sp_edit.putString("a_display_contacts_"+rowId,displayContacts);
		l_sp_edit.putString("a_alert_date_time_"+rowId,alertDateTime);
		l_sp_edit.putString("a_receive_time_"+rowId,receiveTime);
		l_sp_edit.putString("a_error_code_"+rowId,""+errorCode);		
		l_sp_edit.commit();

		Intent l_int = new Intent(context, RemindersAlert.class);
		l_int.putExtra("e_row_id",rowId);
		l_int.putExtra("e_to_phones",toPhones);
		l_int.putExtra("e_to_message",toMessage);
		l_int.putExtra("e_frequency_selected",frequencySelected);
		l_int.putExtra("e_display_contacts",displayContacts);
		l_int.putExtra("e_alert_date_time",alertDateTime);
		l_int.putExtra("e_receive_time",receiveTime);
		l_int.putExtra("e_error_code",errorCode);
		l_int.putExtra("reminder_type",reminder_type);
		
		// NEW_TASK is required because a receiver's context is not an activity.
		l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// clear activities above it on the stack
		l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(l_int);

	}
	
	private void sendSmsText(Context context){

		try{
			if(toPhones== null) toPhones="";
			if(toMessage== null) toMessage="";
					
			// Sending needs a positive row id and phones and message that are neither empty nor
			// the text null; otherwise errorCode becomes 4, as it does for any thrown error.
			if(rowId > 0 && (!toPhones.equals("")) && (! toPhones.equalsIgnoreCase("null")) && (!toMessage.equals("")) && (! toMessage.equalsIgnoreCase("null"))){

				String mySmsText;

				// Status 2 sends the message as written; any other status appends a footer line.
				if(MyApplication.USER_PAYMENT_STATUS == 2)
					mySmsText	= toMessage;
				else
					mySmsText	= toMessage +" "+ "\r\nSent using: www.sender-app.example";
				
				preferences.putString("share_sent_status_"+rowId, "start_sms");
				String[] arrToList = toPhones.split(",");

				for(int i=0;i< arrToList.length;i++)
				{
					try{
						Intent l_isent = new Intent(context, SmsSentReceiver.class);
						l_isent.putExtra("userTrackInfo",userTrackInfo);
						l_isent.putExtra("e_row_id",rowId);
						l_isent.putExtra("e_to_phones",toPhones);
						l_isent.putExtra("e_to_message",toMessage);
						l_isent.putExtra("e_frequency_selected",frequencySelected);
						l_isent.putExtra("e_display_contacts",displayContacts);
						l_isent.putExtra("e_alert_date_time",alertDateTime);
						l_isent.putExtra("e_receive_time",receiveTime);
						l_isent.putExtra("e_error_code",errorCode);
						l_isent.putExtra("reminder_type",reminder_type);
						
						Intent l_dsent = new Intent(context, SmsDeliveredReceiver.class);
							
						ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
						ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();

						// The sent intent uses the row id as request code with UPDATE_CURRENT, so
						// each recipient pass replaces the extras on the same PendingIntent; the
						// delivered intent uses request code 0 and no extras.
						PendingIntent sentPI = PendingIntent.getBroadcast(context, (int) rowId,l_isent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
						PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,l_dsent, 0); 

						SmsManager sms = SmsManager.getDefault();
						ArrayList<String> mSMSMessage = sms.divideMessage(mySmsText); 
						// The same sent and delivered intents are repeated once per part, because
						// sendMultipartTextMessage expects lists that match the part count.
						for (int j=0; j < mSMSMessage.size(); j++) {
							sentPendingIntents.add(j, sentPI);
							deliveredPendingIntents.add(j, deliveredPI);
						}

						// Entries of four characters or fewer, such as 123 or the empty piece from
						// a doubled comma, are skipped; a failure for one recipient is swallowed
						// so the rest are still tried.
						if(arrToList[i] != null && arrToList[i].length() > 4){
							sms.sendMultipartTextMessage(arrToList[i], null, mSMSMessage,sentPendingIntents, deliveredPendingIntents);
						}
					}catch(Exception e){}
				}
			}
			else
				errorCode = 4;

		}catch (Throwable t) {
			errorCode = 4;
		}
	}

	
}
