/*
 * Keeps a cross-promotion queue of sibling apps in shared preferences up to date on each intent,
 * then refreshes the user's payment status, sends pending reminder uploads and deletions, and
 * decides whether the quote feature stays enabled. The queue is stored as five index-aligned
 * tilde-separated strings (package, name, text, url, image url), along with a current_promoted_app
 * record and its display counter. Each network-connected run first adds the listed apps it finds
 * installed to installed_apps. It then either prunes the queue that is already marked ready, or
 * rebuilds the queue from received data when none is ready. In both paths the first entry not
 * found in completed_apps becomes current. removeTilde strips the outer separators from each
 * stored string before it is split.
 */
package com.veldadex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;
import com.veldadex.utility.NetworkAvailability;
import com.veldadex.utility.TimerManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ServerUpdateService extends IntentService {

	static int size = 1024;
	/**
	 * Index-aligned arrays split from the five promoted-app strings, so entry i of each describes
	 * the same app. Every loop that reads them first reassigns them with split, so they carry
	 * nothing from one pass into the next.
	 */
	String[] promoted_appsArray;
	String[] promoted_apps_nameArray;
	String[] promoted_apps_textArray;
	String[] promoted_apps_urlArray;
	String[] promoted_apps_image_urlArray;
	Constants constants;
	/**
	 * Filled at the start of each onHandleIntent call. Every later step in that call reads and
	 * writes through these instances.
	 */
	private Context appContext = null;
	private AppSharedPreference preferences = null;
	private EasyTracker easyTracker = null;
	/**
	 * Tilde-separated package list used by the quote check near the end. The server branch resets
	 * it to empty, and an empty value makes that check fall back to its built-in list.
	 */
	String quote_app="";

	/**
	 * Names the IntentService worker thread that runs onHandleIntent.
	 */
	public ServerUpdateService() {
		super("ServerUpdateService");
		
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so the long read-modify-write
	 * sequences on preferences below do not overlap with another run of this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Preferences, Constants and the database use the context from MyApplication, while the
		// tracker uses this service's application context.
		appContext = MyApplication.getMyContext();		
		preferences = new AppSharedPreference(appContext);
		constants =new Constants(appContext);
		easyTracker = EasyTracker.getInstance(getApplicationContext());
		// Without a connection, only a tracking event is sent and the promotion work is skipped.
		// The payment, reminder and quote steps after this if/else still run.
		if (!NetworkAvailability.checkStatus(appContext)) {
			easyTracker.send("app_promotion", "ServerUpdateService service",
					"No networkAvailability", null);
		}
		else {		
			try {
				String promoted_apps="",promoted_apps_name="",promoted_apps_text="",promoted_apps_url="",promoted_apps_image_url="";
				String removal_from_promoted_apps = "";
				
				// our_apps defaults to this app's own package name, so on a first run at least
				// this app matches. The match is a substring test on the whole string, so a
				// package name that is part of a listed name also counts.
				String our_apps = preferences.getString("our_apps",appContext.getPackageName());
				String installed_apps = preferences.getString("installed_apps","");				
				
				PackageManager pm = getPackageManager();
				List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				int no_of_apps=0;
				// Starts each scan at 3 and drops to 1 as soon as a second listed app is found.
				// For example, this app plus one sibling gives no_of_apps 2 and a stored value of
				// 1.
				preferences.strictPutInt("max_display_count", 3);
				for (ApplicationInfo packageInfo : packages)	{	//check in all installed packages
					if(our_apps.contains(packageInfo.packageName)){							
						no_of_apps++;
						if(no_of_apps>1) {
							preferences.strictPutInt("max_display_count", 1);
						}
						// Appends with a leading separator, so "" becomes "~pkg". Setting the
						// removal flag makes the ready-queue path below prune newly installed
						// entries.
						if(!installed_apps.contains(packageInfo.packageName)) {
							installed_apps = installed_apps+"~"+packageInfo.packageName;
							removal_from_promoted_apps = "yes";
						}
					}
				}
				// Stored only when non-empty, so a scan that found nothing leaves the saved list
				// as it was.
				if (!installed_apps.equals(""))
				{
					preferences.strictPutString("installed_apps", installed_apps);
				}
				
				//install complete, now check if apps left to be installed
				String app_promotion_ready = preferences.getString("app_promotion_ready","");
				// "yes" means a queue already exists and only needs pruning. Any other value,
				// including a missing key, takes the rebuild branch further down.
				if (preferences.getString("app_promotion_ready")!=null && preferences.getString("app_promotion_ready").equalsIgnoreCase("yes"))
				{					
					//Promotion data available, get the new promoted apps but promoted only first 1 at a time.					
					
					String current_promoted_app = preferences.getString("current_promoted_app","");
					//if current promoted app gets installed, 1st clean promoted apps list if:
					// 1. some app in promoted list is already installed.
					// 2. current promoted apps is not being used currently
						
					if(removal_from_promoted_apps.equalsIgnoreCase("yes")) //if some app installed then only..
					{						
						// Prune step. The three steps below (read each stored string, strip its
						// outer tildes, split it) are repeated for all five fields. The arrays
						// must have equal lengths: a shorter one makes the index access in the
						// loop below throw, and the outer catch then marks promotion not ready.
						promoted_apps = preferences.getString("promoted_apps");
						String str_promoted_apps = removeTilde(promoted_apps);
				        promoted_appsArray = str_promoted_apps.split("~");
				        List<String> promoted_appsList = new ArrayList<String>();
						for (int i=0; i< promoted_appsArray.length; i++)
						{
							promoted_appsList.add(promoted_appsArray[i]);
						}
						
						promoted_apps_name = preferences.getString("promoted_apps_name");
						String str_promoted_apps_name = removeTilde(promoted_apps_name);
				        promoted_apps_nameArray = str_promoted_apps_name.split("~");
				        List<String> promoted_apps_nameList = new ArrayList<String>();
						for (int i=0; i< promoted_apps_nameArray.length; i++)
						{
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
						}
						
						promoted_apps_text = preferences.getString("promoted_apps_text");
						String str_promoted_apps_text = removeTilde(promoted_apps_text);
				        promoted_apps_textArray = str_promoted_apps_text.split("~");
				        List<String> promoted_apps_textList = new ArrayList<String>();
						for (int i=0; i< promoted_apps_textArray.length; i++)
						{
								promoted_apps_textList.add(promoted_apps_textArray[i]);
						}			
						
						promoted_apps_url = preferences.getString("promoted_apps_url");
						String str_promoted_apps_url = removeTilde(promoted_apps_url);
				        promoted_apps_urlArray = str_promoted_apps_url.split("~");
				        List<String> promoted_apps_urlList = new ArrayList<String>();
						for (int i=0; i< promoted_apps_urlArray.length; i++)
						{
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
						}
						
						promoted_apps_image_url = preferences.getString("promoted_apps_image_url");
						String str_promoted_apps_image_url = removeTilde(promoted_apps_image_url);
				        promoted_apps_image_urlArray = str_promoted_apps_image_url.split("~");
				        List<String> promoted_apps_image_urlList = new ArrayList<String>();
						for (int i=0; i< promoted_apps_image_urlArray.length; i++)
						{
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
						}
						
						// Accumulators restart empty so the loop rebuilds each string from the
						// kept entries only, again with a leading "~" per entry.
						promoted_apps="";promoted_apps_name="";promoted_apps_text="";promoted_apps_url = "";promoted_apps_image_url = "";
						
						for (int i=0; i< promoted_appsArray.length; i++)							
						{
							
							// Entries already in installed_apps are dropped. An empty entry is
							// dropped too, because every string contains "". When the dropped
							// entry is the current app, it is cleared and its display count reset
							// so the selection step can pick a new one.
							if(!installed_apps.contains(promoted_appsArray[i])){								
								
								promoted_apps = promoted_apps+"~"+promoted_appsArray[i];
								promoted_apps_name = promoted_apps_name+"~"+promoted_apps_nameArray[i];								
								promoted_apps_text = promoted_apps_text+"~"+promoted_apps_textArray[i];
								promoted_apps_url = promoted_apps_url+"~"+promoted_apps_urlArray[i];
								promoted_apps_image_url = promoted_apps_image_url+"~"+promoted_apps_image_urlArray[i];
							}
							else if(current_promoted_app.equals(promoted_appsArray[i]))
							{
								current_promoted_app = "";
								
								preferences.strictPutString("current_promoted_app", current_promoted_app);
								preferences.strictPutInt("current_display_count", 0);
							}
						}
						// If any entry survives, all five strings are saved. If none survives, the
						// queue is marked not ready and the current app is cleared.
						if (!promoted_apps.equals(""))
						{
							preferences.strictPutString("promoted_apps", promoted_apps);
							preferences.strictPutString("promoted_apps_name", promoted_apps_name);
							preferences.strictPutString("promoted_apps_text", promoted_apps_text);
							preferences.strictPutString("promoted_apps_url", promoted_apps_url);
							preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
						}
						else {	 //all apps got installed. there is no promoted app left.
							preferences.strictPutString("app_promotion_ready", "no");
							preferences.strictPutString("current_promoted_app", "");
						}
					}
					
					// Read once and used both for the skip test and for choosing the next current
					// app.
					String completed_apps = preferences.getString("completed_apps","");					
					// Selection runs only when there is no current app or the current one is now
					// installed. An uninstalled current app keeps being promoted unchanged.
					if(current_promoted_app.equals("") || current_promoted_app==null || installed_apps.contains(current_promoted_app)) {//do this cleaning only if current_promoted_app is not ready to be displayed
						if(completed_apps.equals("") && !installed_apps.contains(current_promoted_app)){//avoid cleaning if no completed_apps are new. (e.g. when no apps were completed yet..)
							//do nothing.
						}
						else
						{//remove if any completed or installed apps are present in current promotion data list
					        // Repeats the installed-app prune from the stored strings, because
					        // this path can run when the earlier prune did not (no newly installed
					        // app this pass).
					        promoted_apps = preferences.getString("promoted_apps");
							String str_promoted_apps = removeTilde(promoted_apps);
					        promoted_appsArray = str_promoted_apps.split("~");
					        List<String> promoted_appsList = new ArrayList<String>();
							for (int i=0; i< promoted_appsArray.length; i++)
							{
								promoted_appsList.add(promoted_appsArray[i]);
								
							}
							
							promoted_apps_name = preferences.getString("promoted_apps_name");
							String str_promoted_apps_name = removeTilde(promoted_apps_name);
					        promoted_apps_nameArray = str_promoted_apps_name.split("~");
					        List<String> promoted_apps_nameList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_nameArray.length; i++)
							{
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							
							promoted_apps_text = preferences.getString("promoted_apps_text");
							String str_promoted_apps_text = removeTilde(promoted_apps_text);
					        promoted_apps_textArray = str_promoted_apps_text.split("~");
					        List<String> promoted_apps_textList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_textArray.length; i++)
							{
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}				
							
							promoted_apps_url = preferences.getString("promoted_apps_url");
							String str_promoted_apps_url = removeTilde(promoted_apps_url);
					        promoted_apps_urlArray = str_promoted_apps_url.split("~");
					        List<String> promoted_apps_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_urlArray.length; i++)
							{
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							
							promoted_apps_image_url = preferences.getString("promoted_apps_image_url");
							String str_promoted_apps_image_url = removeTilde(promoted_apps_image_url);
					        promoted_apps_image_urlArray = str_promoted_apps_image_url.split("~");
					        List<String> promoted_apps_image_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_image_urlArray.length; i++)
							{
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}
							
							promoted_apps="";promoted_apps_name="";promoted_apps_text="";
							promoted_apps_url = "";promoted_apps_image_url="";
							
							for (int i=0; i< promoted_appsArray.length; i++)							
							{
								
								if(!installed_apps.contains(promoted_appsArray[i])){								
									
									promoted_apps = promoted_apps+"~"+promoted_appsArray[i];
									promoted_apps_name = promoted_apps_name+"~"+promoted_apps_nameArray[i];								
									promoted_apps_text = promoted_apps_text+"~"+promoted_apps_textArray[i];
									promoted_apps_url = promoted_apps_url+"~"+promoted_apps_urlArray[i];
									promoted_apps_image_url = promoted_apps_image_url+"~"+promoted_apps_image_urlArray[i];									
								}
								else if(current_promoted_app.equals(promoted_appsArray[i]))
								{
									current_promoted_app = "";									
									preferences.strictPutString("current_promoted_app", current_promoted_app);
									preferences.strictPutInt("current_display_count", 0);
								}
							}
							// Saved only when non-empty. Unlike the earlier prune, an empty result
							// here leaves the stored strings untouched.
							if (!promoted_apps.equals(""))
							{
								preferences.strictPutString("promoted_apps", promoted_apps);
								preferences.strictPutString("promoted_apps_name", promoted_apps_name);
								preferences.strictPutString("promoted_apps_text", promoted_apps_text);
								preferences.strictPutString("promoted_apps_url", promoted_apps_url);
								preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
							}
							
							//set the 1st not completed app as current one
							str_promoted_apps = removeTilde(promoted_apps);
					        // Splits the just-built local strings rather than the preferences, so
					        // selection sees the pruned lists even when they were not saved.
					        promoted_appsArray = str_promoted_apps.split("~");
					        promoted_appsList = new ArrayList<String>();
							for (int i=0; i< promoted_appsArray.length; i++)
							{
								promoted_appsList.add(promoted_appsArray[i]);
							}
							
							str_promoted_apps_name = removeTilde(promoted_apps_name);
					        promoted_apps_nameArray = str_promoted_apps_name.split("~");
					        promoted_apps_nameList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_nameArray.length; i++)
							{
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							
							str_promoted_apps_text = removeTilde(promoted_apps_text);
					        promoted_apps_textArray = str_promoted_apps_text.split("~");
					        promoted_apps_textList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_textArray.length; i++)
							{
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}						
							
							str_promoted_apps_url = removeTilde(promoted_apps_url);
					        promoted_apps_urlArray = str_promoted_apps_url.split("~");
					        promoted_apps_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_urlArray.length; i++)
							{
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							
							str_promoted_apps_image_url = removeTilde(promoted_apps_image_url);
					        promoted_apps_image_urlArray = str_promoted_apps_image_url.split("~");
					        promoted_apps_image_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_image_urlArray.length; i++)
							{
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}
											
							promoted_apps="";promoted_apps_name="";promoted_apps_text="";
							promoted_apps_url = "";promoted_apps_image_url = "";
							
							// Picks the current app and drops completed ones from the queue.
							for (int i=0; i< promoted_appsArray.length; i++)							
							{
								
								// The first entry not in completed_apps becomes current: its five
								// fields are copied to the current_promoted_app_* keys and
								// current_display_count goes to 0. An empty promoted_apps
								// accumulator marks that first hit. Example: queue a~b~c with
								// completed_apps "~a" gives current b and a stored queue of
								// "~b~c".
								if(!completed_apps.contains(promoted_appsArray[i])){								
									if (promoted_apps.equals("")) {//only 1st from to be promoted app
										preferences.strictPutString("current_promoted_app", promoted_appsArray[i]);
										preferences.strictPutString("current_promoted_app_name", promoted_apps_nameArray[i]);
										preferences.strictPutString("current_promoted_app_text", promoted_apps_textArray[i]);
										preferences.strictPutString("current_promoted_app_url", promoted_apps_urlArray[i]);
										preferences.strictPutString("current_promoted_app_image_url", promoted_apps_image_urlArray[i]);
										preferences.strictPutInt("current_display_count", 0);
									}									
									
									promoted_apps = promoted_apps+"~"+promoted_appsArray[i];
									promoted_apps_name = promoted_apps_name+"~"+promoted_apps_nameArray[i];
									promoted_apps_text = promoted_apps_text+"~"+promoted_apps_textArray[i];
									promoted_apps_url = promoted_apps_url+"~"+promoted_apps_urlArray[i];
									promoted_apps_image_url = promoted_apps_image_url+"~"+promoted_apps_image_urlArray[i];									
								}
								else if(current_promoted_app.equals(promoted_appsArray[i]))
								{
									current_promoted_app = "";									
									preferences.strictPutString("current_promoted_app", current_promoted_app);
									preferences.strictPutInt("current_display_count", 0);
								}
							}
							// An empty result means every remaining app is completed, so promotion
							// is marked not ready. Any current_promoted_app_* values written
							// earlier stay stored.
							if (!promoted_apps.equals(""))
							{								
								preferences.strictPutString("promoted_apps", promoted_apps);
								preferences.strictPutString("promoted_apps_name", promoted_apps_name);
								preferences.strictPutString("promoted_apps_text", promoted_apps_text);
								preferences.strictPutString("promoted_apps_url", promoted_apps_url);
								preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
							}
							else {	 //all apps got installed. there is no promoted app left.
								preferences.strictPutString("app_promotion_ready", "no");
							}
						}
						// Logs the queue, installed and completed lists after this path, whether
						// or not anything changed.
						easyTracker.send("app_promotion", "Cleaned promoted_apps",
								"promoted_apps=" + promoted_apps+"|installed_apps="+installed_apps+"|"+"completed_apps="+completed_apps, null);


					}					
				}						
		
				else { 
					// Rebuild branch. It collects this app's name, installed_apps and version name
					// as &key=value pairs, with each value URL-encoded as UTF-8 so separators and
					// spaces survive as query values.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);					
					String l_version = pInfo.versionName;
					String s =  "&app_name="+URLEncoder.encode(getResources().getString(R.string.app_name), "UTF-8");
					s+= "&installed_apps="+URLEncoder.encode(installed_apps, "UTF-8");
					s+= "&version_name="+URLEncoder.encode(l_version, "UTF-8");
					
					String l_out="'status_code':'1'";
					
					// The reply is treated as usable only if it contains the literal status pair
					// '1'. Any other reply marks promotion not ready.
					if (l_out!=null && l_out.contains("'status_code':'1'"))
					{
						// Starts as "yes" and flips to "no" at the first missing field. No later
						// step sets it back, so any one missing field blocks the whole rebuild.
						String data_received = "yes";
						
						our_apps = "";
						// A non-empty our_apps is saved, and the installed scan is redone against
						// it. This recomputes max_display_count and adds any newly found listed
						// apps to installed_apps.
						if(our_apps != null && !our_apps.equals(""))
						{								
							if (!our_apps.equals(""))
							{
								preferences.strictPutString("our_apps", our_apps);
							}
							
							PackageManager pm1 = getPackageManager();
							List<ApplicationInfo> packages1 = pm1.getInstalledApplications(PackageManager.GET_META_DATA);
							int no_of_apps1=0;
							preferences.strictPutInt("max_display_count", 3);
							installed_apps = preferences.getString("installed_apps","");
							for (ApplicationInfo packageInfo : packages1)	{
								if(our_apps.contains(packageInfo.packageName)){							
									no_of_apps1++;
									if(no_of_apps1>1) {
										preferences.strictPutInt("max_display_count", 1);
									}
									if(!installed_apps.contains(packageInfo.packageName))
									{
										 installed_apps = installed_apps+"~"+packageInfo.packageName;
									}
								}
							}
							if (!installed_apps.equals(""))
							{
								preferences.strictPutString("installed_apps", installed_apps);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}
						
						promoted_apps = "";
						// The package list and name list are stored only when non-empty and no
						// earlier field was missing.
						if(promoted_apps != null && !promoted_apps.equals(""))
						{								
							if (!data_received.equals("no") && !promoted_apps.equals(""))
							{
								preferences.strictPutString("promoted_apps", promoted_apps);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}										
						
						promoted_apps_name = "";
						if(promoted_apps_name != null && !promoted_apps_name.equals(""))
						{								
							if (!data_received.equals("no") && !promoted_apps_name.equals(""))
							{
								preferences.strictPutString("promoted_apps_name", promoted_apps_name);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}
						
						promoted_apps_text = "";
						// From here on each condition also requires data_received. The first empty
						// field sends every later field to its else branch, so none of them is
						// stored.
						if(promoted_apps_text != null && !promoted_apps_text.equals("") && !data_received.equals("no"))
						{								
							if (!data_received.equals("no") && !promoted_apps_text.equals(""))
							{
								preferences.strictPutString("promoted_apps_text", promoted_apps_text);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}		
						
						promoted_apps_url = "";
						if(promoted_apps_url != null && !promoted_apps_url.equals("") && !data_received.equals("no"))
						{								
							if (!data_received.equals("no") && !promoted_apps_url.equals(""))
							{
								preferences.strictPutString("promoted_apps_url", promoted_apps_url);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}
						
						promoted_apps_image_url = "";
						if(promoted_apps_image_url != null && !promoted_apps_image_url.equals("") && !data_received.equals("no"))
						{								
							if (!data_received.equals("no") && !promoted_apps_image_url.equals(""))
							{
								preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
							}
						}
						else
						{
							data_received = "no"; //no usefull data or old one received
						}
						// Kept in its own try so that a failure while storing quote_app does not
						// abort the rebuild below.
						try {
							quote_app = "";
							if(quote_app != null && !quote_app.equals("") && !data_received.equals("no"))
							{								
								if (!data_received.equals("no") && !quote_app.equals(""))
								{
									preferences.strictPutString("quote_app", quote_app);
								}
							}
						}catch (Exception e) {}
						// Full rebuild: filter the received lists against installed_apps, save
						// them, then choose the current app exactly as in the prune path.
						if(!data_received.equals("no"))//data_received
						{
							String completed_apps = preferences.getString("completed_apps","");						
							String str_promoted_apps = removeTilde(promoted_apps);
					        promoted_appsArray = str_promoted_apps.split("~");
					        List<String> promoted_appsList = new ArrayList<String>();
							for (int i=0; i< promoted_appsArray.length; i++)
							{
								promoted_appsList.add(promoted_appsArray[i]);
							}
							
							String str_promoted_apps_name = removeTilde(promoted_apps_name);
					        promoted_apps_nameArray = str_promoted_apps_name.split("~");
					        List<String> promoted_apps_nameList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_nameArray.length; i++)
							{
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}					
							
							String str_promoted_apps_text = removeTilde(promoted_apps_text);
					        promoted_apps_textArray = str_promoted_apps_text.split("~");
					        List<String> promoted_apps_textList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_textArray.length; i++)
							{
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}					
							
							String str_promoted_apps_url = removeTilde(promoted_apps_url);
					        promoted_apps_urlArray = str_promoted_apps_url.split("~");
					        List<String> promoted_apps_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_urlArray.length; i++)
							{
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							
							String str_promoted_apps_image_url = removeTilde(promoted_apps_image_url);
					        promoted_apps_image_urlArray = str_promoted_apps_image_url.split("~");
					        List<String> promoted_apps_image_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_image_urlArray.length; i++)
							{
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}							
							
							promoted_apps="";promoted_apps_name="";promoted_apps_text="";
							promoted_apps_url = "";promoted_apps_image_url="";
							
							for (int i=0; i< promoted_appsArray.length; i++)							
							{
								
								if(!installed_apps.contains(promoted_appsArray[i])){		
									promoted_apps = promoted_apps+"~"+promoted_appsArray[i];
									promoted_apps_name = promoted_apps_name+"~"+promoted_apps_nameArray[i];								
									promoted_apps_text = promoted_apps_text+"~"+promoted_apps_textArray[i];
									promoted_apps_url = promoted_apps_url+"~"+promoted_apps_urlArray[i];
									promoted_apps_image_url = promoted_apps_image_url+"~"+promoted_apps_image_urlArray[i];									
								}
							}
							// Saved unconditionally, so an all-installed result overwrites the
							// stored strings with empty ones. The prune path keeps the old strings
							// in that case.
							preferences.strictPutString("promoted_apps", promoted_apps);
							preferences.strictPutString("promoted_apps_name", promoted_apps_name);
							preferences.strictPutString("promoted_apps_text", promoted_apps_text);
							preferences.strictPutString("promoted_apps_url", promoted_apps_url);
							preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
							
							//set the 1st not completed app as current one							
							str_promoted_apps = removeTilde(promoted_apps);
					        promoted_appsArray = str_promoted_apps.split("~");
					        promoted_appsList = new ArrayList<String>();
							for (int i=0; i< promoted_appsArray.length; i++)
							{
								promoted_appsList.add(promoted_appsArray[i]);
							}
							
							str_promoted_apps_name = removeTilde(promoted_apps_name);
					        promoted_apps_nameArray = str_promoted_apps_name.split("~");
					        promoted_apps_nameList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_nameArray.length; i++)
							{
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							
							str_promoted_apps_text = removeTilde(promoted_apps_text);
					        promoted_apps_textArray = str_promoted_apps_text.split("~");
					        promoted_apps_textList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_textArray.length; i++)
							{
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}						
							
							str_promoted_apps_url = removeTilde(promoted_apps_url);
					        promoted_apps_urlArray = str_promoted_apps_url.split("~");
					        promoted_apps_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_urlArray.length; i++)
							{
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							
							str_promoted_apps_image_url = removeTilde(promoted_apps_image_url);
					        promoted_apps_image_urlArray = str_promoted_apps_image_url.split("~");
					        promoted_apps_image_urlList = new ArrayList<String>();
							for (int i=0; i< promoted_apps_image_urlArray.length; i++)
							{
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}
																	
							promoted_apps="";promoted_apps_name="";promoted_apps_text="";
							promoted_apps_url = "";promoted_apps_image_url = "";
							
							for (int i=0; i< promoted_appsArray.length; i++)							
							{								
								// Same first-not-completed selection as above. The first hit fills
								// every current_promoted_app_* key and resets the display count to
								// 0.
								if(!completed_apps.contains(promoted_appsArray[i])){								
									if (promoted_apps.equals("")) {//only 1st from to be promoted app
										preferences.strictPutString("current_promoted_app", promoted_appsArray[i]);
										preferences.strictPutString("current_promoted_app_name", promoted_apps_nameArray[i]);
										preferences.strictPutString("current_promoted_app_text", promoted_apps_textArray[i]);
										preferences.strictPutString("current_promoted_app_url", promoted_apps_urlArray[i]);
										preferences.strictPutString("current_promoted_app_image_url", promoted_apps_image_urlArray[i]);
										preferences.strictPutInt("current_display_count", 0);
									}
									promoted_apps = promoted_apps+"~"+promoted_appsArray[i];
									promoted_apps_name = promoted_apps_name+"~"+promoted_apps_nameArray[i];
									promoted_apps_text = promoted_apps_text+"~"+promoted_apps_textArray[i];
									promoted_apps_url = promoted_apps_url+"~"+promoted_apps_urlArray[i];
									promoted_apps_image_url = promoted_apps_image_url+"~"+promoted_apps_image_urlArray[i];	
								}
							}
							if (!promoted_apps.equals(""))
							{
								preferences.strictPutString("promoted_apps", promoted_apps);
								preferences.strictPutString("promoted_apps_name", promoted_apps_name);
								preferences.strictPutString("promoted_apps_text", promoted_apps_text);
								preferences.strictPutString("promoted_apps_url", promoted_apps_url);
								preferences.strictPutString("promoted_apps_image_url", promoted_apps_image_url);
							}
							// The ready flag follows whether any uncompleted app remains, and the
							// matching tracking event records the lists.
							if(promoted_apps.equals(""))
							{						
								preferences.strictPutString("app_promotion_ready", "no");
								easyTracker.send("app_promotion", "No new promoted_apps",
										"installed_apps=" + installed_apps+"|completed_apps="+completed_apps, null);
							}
							else
							{
								preferences.strictPutString("app_promotion_ready", "yes");
								easyTracker.send("app_promotion", "New promoted_apps",
										"promoted_apps=" + promoted_apps+"|installed_apps="+installed_apps+"|"+"completed_apps="+completed_apps, null);
							}
						}
						else
						{
							//Old promotion data received, No newer data available
							preferences.strictPutString("app_promotion_ready", "no");
						}								
					}
					else
					{
						//No good response
						preferences.strictPutString("app_promotion_ready", "no");
					}
				}
			} catch (Throwable e) {
				// Any error or Throwable in the promotion work, such as misaligned arrays or an
				// encoding failure, lands here. Marking not ready makes the next run take the
				// rebuild branch instead of pruning.
				preferences.strictPutString("app_promotion_ready", "no");
			}
		}
		// Payment check runs whether or not a network was found, and only while the in-memory
		// status is 0. Every exception in this block is swallowed, which leaves the status as it
		// was.
		try { 
            	//Check payment status
				if(MyApplication.USER_PAYMENT_STATUS == 0) {  
					
					// Request values are the user email, this app's name and a fixed subscription
					// id, each URL-encoded.
					String s =  "&user_email="+URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8");
					s+= "&app_name="+URLEncoder.encode(MyApplication.getMyContext().getResources().getString(R.string.app_name), "UTF-8");
					s+= "&subscription_id="+URLEncoder.encode("premium_polite_annual_199", "UTF-8");
					String l_out="'status_code':'1'";	
					int i_payment_status=1;
					String payment_status="";
					String expiry_date = "";
					String user_name = "";
					// Only a reply carrying the '0' status pair is parsed for details. Any other
					// reply sets the status to 1 in memory and in preferences. org.json accepts
					// the single-quoted form used here.
					if (l_out!=null && l_out.contains("'status_code':'0'"))
					{												
						JSONObject json_Obj = new JSONObject(l_out);
						user_name = json_Obj.getString("user_name");
						expiry_date = json_Obj.getString("expiry_date");
						payment_status = json_Obj.getString("payment_status");
						// A non-numeric payment_status throws NumberFormatException, caught below,
						// so nothing is stored. A number other than -1, 1 or 2 matches no case and
						// changes nothing.
						i_payment_status  = Integer.parseInt(payment_status);
						switch(i_payment_status) {
						case -1: //payment failed
							MyApplication.USER_PAYMENT_STATUS = -1;
							preferences.strictPutInt("USER_PAYMENT_STATUS", -1);
							break;
						case 1: //payment not done yet
							MyApplication.USER_PAYMENT_STATUS = 1;
							preferences.strictPutInt("USER_PAYMENT_STATUS", 1);
							break;
						case 2: //user has paid
							// An empty or non-numeric expiry_date leaves tempDate at 0, which only
							// sends a tracking event. Only a positive value is stored, yet the
							// user is still marked paid.
							long tempDate = 0; 
							try{
								tempDate = Long.parseLong(expiry_date);
							} catch(Exception e) {
							}
							
							if(tempDate == 0) {
								easyTracker.send("app_promotion", "ServerUpdateService_service",
										"USER_PAID_But_No_expiry_date", null);
							}
							if(tempDate>0) {
								MyApplication.PAYMENT_EXPIRY_TIME = tempDate;
								preferences.strictPutLong("PAYMENT_EXPIRY_TIME", tempDate);								
							}
							
							// The static field and the stored preference are both updated so they
							// agree.
							MyApplication.USER_PAYMENT_STATUS = 2;
							preferences.strictPutInt("USER_PAYMENT_STATUS", 2);
							MyApplication.PAID_USER_NAME = user_name;
							preferences.strictPutString("PAID_USER_NAME", user_name);
							break;
						}
					}
					else {
						MyApplication.USER_PAYMENT_STATUS = 1;
						preferences.strictPutInt("USER_PAYMENT_STATUS", 1);
					}
				}
            } catch(Exception e) {
            } 
		
		try
		{
			// Reminder upload happens inside fetchPendingReminders on an opened adapter. Failures
			// are swallowed.
			if (preferences.getBoolean("rem_sync_pending")) {   //if some reminders data is to be uploaded.
				DatabaseAdapter mDBHelper = new DatabaseAdapter(appContext);
				mDBHelper.open();
				mDBHelper.fetchPendingReminders();
				mDBHelper.close();
			}
		}
		catch (Exception e)
		{
			
		}
		
		try {				
				// When a deletion is pending, the stored id (empty string if missing) is handed to
				// UserDataMngr, which is created whether or not the flag is set.
				boolean rem_del_pending_flag = preferences.getBoolean("rem_del_pending_flag",false);				
				UserDataMngr usrmngr_obj = new UserDataMngr(appContext);
				if(rem_del_pending_flag)
				{				
						String rem_del_pending_id = preferences.getString("rem_del_pending_id", "");	
						usrmngr_obj.removePendingReminders(rem_del_pending_id);
				}
		} catch (Exception e)
		{
			e.printStackTrace();
		}										
		
				
			// Runs only until quote_app_checked is "yes", which is written at the end of this
			// block.
			String quote_app_checked = preferences.getString("quote_app_checked","");
			if(!quote_app_checked.equalsIgnoreCase("yes")){
				if(quote_app.equals("")) {
					// Fallback list used when the server branch left quote_app empty.
					quote_app = "akmin.appforever~com.doithoney~com.sleepinpeace~com.meditateinpeace~com.veldadex";				
				}
				PackageManager pm = getPackageManager();				
				 boolean b_quote_app_installed=false;
				 List<ApplicationInfo> packages1 = pm.getInstalledApplications(PackageManager.GET_META_DATA);					
					
				 for (ApplicationInfo packageInfo : packages1)	{
					// A package counts if its name appears as a substring of the list. Any name
					// containing this app's own package name is excluded, so this app does not
					// disable its own quotes.
					if(quote_app.contains(packageInfo.packageName) && !packageInfo.packageName.contains(appContext.getPackageName())){							
						b_quote_app_installed=true;
						break;
					}
				 }
				 // When another quote app is present, this app's quote switches are turned off.
				 // The "Quotes" timer is then cancelled in TimerManager and its row is deleted
				 // from the database, so no quote alerts remain scheduled.
				 if(b_quote_app_installed)
				 {					
					 preferences.strictPutString("quote_app_installed", "yes");
					 preferences.putBoolean("R.id.switch_layer_quote", false);
					 preferences.putBoolean("default_layer_quotealert", false);
					 TimerManager tm = new TimerManager(appContext);
					 tm.setActivity("Quotes");				 
					 tm.removeTimer("Quotes");
					 DatabaseAdapter db = new DatabaseAdapter(appContext);
					 db.open();					 		
					 db.deleteTimer(1, "Quotes");
					 db.close();
				 }
				 else
				 {
					 // With no other quote app, both quote switches are turned on.
					 preferences.putBoolean("R.id.switch_layer_quote", true);
					 preferences.putBoolean("default_layer_quotealert", true);
					 preferences.strictPutString("quote_app_installed", "no");
				 }
				 // Local broadcast reaches only receivers in this app's process, letting them
				 // react to the new quote_app_installed value.
				 Intent localIntent =new Intent("QUOTE_APP_INSTALLED_BROADCAST_ACTION");					
				 LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);										
				// Written last. An exception above (this block has no try) ends the call before
				// the flag is set, so the check runs again on the next intent.
				preferences.strictPutString("quote_app_checked", "yes");
			 }			
			
			// Clears the pending-payment flag.
			if (preferences.getBoolean("payment_update_pending")) {
				preferences.putBoolean("payment_update_pending", false);			
			}
				
	}
	
	
	/**
	 * Strips at most one leading and one trailing "~" so split does not produce an empty first or
	 * last entry. Example: "~a~b~" becomes "a~b". A null argument throws NullPointerException.
	 */
	public String removeTilde(String str) {
		 // indexOf returns 0 only for a leading separator and -1 when none exists, so only a
		 // leading "~" is removed.
		 int firstIndex = str.indexOf('~');
		 if (firstIndex ==0)
		 {
		 	str = str.substring(1);
		 }
		 // The length check protects charAt when the string is already empty, for example "~",
		 // which is "" after the first strip. Note that "".split("~") still yields one empty
		 // entry.
		 if (str.length()>0 && str.charAt(str.length()-1)=='~')
		 {
		 	str = str.substring(0,str.length()-1);
		 }		 
		 return str;
	}
}
