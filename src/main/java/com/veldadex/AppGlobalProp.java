/*
 * Process-wide constants and holders: each field is implicitly public static final, so the lists
 * and the daemon timer are single shared instances whose contents change.
 */
package com.veldadex;

import android.os.Environment;

import com.veldadex.utility.IncomingCallerItem;
import com.veldadex.utility.UrgentCallerItem;

import java.util.ArrayList;
import java.util.Timer;

public interface AppGlobalProp {
	
	/**
	 * Evaluated on first use of the interface, which needs MyApplication.onCreate to have stored
	 * the context already.
	 */
	String App_Id= MyApplication.getMyContext().getString(R.string.app_id);
	
	ArrayList<String> contactNames = new ArrayList<String>();
	ArrayList<UrgentCallerItem> urgentContactNumbers = new ArrayList<UrgentCallerItem>();
	ArrayList<IncomingCallerItem> incomingContactNumbers = new ArrayList<IncomingCallerItem>(); 
	String BACK_RESTORE_FILE_NAME = Environment.getExternalStorageDirectory()+"/contacts.vcf";
	String SMS_FILE_NAME = Environment.getExternalStorageDirectory()+"/SMS.txt";
	String AZAN_PATH = Environment.getExternalStorageDirectory()+"/azan.mp3";
	String BIBLE_PATH = Environment.getExternalStorageDirectory()+"/biblequotes.txt";
	Timer holyTimer = new Timer(true);
	String[] ARR_LANG = { "hi_IN", "en_IN" };

}
