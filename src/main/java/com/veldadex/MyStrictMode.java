/*
 * Helpers that relax the current thread's StrictMode policy and keep a comma-terminated log of
 * visited page names in the "MyPref" preferences, written on short-lived background threads.
 */
package com.veldadex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

public class MyStrictMode {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void permitStrictMode() {
		// permitAll lifts every thread-policy check, e.g. disk or network access on the calling
		// thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void enableStrictMode() {
	}
	
	public void trackVisitedPages(final String l_page){
		new Thread(
				new Runnable() {
					public void run() {
						SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
						SharedPreferences.Editor l_editor = l_pref.edit();
						
						// The class lock keeps the read-append-commit sequence atomic across
						// concurrent calls, e.g. "home" then "menu" yields "home,menu,".
						synchronized (MyStrictMode.class) {
							String l_vpages = l_pref.getString("visited_pages", "");
							l_vpages += l_page + ",";
						
							l_editor.putString("visited_pages", l_vpages);
							l_editor.commit();
						}
					}
				}
			).start();
	}
	
	public void clearVisitedPages(){
		new Thread(
				new Runnable() {
					public void run() {
						SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
						SharedPreferences.Editor l_editor = l_pref.edit();
						
						l_editor.putString("visited_pages", "");
						l_editor.commit();
					}
				}
			).start();
	}
	
	public String getAllVisitedPages(){
		// Reads on the calling thread, so appends still running on their own threads may not be
		// included yet.
		SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		String l_vpages = l_pref.getString("visited_pages", "");
		
		return l_vpages;
	}
}
