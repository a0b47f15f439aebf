/*
 * Wraps the shared EasyTracker for a given context; setPageName only records the screen name in a
 * field.
 */
package com.veldadex.anal;

import android.content.Context;

public class AnalyticTracker { 
	private EasyTracker easyTracker = null;
	Context context;
	String f_str_screen_name = "";
	public AnalyticTracker(Context con){ 
		this.context  = con ;
		easyTracker = EasyTracker.getInstance(con);		
	} 
	public void setPageName(String screen_name){
		f_str_screen_name = screen_name;
	}
	
	
}
