/*
 * Runs a dialog-style popup for creating, editing or deleting an SMS reminder: the user picks
 * recipients (just me, others or both), types up to 600 characters, chooses a repeat type with
 * weekdays or a date, and sets a time. onCreate wires the widgets, resolves a row id from saved
 * state or the launch intent, and calls populateFields, which loads that row or picks a default
 * time; onResume then restores the recipient tab and the date and time labels. createThisRecord
 * validates the input, works out the next weekly or daily trigger and calls saveState. saveState's
 * background thread writes the database, broadcasts the change, schedules the alarm through
 * ReminderManager and posts to the server. Shared preferences carry state between these steps,
 * notably alarmimage, str_selected_tab and favorite_to_list.
 */
package com.veldadex.helper.smsreminder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.veldadex.CustomButton;
import com.veldadex.CustomTextView;
import com.veldadex.MyApplication;
import com.veldadex.MyStrictMode;
import com.veldadex.R;
import com.veldadex.UserDataMngr;
import com.veldadex.anal.AnalyticsExceptionParser;
import com.veldadex.anal.EasyTracker;
import com.veldadex.database.DatabaseAdapter;
import com.veldadex.utility.AppSharedPreference;
import com.veldadex.utility.Constants;
import com.veldadex.utility.MobilePhoneAdapter;

import de.ub0r.android.lib.apis.ContactsWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class ReminderSetActivity extends Activity {
	/**
	 * Analytics tracker set in onCreate and used by the send calls in createThisRecord,
	 * deleteThisRecord, cancelThisRecord and onStart; if getInstance throws there it stays null.
	 */
	private EasyTracker easyTracker = null;
	private DatePicker datePicker;
	private Calendar mCalendar = null;
	private TimePicker timePicker;
	/**
	 * Row id of the reminder being edited. Null or 0 means a new reminder: populateFields,
	 * createThisRecord, deleteThisRecord and saveState all branch on that, and saveState sets it
	 * to the inserted id after a create.
	 */
	private Long mRowId;
	/**
	 * Recipient box holding a comma-separated list of numbers or "Name <number>" entries;
	 * setToListValue sets the same view up as an autocomplete field.
	 */
	private TextView phoneNoList = null;
	AppSharedPreference preference;
	private EditText edDesc = null;
	UserDataMngr usrmngr_obj;
	private TextView dateText,timeText;
	/**
	 * Picker hour and minute read in createThisRecord; setTimeTextValue declares locals with the
	 * same names, so it leaves these fields untouched.
	 */
	private Integer hourp,minutesp;
	private String out_string = "";
	/**
	 * Recipient list loaded from the database in populateFields and formatted by setToListValue;
	 * it is null for a new reminder.
	 */
	private String to;
	String body;
	/**
	 * Recipient list handed to saveState. It starts as the favorite_to_list preference and is
	 * replaced by the cleaned entry in createThisRecord.
	 */
	private String f_multi_phone_no = "";
	/**
	 * Raw noalarm intent extra. The onCreate thread sets alarmimage false only for the text
	 * "false", while saveState turns sound off for any non-empty value.
	 */
	String noalarm;

	/**
	 * Repeat type index: 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly, matching the chk_repeat_
	 * boxes 1 to 5 and the type strings read in populateFields and written in saveState.
	 */
	private int remTypePosition = 0;
	private TextView txtLimit;

	/**
	 * Line count last applied to edDesc; setLines is only called again when the count changes.
	 */
	private int txtLen = 0;
	FrameLayout repeat_layer;
	/**
	 * Selected weekdays as Calendar.DAY_OF_WEEK digits wrapped in underscores, such as "_2_4_6_"
	 * for Monday, Wednesday and Friday. Weekly rows store it in the title column, and the parsing
	 * in createThisRecord relies on each day being a single digit.
	 */
	private String weeklyDays = "";
	/**
	 * Becomes true once a repeat box is chosen or a saved row is loaded; createThisRecord refuses
	 * to save until then.
	 */
	private boolean enableRepeatOption = false;
	/**
	 * Sent to the server as "add" or "edit"; saveState sets it from whether mRowId is set.
	 */
	private String update_mode = "add";
	/**
	 * Sound flag sent to the server; saveState sets it to "false" when noalarm is non-empty.
	 */
	private String sms_sound = "true";
	/**
	 * Recipient tab: "0" just me, "1" others, "2" both. onResume overwrites it from preferences
	 * and populateFields from the row, and createThisRecord saves it back.
	 */
	private String str_selected_tab = "1";
 Constants constants;
 private CustomTextView  txt_justme;
 private  View justme_line,others_line,both_line;
 private CustomButton btn_justme,btn_other,btn_both;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void enableStrictDefaults() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    	}
    }

    /**
     * Builds the popup. The message counter and tab buttons are wired first; then the reminder id
     * is resolved and populateFields fills the widgets. Every step runs inside one try block, so
     * any failure is reported to analytics and the rest of the setup is skipped.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	try {
		
		// Strict mode is on while the layout inflates; permitStrictMode further down relaxes it,
		// but only on GINGERBREAD_MR1 and later.
		MyStrictMode l_strict = new MyStrictMode();
		l_strict.enableStrictMode();		
		enableStrictDefaults();

		
		super.onCreate(savedInstanceState);
		EasyTracker.getInstance(this);
		// When the default uncaught handler is the analytics ExceptionReporter, it gets the app's
		// own parser for crash descriptions; any other handler is left alone.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	    if (uncaughtExceptionHandler instanceof ExceptionReporter) {
	        ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
	        exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
	    }
	    
	    //Force the dialog to the top.
	    getWindow().getAttributes().gravity=Gravity.TOP;
	    
	    //Set the activity content.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Touches outside the dialog-styled window do not close it; the popup only closes through
	    // the cancel, save or delete paths, which call finish.
	    setFinishOnTouchOutside(false);
	    // The no-title request above has to come before setContentView, because requesting a
	    // window feature after content is set throws.
	    setContentView(R.layout.polite_popup_remindsetactivity);
		try {
			easyTracker = EasyTracker.getInstance(this);
		} catch (Exception ex) {
		}

		preference = new AppSharedPreference(this);
		usrmngr_obj =new UserDataMngr(this);
		constants = new Constants(this);

		body     = getIntent().getStringExtra("reminderbody"); 
		 noalarm  = getIntent().getStringExtra("noalarm");
		
		phoneNoList = (TextView)findViewById(R.id.phone_no_list);
		txtLimit = (TextView) findViewById(R.id.txt_limit);
		// The counter starts at 160, the room left in a single SMS.
		txtLimit.setText("160");
		edDesc = (EditText) findViewById(R.id.txt_remind_me);

		repeat_layer = (FrameLayout) findViewById(R.id.repeat_layer);
		
        // The reminderbody extra is set before the watcher is attached, so it does not count as
        // the first edit that reveals the repeat row.
        edDesc.setText(body);
		
        edDesc.addTextChangedListener(new TextWatcher() {

            // Runs after every change, including the setText calls made inside it. The message is
            // counted in up to four parts, with running totals of 160, 305, 457 and 600
            // characters, and the label shows what is left in the current part plus the part
            // number. For example, 200 characters gives 305-200, shown as "105/2", and 500 gives
            // 600-500, shown as "100/4".
            @Override
            public void afterTextChanged(Editable s) {
                int l_sms2 = 0, l_sms3 = 0, l_sms4 = 0;
                int l_count = 0;
                String strRemindMeTo = edDesc.getText().toString();
                // flag starts true, so the first edit reveals the repeat row.
                if(flag){
                	repeat_layer.setVisibility(View.VISIBLE);
                    flag=false;
                }
                // The box grows to the current wrapped line count; setLines and setMaxLines
                // together fix its height at that count.
                int l_txtlen =  edDesc.getLineCount();
                if(txtLen != l_txtlen){
                 txtLen = l_txtlen; 
                 
                 edDesc.setLines(txtLen);
                 edDesc.setMaxLines(txtLen);
                }
		        // Text past 600 characters is cut. The setText here re-enters this watcher with
		        // exactly 600 characters, which shows "0/4", and setSelection puts the cursor back
		        // at the end.
		        if(strRemindMeTo.length()>600){
                    strRemindMeTo = strRemindMeTo.substring(0,600);
                    edDesc.setText(strRemindMeTo);
                    edDesc.setSelection(600);
		        	
                    
                }
                l_count = (160 - strRemindMeTo.length());
                if (l_count < 0) {
                    l_sms2 = (305 - strRemindMeTo.length());
                    if (l_sms2 < 0) {
                        l_sms3 = (457 - strRemindMeTo.length());
                        if (l_sms3 < 0) {
                            l_sms4 = (600 - strRemindMeTo.length());
                            if(l_sms4 >= 0){
                            	 txtLimit.setText(l_sms4 + "/4");
                            }
                           
                        } else {
                            txtLimit.setText(l_sms3 + "/3");
                        }

                    } else {
                        txtLimit.setText(l_sms2 + "/2");
                    }
                } else {
                    txtLimit.setText("" + l_count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        
        // A new reminder starts as weekly; checkThisRepeat or populateFields replace this value.
        remTypePosition = 2;

		//Relax the strict mode policy again once the layout is set up.
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {	
	            l_strict.permitStrictMode();
	        }
        }catch(Throwable t){}
		
		// Stores in alarmimage whether this launch should schedule an alarm: false only when
		// noalarm is "false" in any case, true otherwise. It runs on its own thread and nothing
		// waits for it; createThisRecord and saveState read the value later.
		new Thread(new Runnable() {
			public void run() {
						if(noalarm != null && noalarm.equalsIgnoreCase("false")){
							preference.putBoolean("alarmimage",false);	
							noalarm="false";
						}else{
							preference.putBoolean("alarmimage",true);
						}
			}
		}).start();
		
		
	    // mCalendar starts at the current moment; populateFields either replaces it with the saved
	    // time or moves it to a default hour.
	    mCalendar = new GregorianCalendar();
        datePicker = (DatePicker) findViewById(R.id.date_picker);        
        timePicker = (TimePicker)findViewById(R.id.time_picker);
        dateText = (TextView)findViewById(R.id.datetext);
        timeText = (TextView)findViewById(R.id.timetext);
        btn_justme = (CustomButton)findViewById(R.id.btn_justme);
        btn_other = (CustomButton)findViewById(R.id.btn_others);
        btn_both = (CustomButton)findViewById(R.id.btn_both);
        
        btn_justme.setOnClickListener(new View.OnClickListener() {
			
			// Just me: hides the recipient box and shows the just-me label. txt_justme and the
			// line views are looked up in onResume, which runs before any click can reach here.
			public void onClick(View arg0) {
				
		   str_selected_tab = "0";	

		  txt_justme.setVisibility(View.VISIBLE);
		  phoneNoList.setVisibility(View.GONE);

	      justme_line.setVisibility(View.VISIBLE);
	      both_line.setVisibility(View.GONE);
	      others_line.setVisibility(View.GONE);
		  
		  if(edDesc.getText().toString().equalsIgnoreCase("")){
			
			 edDesc.setHint(R.string.remind_field);
	        }
	        
			}
		});
        btn_other.setOnClickListener(new View.OnClickListener() {
			
			// Others: a list holding only the "Me" placeholder left by a just-me save is cleared
			// before the box is shown.
			public void onClick(View arg0) {
		   			   			
		   str_selected_tab = "1";	
			   
	      others_line.setVisibility(View.VISIBLE);
	      justme_line.setVisibility(View.GONE);
	      both_line.setVisibility(View.GONE);
	      
	      if(phoneNoList.getText().toString().equalsIgnoreCase("Me")||phoneNoList.getText().toString().equalsIgnoreCase("Me,")){
	    	  phoneNoList.setText("");
	      }
	      
	      if(edDesc.getText().toString().equalsIgnoreCase("")){
				
				 edDesc.setHint(R.string.remind_field1);
		        }
		  txt_justme.setVisibility(View.GONE);
		  phoneNoList.setVisibility(View.VISIBLE);
			}
		});
        btn_both.setOnClickListener(new View.OnClickListener() {
			
			// Both: handled as Others; within this screen it differs only in the underline shown
			// and the tab value saved.
			public void onClick(View arg0) {
				
			    str_selected_tab = "2";
     	      both_line.setVisibility(View.VISIBLE);
		      others_line.setVisibility(View.GONE);
		      justme_line.setVisibility(View.GONE);
				
			      if(phoneNoList.getText().toString().equalsIgnoreCase("Me")||phoneNoList.getText().toString().equalsIgnoreCase("Me,")){
			    	  phoneNoList.setText("");
			      }
				     if(edDesc.getText().toString().equalsIgnoreCase("")){
						
						 edDesc.setHint(R.string.remind_field1);
				        }
				  txt_justme.setVisibility(View.GONE);
				  phoneNoList.setVisibility(View.VISIBLE);
				
			}
		});
        
        // Both pickers start hidden; tapping the date or time label opens one through
        // clickOnDateText or clickOnTimeText.
        datePicker.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);
		
        dateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickOnDateText();
			}
		});

        timeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickOnTimeText();
			}
		});

        // A restored instance takes its id from the bundle (getLong gives 0 if the key is absent);
        // on a fresh launch setRowIdFromIdent reads it from the intent instead.
        if (savedInstanceState != null) {
            mRowId = savedInstanceState.getLong("_id");
        } else {
        	mRowId = null;
        }

            updateDateText();
            updateTimeText();
			
			// At this point to is still null, so this only sets up the autocomplete adapter,
			// tokenizer and font; populateFields calls it again with the saved list.
			setToListValue();

			try {
			// The id must be known before populateFields chooses between loading a row and a
			// default time. The favorite list is shown in between, so for an edit the row's own
			// recipients replace it, since the same view is set from to.
			setRowIdFromIdent();
			
            f_multi_phone_no = preference.getString("favorite_to_list");
            
            // A saved favorite list gets a trailing comma, so the comma tokenizer treats the next
            // typed text as a new entry.
            if(f_multi_phone_no != null && !f_multi_phone_no.equals("") && !f_multi_phone_no.equalsIgnoreCase("null")){
                String l_pno = f_multi_phone_no;
               if(!l_pno.endsWith(",")){ l_pno = l_pno + ",";}
			   phoneNoList.setText(l_pno);
            }

            populateFields();
            
			  
			}catch(Throwable t){}
			
			// The weekday of mCalendar (today for a new reminder) is checked by default;
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching chk_day_1 to
			// chk_day_7.
			int l_wday = mCalendar.get(Calendar.DAY_OF_WEEK);
            CheckBox l_chkbox  = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+l_wday,"id",getPackageName()));
        
		    l_chkbox.setChecked(true);
			
			// For a saved reminder with stored days, every box is reset to match weeklyDays; for
			// example "_2_6_" leaves only chk_day_2 and chk_day_6 checked.
			if(mRowId!=null && mRowId != 0 && weeklyDays != null && !weeklyDays.equals("")){
			  for(int i=1;i<=7;i++){
			    l_chkbox  = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+(i),"id",getPackageName()));
				int l_indexof = weeklyDays.indexOf("_"+i+"_");
				if(l_indexof >= 0){
				  l_chkbox.setChecked(true);
				  
				}else{ l_chkbox.setChecked(false); }
			  }
			}

			
			// Touching either picker hides the keyboard; returning false lets the picker still
			// handle the touch.
			datePicker.setOnTouchListener( new View.OnTouchListener(){
    		          @Override
			          public boolean onTouch(View v, MotionEvent event) {
					      hideSoftKeyboard();
				          return false;
			          }
	    	});

			
			timePicker.setOnTouchListener( new View.OnTouchListener(){
    		          @Override
			          public boolean onTouch(View v, MotionEvent event) {
					      hideSoftKeyboard();
				          return false;
			          }
	    	});

                
			 } catch (Throwable t) {
					EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
				     _easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false);
				 } 
	}
	
	//Prevent Software keyboard from poping up for Date and Time digits.
    public void showDatePicker(View v){
	        clickOnDateText();
    }

    public void showTimePicker(View v){
	        clickOnTimeText();
    }

	/**
	 * Switches to date editing. The time picker closes and its value is copied into the time label
	 * first, so the label shows the last chosen time while the date picker is open.
	 */
	private void clickOnDateText(){
	        hideSoftKeyboard();

			dateText.setVisibility(View.GONE);
	        timePicker.setVisibility(View.GONE);
            setTimeTextValue();
			datePicker.setVisibility(View.VISIBLE);	
			timeText.setVisibility(View.VISIBLE);
    }

	/**
	 * Mirror of clickOnDateText for the time picker. The date label stays hidden for daily
	 * reminders, which have no date to show.
	 */
	private void clickOnTimeText(){
	        hideSoftKeyboard();

			datePicker.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);

            setDateTextValue();
			if(remTypePosition == 1){
			  dateText.setVisibility(View.GONE);
			}else{
			  dateText.setVisibility(View.VISIBLE);
			}
			
	        timePicker.setVisibility(View.VISIBLE);	
    }

	/**
	 * Resets the schedule area after a repeat type is chosen: both pickers close, weekly shows the
	 * weekday row instead of the date row, and daily also hides the date label.
	 */
	private void displayRequired(){
	        datePicker.setVisibility(View.GONE);
	        timePicker.setVisibility(View.GONE);
    		dateText.setVisibility(View.VISIBLE);
    		timeText.setVisibility(View.VISIBLE);

			FrameLayout l_daylayer = (FrameLayout) findViewById(R.id.day_layer);
			FrameLayout l_datelayer = (FrameLayout) findViewById(R.id.date_layer);
            
			if(remTypePosition == 1){
			  dateText.setVisibility(View.GONE);			  
			}
											
			if(remTypePosition == 2){
             l_daylayer.setVisibility(View.VISIBLE);
			 l_datelayer.setVisibility(View.GONE);	
			}else{
			 l_daylayer.setVisibility(View.GONE);
			 l_datelayer.setVisibility(View.VISIBLE);
			}

	}

	/**
	 * Any view in the window gives the same window token; edDesc is used to supply it.
	 */
	private void hideSoftKeyboard(){
	 	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edDesc.getWindowToken(), 0);
	}

	public void hideMyKeyboard(View v){
	 	hideSoftKeyboard();	
	}

    //Phone number validation.

	//Accepts 4, 10 or 11 digit numbers, optionally prefixed with +91 or wrapped as "Name <number>".
	public boolean validatePhoneNos(){
	
	  // The result stays false unless every entry passes. For example, "Home <+919876543210>,
	  // 1234" gives "+919876543210", then "9876543210" (ten digits), then "1234" (four digits), so
	  // the result is true. A single bad entry sets false and stops the loop.
	  boolean valid_phone = false;
	  String l_pno = phoneNoList.getText().toString();

	  if(l_pno != null && !l_pno.equals(""))
	  {

		int l_index1 = -1;
		int l_index2 = -1;
		// split drops trailing empty pieces, so the comma that ends the list adds no entry, while
		// an empty piece between two commas fails every digit pattern. A list of only commas
		// yields no pieces and stays false.
		String[] l_phones = l_pno.trim().split(",");
        for(int i = 0; i< l_phones.length ;i++){
		  l_pno = l_phones[i].trim();
		  l_index1 = l_pno.indexOf("<");
		  l_index2 = l_pno.indexOf(">");
		  // The number is taken from the angle brackets only when '<' is not the first character
		  // and '>' comes after it.
		  if(l_index1>0 && l_index2>l_index1){
            l_pno = l_pno.substring((l_index1+1),l_index2);
		  }

          if(l_pno.startsWith("+91")){
            l_pno = l_pno.substring(3);
          }
      
      if (Pattern.matches("\\d{4}",l_pno.trim())) {  
        valid_phone=true;
	  } else if(Pattern.matches("\\d{10}",l_pno.trim())) {  
        valid_phone=true;
		} 
		
		else if(Pattern.matches("\\d{11}",l_pno.trim())) {  
        valid_phone=true;
		} 
		
	  else{  
        valid_phone=false;
        break;
      }  
	  }
	  
	 }else{
	 	// An empty list is accepted only on the just-me tab, where no number is needed.
	 	if(str_selected_tab.equalsIgnoreCase("0")){
		
		valid_phone=true;
	}
	else{
		valid_phone=false;
	}
	 
	 }
	  return valid_phone;
	}

	   /**
	    * Save handler. It checks recipients, then message text, then that a repeat type was
	    * picked; the first failure shows a toast and nothing is saved. It then fixes the trigger
	    * day, rejects moments in the past, starts saveState and closes the popup. Any exception is
	    * reported to analytics.
	    */
	   public void createThisRecord(View v){
		   try {
		String l_pno = phoneNoList.getText().toString();
		boolean valid_phone = false;
		
		if(l_pno != null && !l_pno.equals(""))
		{
			
       	valid_phone = validatePhoneNos();
        if(valid_phone)
        {
            l_pno = l_pno.trim();
        }
		}
		else{
			l_pno = "";
		}
        // Semicolons and line breaks are turned into commas and leading and trailing commas are
        // trimmed, so the stored list is plain comma-separated.
        if(l_pno.indexOf(";") > -1){
           l_pno =  l_pno.replaceAll(";",",");
        }
        if(l_pno.indexOf("\r\n") > -1){
           l_pno =  l_pno.replaceAll("\r\n",",");
        }
        if(l_pno.indexOf("\r") > -1){
           l_pno =  l_pno.replaceAll("\r",",");
        }
        if(l_pno.indexOf("\n") > -1){
           l_pno =  l_pno.replaceAll("\n",",");
        }

        while(l_pno.startsWith(",")){
           l_pno = l_pno.substring(1);
        }       

        while(l_pno.endsWith(",")){
           l_pno = l_pno.substring(0,(l_pno.length()-1));
        }
		
	   boolean createFlag = true;

       
       // The just-me tab skips the number checks and stores "Me" as the list. The trailing comma
       // added here gives the "Me," text that the Others and Both buttons later clear.
       if(!valid_phone && !(str_selected_tab.equals("0"))){
           createFlag = false;
		  phoneNoList.requestFocus();
          Toast.makeText(this,R.string.ask_to_number,Toast.LENGTH_SHORT).show();
       }else{
          if(str_selected_tab.equals("0")){
			  l_pno = "Me";
		  }
		   phoneNoList.setText(l_pno +",");
	   }

	   if(createFlag){
          String strRemindMeTo = edDesc.getText().toString();
		  if(strRemindMeTo == null || strRemindMeTo.trim().equals("")){
            createFlag = false;
            edDesc.requestFocus(); 
          Toast.makeText(this,R.string.ask_to_message,Toast.LENGTH_SHORT).show();
		  }
	   }
	   
	   if(createFlag && !enableRepeatOption){
           createFlag = false;
		   
          Toast.makeText(this,R.string.ask_repeat_option,Toast.LENGTH_SHORT).show();

	   }

	   if(createFlag){

	   f_multi_phone_no = l_pno + "";

       boolean isError = true;

               // Weekly: builds weeklyDays from the checked boxes and moves the date picker to the
               // next selected day. isError stays true when no box is checked, which ends the save
               // with a toast below.
               if(remTypePosition == 2) {
                   
                   weeklyDays = "_";
                   for(int i=1;i<=7;i++){
                       CheckBox l_chkbox  = (CheckBox) findViewById(getResources().getIdentifier("chk_day_"+(i),"id",getPackageName()));
                       if(l_chkbox.isChecked()){
                       weeklyDays = weeklyDays + i + "_";  
                       isError = false;
                       }
                   } 
                   
                   

                   if(!isError){
	                   // mCalendar is replaced by a fresh calendar at the current moment, so the
	                   // day offset below is counted from today.
	                   Calendar l_grecal = new GregorianCalendar();
                       mCalendar = l_grecal;

	                   int l_index = -1;
			           int l_curday = l_grecal.get(Calendar.DAY_OF_WEEK);
					   int l_chkday = -1;

			           int l_usrhrs = -1;
			           int l_usrmin = -1;
			           int l_curhrs = -1;
			           int l_curmin = -1;
			           int l_track = l_curday;						  
			           int l_addday = -1;
                       boolean jumpFlag = false;                           							   

			           // Today is not selected, so l_track walks forward from today to the next
			           // selected day; past Saturday it wraps to the first listed day, read as the
			           // digit after the leading underscore. For example, today Friday (6) with
			           // "_2_4_" finds nothing up to 7, so (7-6)+2 = 3 days are added to reach
			           // Monday. Today Tuesday (3) with "_2_5_" stops at 5 and adds 2.
			           int l_indexof = weeklyDays.indexOf("_"+l_curday+"_");
		               if(l_indexof == -1){

			               if(weeklyDays.endsWith("_"+l_curday+"_")){
                            l_chkday = Integer.parseInt(weeklyDays.substring(1,2));
                            l_addday = (7 - l_curday) + l_chkday;                            
			               }else{
                              do {
                                 l_track++;
		                      }while( l_track<=7 && (weeklyDays.indexOf("_"+l_track+"_") == -1));
		                      if(l_track == 8){
                               l_chkday = Integer.parseInt(weeklyDays.substring(1,2));
                               l_addday = (7 - l_curday) + l_chkday;   
		                      }else{
                               l_index = weeklyDays.indexOf("_"+l_track+"_");							   
			                   // The digit after the matched underscore is l_track itself, so the
			                   // offset is l_track minus today.
			                   l_addday = Integer.parseInt(weeklyDays.substring((l_index+1),(l_index+2))) - l_curday;
		                      }
                          }


                           mCalendar.add(Calendar.DATE,l_addday);
	                       datePicker.updateDate(mCalendar.get(Calendar.YEAR),
                                          mCalendar.get(Calendar.MONTH),
                                          mCalendar.get(Calendar.DAY_OF_MONTH));

		               }else{
                           
                           // Today is selected: the day only moves when the chosen time is at or
                           // before the current minute. It then goes to the next listed day, read
                           // three characters after the start of "_today_", or wraps to the first.
                           // For example, "_2_4_6_" on Wednesday (4) reads '6' and adds 2; on
                           // Friday (6) it wraps and adds (7-6)+2 = 3. If the time is still ahead,
                           // the date picker is left as it is.
                           l_usrhrs = timePicker.getCurrentHour();
                           l_usrmin = timePicker.getCurrentMinute();
                           l_curhrs = l_grecal.get(Calendar.HOUR_OF_DAY);
                           l_curmin = l_grecal.get(Calendar.MINUTE);

                           if(l_usrhrs < l_curhrs){ jumpFlag = true; }
                           if((l_usrhrs == l_curhrs) && (l_usrmin <=l_curmin)){ jumpFlag = true; }
                           
                           
                           if(jumpFlag){

			                   if(weeklyDays.endsWith("_"+l_curday+"_")){
                                 l_chkday = Integer.parseInt(weeklyDays.substring(1,2));
                                 l_addday = (7 - l_curday) + l_chkday;                            
				               }else{
                                 l_index = weeklyDays.indexOf("_"+l_curday+"_");
                                 l_chkday = Integer.parseInt(weeklyDays.substring((l_index+3),(l_index+4)));
			                     l_addday = l_chkday - l_curday;
		                      }

                                mCalendar.add(Calendar.DATE,l_addday);
		                        datePicker.updateDate(mCalendar.get(Calendar.YEAR),
                                                       mCalendar.get(Calendar.MONTH),
                                                       mCalendar.get(Calendar.DAY_OF_MONTH));
                               
                          }
                       }
                   }
               }else{
                   isError = false;
               }

	   // The trigger moment comes from the pickers; seconds and milliseconds keep the values from
	   // when cal was created.
	   int mmonth    = datePicker.getMonth(); 
	   int myearp    = datePicker.getYear(); 
	   int mday      = datePicker.getDayOfMonth(); 
             
            hourp = timePicker.getCurrentHour();
            minutesp = timePicker.getCurrentMinute();

		   Calendar cal = new GregorianCalendar();

			cal.set(Calendar.YEAR,myearp);
            cal.set(Calendar.MONTH,mmonth);
            cal.set(Calendar.DAY_OF_MONTH,mday);         
            cal.set(Calendar.HOUR_OF_DAY, hourp);
            cal.set(Calendar.MINUTE, minutesp);
            Date dateset = cal.getTime();

            Calendar cale = new GregorianCalendar();
			Date datetoday = cale.getTime();
			
			// Daily: a moment already past moves forward one day and the date picker follows. For
			// example, today at 08:00 chosen at 09:30 becomes tomorrow at 08:00.
			if(remTypePosition == 1){				

	            if(!isError&&(datetoday.after(dateset))){
	            	 cal.add(Calendar.DATE,1);
	            	 dateset = cal.getTime();
	            	 datePicker.updateDate(cal.get(Calendar.YEAR),
                                          cal.get(Calendar.MONTH),
                                          cal.get(Calendar.DAY_OF_MONTH));
	         	
	         }
			}
			
			if(isError)
	         {
			 Toast.makeText(this,R.string.ask_weekly_days,Toast.LENGTH_SHORT).show();
			 return;
			 
			 }
			
			// Any moment still in the past is refused: a one-time reminder gets the future-time
			// message, and the repeating types get the future-date message.
			if(datetoday.after(dateset)){
		
			 if(remTypePosition == 0){
				 
			 Toast.makeText(this,R.string.remind_futime,Toast.LENGTH_SHORT).show();
		
		
		 }else{
			 Toast.makeText(this,R.string.remind_fudate,Toast.LENGTH_SHORT).show();
		
		 }
			 
			return;
			 
			 } 

	   // todUsed is written on a background thread that nothing waits for.
	   new Thread(new Runnable() {
			   public void run() {

	                 preference.putBoolean("todUsed",true);
			   }  
		}).start();
		
	   
		
	   // New reminders also set add_mode_reminder; both branches send a button event tagged with
	   // the recipient tab.
	   if(mRowId == null || mRowId == 0) { 
        preference.putBoolean("add_mode_reminder",true);
        easyTracker.send("ui_action", "button_click", "Reminder_ok_button_click="+str_selected_tab, null);
	   }
	   else{
           easyTracker.send("ui_action", "button_click", "Reminder_update_button_click="+str_selected_tab, null);
	   }

	   // The cleaned list becomes the favorite that onCreate shows next time.
	   preference.putString("favorite_to_list",f_multi_phone_no);
	   // saveState returns once it has started its thread. finish() below can run while the
	   // database and server work is still in progress, and that thread puts alarmimage back to
	   // true, so it is read first.
	   boolean l_alarmimage = preference.getBoolean("alarmimage");
	   saveState();
	   
	   if(!l_alarmimage){
		   Toast.makeText(this,R.string.reminder_off,Toast.LENGTH_LONG).show();	   
	   }
	   else{
	   Toast.makeText(this,R.string.reminder,Toast.LENGTH_LONG).show();
	   }
	  
	   // The tab saved here is the one onResume restores on the next launch.
	   preference.strictPutString("str_selected_tab",str_selected_tab);
	   
	   finish();

       }
     } catch (Throwable t) {
	    EasyTracker _easyTracker  = EasyTracker.getInstance(this);
			     
	    _easyTracker.sendException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), t),false); 
		} 
	}

    //Delete on reminder.
    public void deleteThisRecord(View v){
	    //Build the Alert Dialog.
	    AlertDialog.Builder l_adb = new AlertDialog.Builder(ReminderSetActivity.this);
		// Asks for confirmation first; setCancelable(false) stops back presses from dismissing the
		// dialog.
		l_adb.setTitle(R.string.delete_title);
	    l_adb.setMessage(R.string.delete_message);
	    l_adb.setCancelable(false);		
		l_adb.setPositiveButton(R.string.but_ok,new DialogInterface.OnClickListener() 
		{ 
                public void onClick(DialogInterface dialog, int id) 
		        { 
				  try {				 
				   
				 new Thread(new Runnable() {
				 public void run() {
	             boolean update_server = true;				 
                String l_user_status = preference.getString("user_status");
                String l_user_id = "" + MyApplication.USER_ID;
                           if(mRowId != null && mRowId != 0L){
							   DatabaseAdapter mDBHelper = new DatabaseAdapter(ReminderSetActivity.this);
				               mDBHelper.open();
	                           mDBHelper.deleteReminder(mRowId);
	                           mDBHelper.deleteTimer((int) mRowId.longValue(), "ToDo");
    						   mDBHelper.close();
						
            						   ArrayList<String> reminder = new ArrayList<String>();
            						   reminder.add(String.valueOf(mRowId));
            						   reminder.add("ToDo");
            						   constants.callOurBroadCastReceiver("", "remove_reminder", "polite_reminder", reminder);
	                           
							   easyTracker.send("ui_action", "button_click", "Reminder_delete_button_click", null);

						   // The alarm is cancelled through a PendingIntent rebuilt with the same
						   // receiver class and the request code stored under Reminder_Alarm_Id
						   // plus the row id, since AlarmManager matches on those. A stored code
						   // of 0 skips cancelling.
						   int uniqueId  = preference.getInt("Reminder_Alarm_Id" + String.valueOf(mRowId));
						   if(uniqueId != 0){
							   Intent in = new Intent(ReminderSetActivity.this,OnAlarmReceiver.class);
							   PendingIntent pis = PendingIntent.getBroadcast(ReminderSetActivity.this,uniqueId,in,PendingIntent.FLAG_CANCEL_CURRENT);		   				   
		                       AlarmManager amgr =(AlarmManager) getSystemService(ALARM_SERVICE);
					           amgr.cancel(pis);
						   }						 
				  
                           if(update_server){
			               String l_row_id = String.valueOf(mRowId);
			               // A server reply containing "inactive" marks the account deactivated in
			               // preferences and in MyApplication.
			               out_string = usrmngr_obj.removeReminder(l_row_id);
						   if(out_string == null) { out_string = ""; }
                               if(!(out_string.equals("")) && !(out_string.equalsIgnoreCase("null"))){
                                   if(out_string.indexOf("inactive") != -1){
                                       preference.putBoolean("app_deactived",true);
		                               MyApplication.USER_DEACTIVATED = true;			
								   }
							   }
		               }
                           finish();
                           }
				  }  
				  }).start();
                  Toast.makeText(ReminderSetActivity.this,R.string.Deleted_Successfully, Toast.LENGTH_SHORT).show();
				 }
				 catch(Throwable t)
				 {  
             	  Toast.makeText(ReminderSetActivity.this,R.string.Error_While_Deleting_or_Reminder_not_Exist, Toast.LENGTH_SHORT).show();
				 
				 }
				 
				 }
		}); 
		l_adb.setNegativeButton(R.string.but_cancel,new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int id) 
		        { 
				  dialog.cancel();
				}
		}); 
		
		AlertDialog l_alert = l_adb.create();
        l_alert.show();
	}

	/**
	 * Sets up the recipient box as a comma-tokenized contact autocomplete, limited to mobile
	 * numbers when the mobile_only default preference is set, then shows to. A bare number without
	 * '<' has its trailing comma dropped and is looked up in contacts; on a match, "9876543210,"
	 * becomes "Name <9876543210>, ". All errors are swallowed.
	 */
	private void setToListValue() {
		try {
			MultiAutoCompleteTextView mtv = (MultiAutoCompleteTextView) findViewById(R.id.phone_no_list);
			MobilePhoneAdapter mpa = new MobilePhoneAdapter(this);
			MobilePhoneAdapter.setMobileNumbersOnly(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mobile_only",false));
			mtv.setAdapter(mpa);
			mtv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			mtv.setText(to);

			if (!TextUtils.isEmpty(to)) {
				to = to.trim();
				if (to.endsWith(",")) {
					to = to.substring(0, to.length() - 1).trim();

				}
				if (to.indexOf('<') < 0) {
					String n = ContactsWrapper.getInstance().getNameForNumber(
							getContentResolver(), to);

					if (n != null) {
						to = n + " <" + to + ">, ";
					}
				}

				mtv.setText(to);
			}

			Typeface l_tf = MyApplication.EN_FONT;
			mtv.setTypeface(l_tf);
		} catch (Throwable t) {

		}

	}

	/**
	 * Sets the screen name and sends a view before activity tracking starts; onStop stops the
	 * tracking.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	      try {
	    	  
 			//Setting the screen name.
	    	easyTracker.screen_name = getResources().getString(R.string.com_veldadex_helper_smsreminder_remindersetactivity);
	        easyTracker.sendView(getResources().getString(R.string.com_veldadex_helper_smsreminder_remindersetactivity));
	        try{EasyTracker.getInstance(this).activityStart(this);}catch(Exception e){}
	      }catch(Throwable t){
				EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			     _easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false);
			}
	}

	/**
	 * Restores the tab saved by createThisRecord or populateFields, defaulting to "0", and applies
	 * the same view changes as the tab buttons. It also looks up txt_justme and the line views
	 * those buttons use, and refreshes both labels from the pickers.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		 try{

			 str_selected_tab = preference.getString("str_selected_tab","0");	
				 justme_line = findViewById(R.id.justme_line);
					others_line = findViewById(R.id.others_line);
					both_line = findViewById(R.id.both_line);
					txt_justme = (CustomTextView)findViewById(R.id.txt_justme);
					if(str_selected_tab.equals("0"))
					{
				  txt_justme.setVisibility(View.VISIBLE);
				  phoneNoList.setVisibility(View.GONE);

			      justme_line.setVisibility(View.VISIBLE);
			      others_line.setVisibility(View.GONE);	
			      both_line.setVisibility(View.GONE);
				  if(edDesc.getText().toString().equalsIgnoreCase("")){
						
						 edDesc.setHint(R.string.remind_field);
				        }
					}else{	
				       if(str_selected_tab.equals("2")){	      
				      both_line.setVisibility(View.VISIBLE);
				      justme_line.setVisibility(View.GONE);
				      others_line.setVisibility(View.GONE);
				       }else{
				      others_line.setVisibility(View.VISIBLE);
				      both_line.setVisibility(View.GONE);
				      justme_line.setVisibility(View.GONE);
				       }
				 
				  txt_justme.setVisibility(View.GONE);
				  phoneNoList.setVisibility(View.VISIBLE);
				     if(edDesc.getText().toString().equalsIgnoreCase("")){
						
						 edDesc.setHint(R.string.remind_field1);
				        }
					}
				
					
		           setDateTextValue();
		           setTimeTextValue();

		           if(remTypePosition == 1){
					dateText.setVisibility(View.GONE);			  
				   }

		 }catch(Throwable t){
				EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			     _easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false);
			}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		try {
		EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(
					new AnalyticsExceptionParser().getDescription(t), false);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * True until the first edit of the message, when the watcher reveals repeat_layer and clears
	 * it.
	 */
	boolean flag = true;
	/**
	 * Click handler for the five chk_repeat_ boxes, which act as a radio group: all are cleared,
	 * then the clicked one is checked. The view's tag holds a 1-based position, so tag "3" gives
	 * remTypePosition 2 (weekly). The first call also reveals the separators and time row and sets
	 * enableRepeatOption.
	 */
	public void checkThisRepeat(View v){ 
	 hideSoftKeyboard();

	 if(!enableRepeatOption){
        enableRepeatOption = true;
		
		View l_view1 = findViewById(R.id.repeat_separator);
	    l_view1.setVisibility(View.VISIBLE);

		View l_view2 = findViewById(R.id.date_separator);
	    l_view2.setVisibility(View.VISIBLE);

	    FrameLayout l_flay1 = (FrameLayout) findViewById(R.id.time_layer);
		l_flay1.setVisibility(View.VISIBLE);
	 }


	 for(int i=1;i<=5;i++){
	   CheckBox l_chkbox  = (CheckBox) findViewById(getResources().getIdentifier("chk_repeat_"+i,"id",getPackageName()));
	   l_chkbox.setChecked(false);	 
	 }

	 CheckBox l_chkbox  = (CheckBox)findViewById(v.getId());
	 l_chkbox.setChecked(true);

	 int l_chkday = Integer.parseInt(v.getTag().toString());
	 
	  remTypePosition = l_chkday - 1;
	  displayRequired();
	}

	/**
	 * Day boxes keep their own checked state and weeklyDays is only built from them at save time,
	 * so a day click just hides the keyboard.
	 */
	public void checkThisDay(View v){ 
	 hideSoftKeyboard();
	}

	/**
	 * Sets reminder_first_cancel only when neither first_time nor birthday_first_launch is set,
	 * then closes without saving.
	 */
	public void cancelThisRecord(View v){

	 if(!preference.getBoolean("first_time") && !preference.getBoolean("birthday_first_launch")){
		 preference.putBoolean("reminder_first_cancel",true);
	 }
	 easyTracker.send("ui_action", "button_click", "cancel_button_click", null);
     closeMyPopup(null);	 
	}

	public void closeMyPopup(View v){
		
		finish();
		
	
	}
	
	/**
	 * Both handlers accept a click and do nothing.
	 */
	public void focusMyPopup(View v){}
	public void doNothing(View v){}

    //Populating all information.
	private void populateFields() {

       // Editing (mRowId set): loads the row, shows the delete button and restores tab, repeat
       // type, weekdays, message, recipients and time, then cancels the row's notification if that
       // time has passed. For a new reminder it keeps today's date and picks a default hour. Both
       // paths end by pushing mCalendar into the pickers.
       SimpleDateFormat dateTimeFormat = null;
       FrameLayout l_daylayer = (FrameLayout) findViewById(R.id.day_layer);
       FrameLayout l_datelayer = (FrameLayout) findViewById(R.id.date_layer);

       Calendar currentTime = new GregorianCalendar();
            if (mRowId != null && mRowId != 0) { 
              CustomButton delbut = (CustomButton) findViewById(R.id.delbut1);
              delbut.setVisibility(View.VISIBLE);

			try{
				 DatabaseAdapter mDBHelper = new DatabaseAdapter(this);
				 mDBHelper.open();

                // The cursor is read without being moved, so fetchReminder has to return it
                // already on the row. Any failure in this block is printed and the rest of the
                // load is skipped.
                Cursor reminder = mDBHelper.fetchReminder(mRowId);
				int l_str_t = reminder.getColumnIndex("type");
				int l_titleindex = reminder.getColumnIndex("title");
                int l_bodyindex =  reminder.getColumnIndex("body");
				int indexOfSound = reminder.getColumnIndex("sound");
				int indexOfToList = reminder.getColumnIndex("to_list");
				
				int reminder_type = reminder.getColumnIndex("tab");
				
				str_selected_tab = reminder.getString(reminder_type);
				preference.strictPutString("str_selected_tab",str_selected_tab);
				
				String sound = reminder.getString(indexOfSound);
                String l_str_type = reminder.getString(l_str_t);

				// Type strings map back to remTypePosition; anything else, such as the "Once" that
				// saveState writes, stays 0.
				remTypePosition = 0;
				if (l_str_type.equals("Daily")) {
					remTypePosition = 1;
				} else if (l_str_type.equals("Weekly")) {
					remTypePosition = 2;
				} else if (l_str_type.equals("Monthly")) {
					remTypePosition = 3;
				} else if (l_str_type.equals("Yearly")) {
					remTypePosition = 4;
				}


					if(!enableRepeatOption){
                    enableRepeatOption = true;
					
                    View l_view1 = findViewById(R.id.repeat_separator);
                    l_view1.setVisibility(View.VISIBLE);

                    View l_view2 = findViewById(R.id.date_separator);
                    l_view2.setVisibility(View.VISIBLE);

                    FrameLayout l_flay1 = (FrameLayout) findViewById(R.id.time_layer);
                    l_flay1.setVisibility(View.VISIBLE);
                   }


					// Checks the matching repeat box; for example Monthly (3) checks chk_repeat_4.
					CheckBox l_chkbox  = (CheckBox) findViewById(getResources().getIdentifier("chk_repeat_"+(remTypePosition+1),"id",getPackageName()));
					l_chkbox.setChecked(true);

					if(remTypePosition == 2) {
                        l_daylayer.setVisibility(View.VISIBLE);
					 }else{
						 l_datelayer.setVisibility(View.VISIBLE);
					}

				// The title column holds weeklyDays for weekly rows, as saveState writes it.
				weeklyDays = reminder.getString(l_titleindex);
			    String strRem = reminder.getString(l_bodyindex);
                edDesc.setText(strRem);
							    
                // Estimates the height at 30 characters a line: a 95-character body gives 95/30+1
                // = 4 lines. setText above has already fired the watcher, so this estimate is what
                // shows until the next edit.
                int l_txtlen = (strRem.length()/30)+1;
			    if(txtLen != l_txtlen){
                   txtLen = l_txtlen; 
                   edDesc.setLines(txtLen);
                   edDesc.setMaxLines(txtLen);
                }
                to = reminder.getString(indexOfToList);
				setToListValue();
			    // Same pattern saveState writes, with kk as the 1-24 hour field; a parse failure
			    // leaves mCalendar unchanged.
			    dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",new Locale("en","US"));
			    String dateString = "";
				try {
				  dateString = reminder.getString(
						reminder.getColumnIndexOrThrow("reminder_date_time"));
				  Date date = dateTimeFormat.parse(dateString);
				  mCalendar.setTime(date);
                    // Weekly rows keep the saved time but take today's date, because
                    // createThisRecord recomputes the day from weeklyDays.
                    if(remTypePosition == 2){
					  mCalendar.set(Calendar.YEAR,currentTime.get(Calendar.YEAR));
					  mCalendar.set(Calendar.MONTH,currentTime.get(Calendar.MONTH));
                      mCalendar.set(Calendar.DAY_OF_MONTH,currentTime.get(Calendar.DAY_OF_MONTH));
					  datePicker.updateDate(mCalendar.get(Calendar.YEAR),
                                          mCalendar.get(Calendar.MONTH),
                                          mCalendar.get(Calendar.DAY_OF_MONTH));
					}
				} catch (Exception e1) { }


				reminder.close();
				 mDBHelper.close();
				 
			}catch(Throwable t)
			{
		    t.printStackTrace();
			}

          // A saved time at or before now cancels any notification posted under the row id.
          currentTime.setTimeInMillis(System.currentTimeMillis());
            if(mCalendar.compareTo(currentTime) <1){
			 NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
             notiManager.cancel((int) mRowId.longValue());
			}

            }else{

                // New reminder: the default is 17:00 if it is before 5 pm, otherwise the next full
                // hour; 14:20 gives 17:00 and 19:45 gives 20:00. At 23:xx the hour becomes 24,
                // which the lenient GregorianCalendar rolls to 00:00 the next day.
                Calendar currentTime1 = new GregorianCalendar();
                int curHr = currentTime1.get(Calendar.HOUR_OF_DAY);	                                
                if(curHr < 17){
					mCalendar.set(Calendar.HOUR_OF_DAY, 17);					
				}
				else{mCalendar.set(Calendar.HOUR_OF_DAY, curHr+1);}
                mCalendar.set(Calendar.MINUTE, 0);


            }

           updateDateText();
           updateTimeText();
    }

	/**
	 * Keeps the row id across recreation. For a new reminder mRowId can be null; unboxing then
	 * throws, the error is ignored, and onCreate gets 0 from the bundle and falls back to the
	 * intent.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
         try{ 
		outState.putLong("_id", mRowId);
		}catch(Throwable t){}
    }
	
    /**
     * Used only when no id came from saved state. getLong gives 0 for a missing key, and the
     * result is null only without extras, so both 0 and null mean a new reminder.
     */
    private void setRowIdFromIdent() {
        if (mRowId == null || mRowId == 0) {
            Bundle extras = getIntent().getExtras();                   
            mRowId = extras != null ? extras.getLong("_id")
                                    : null;
        }
    }

   /**
    * Pushes mCalendar's hour and minute into the inline time picker.
    */
   private void updateTimeText(){
     try{
        timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
  }catch(Exception ex){  ex.printStackTrace();       }
    }

    /**
     * Pushes mCalendar's year, month and day into the inline date picker.
     */
    private void updateDateText(){
     try{
	    datePicker.updateDate(mCalendar.get(Calendar.YEAR),
                              mCalendar.get(Calendar.MONTH),
                              mCalendar.get(Calendar.DAY_OF_MONTH));
	  }catch(Exception ex){  
		  ex.printStackTrace();}
    }

	 /**
	  * Replaces single quotes with backticks before text goes to the server in saveState; no other
	  * character is changed.
	  */
	 public String jsonEscapeString(String str_text){

		 return str_text.replace("'","`");
	 }

    //Save the new reminder.
    private void saveState() 
    {
	
	// Copies the pickers into mCalendar on the calling thread, then does all storage on a
	// background thread. That thread reads mCalendar, edDesc, f_multi_phone_no and the other
	// fields as they are when it runs, and may set mRowId after an insert.
	mCalendar.set(Calendar.MONTH, datePicker.getMonth());
	mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
    mCalendar.set(Calendar.YEAR, datePicker.getYear());
	mCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
    mCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
	mCalendar.getTime();
	
	new Thread(new Runnable() {
			public void run() {

            String l_row_id ="";
            String l_to_list ="";
	        String l_title_text = "";
            String l_body_text  = "";
	        String l_repeat_type = ""; 
	        String l_date_time   = "";
	        String l_created_date = "";

            String frequencySelected = "Once";
            String add_reminder_status = "";
			try {
			String titleMsg ="";
            String bodyMsg =edDesc.getText().toString();

           // reminderDate uses the pattern populateFields parses back; remDate is day and short
           // month, and remTime is a 12-hour time, so 14:05 becomes "02:05 PM".
           SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",new Locale("en","US"));
           SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM",new Locale("en","US"));
           SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa",new Locale("en","US"));


           String reminderDate = dateTimeFormat.format(mCalendar.getTime());
		   String remDate = dateFormat.format(mCalendar.getTime());
		   String remTime = timeFormat.format(mCalendar.getTime());
		   
		   
			// Index to type string, the reverse of populateFields; 0 and any other index stay
			// "Once".
			if(remTypePosition == 1)
				{
				frequencySelected = "Daily";
				}
				else if(remTypePosition ==2)
				{ frequencySelected = "Weekly";
				}
				else if(remTypePosition ==3)
				{ frequencySelected = "Monthly";
				}
				else if(remTypePosition ==4)
				{ frequencySelected = "Yearly";
				}
               
			   // Creation stamp for the server, in the device's default date-time format rather
			   // than the fixed pattern used for the reminder time.
			   String strCurrentDate = DateFormat.getDateTimeInstance().format(new Date());
			   
               String strSound = "true";
               String strType = frequencySelected;
               String userid = "1";
               String deviceid = "1";
               String reminderToken = "123";
               String snooze = "false";
			   
			   // Any non-empty noalarm extra turns sound off for the row and the server, unlike
			   // the alarmimage check in onCreate, which needs the text "false".
			   if(noalarm != null && noalarm.length() > 0){
				   strSound = "false";
					   sms_sound = "false";
			   }

            // Weekly reminders store weeklyDays as their title; other types store an empty title.
            if(frequencySelected.equals("Weekly")){
             titleMsg = weeklyDays;
            }

			   String check;
            DatabaseAdapter mDBHelper = new DatabaseAdapter(ReminderSetActivity.this);
			mDBHelper.open();
			if (mRowId != null && mRowId != 0)
			{
				      check = "update";
				      update_mode = "edit";
                 		
			 mDBHelper.updateReminder(mRowId,f_multi_phone_no,titleMsg,bodyMsg,reminderDate,
                                                     remDate,remTime,strSound,reminderDate,strType,userid,deviceid,snooze,str_selected_tab);


			 // The edit broadcast leads with the row id. The add broadcast carries the token in
			 // its place, and both go on to the trigger time in milliseconds; the add then ends
			 // with the new row's id.
			 ArrayList<String> reminder = new ArrayList<String>();
			 reminder.add(String.valueOf(mRowId));
             reminder.add(f_multi_phone_no);
			 reminder.add(titleMsg);
			 reminder.add(bodyMsg);
			 reminder.add(reminderDate);
			 reminder.add(remDate);
			 reminder.add(remTime);
			 reminder.add(strSound);
			 reminder.add(reminderDate);
			 reminder.add(strType);
			 reminder.add(userid);
			 reminder.add(deviceid);
			 reminder.add(snooze);
			 reminder.add(str_selected_tab);
			 reminder.add(""+mCalendar.getTimeInMillis());
			 constants.callOurBroadCastReceiver("", "edit_reminder", "polite_reminder", reminder);
            }
            else
			{
				 check = "create";
                 update_mode = "add";
                 reminderToken = "123";
                 // The returned id replaces mRowId only when positive; otherwise mRowId keeps its
                 // null or 0, and the sync status and alarm below use that value.
                 long id = mDBHelper.createReminder(f_multi_phone_no,titleMsg,bodyMsg,reminderDate,
            remDate,remTime,strSound,reminderDate,strType,userid,deviceid,reminderToken,snooze,str_selected_tab);
				
			 ArrayList<String> reminder = new ArrayList<String>();
			 reminder.add(f_multi_phone_no);
			 reminder.add(titleMsg);
			 reminder.add(bodyMsg);
			 reminder.add(reminderDate);
			 reminder.add(remDate);
			 reminder.add(remTime);
			 reminder.add(strSound);
			 reminder.add(reminderDate);
			 reminder.add(strType);
			 reminder.add(userid);
			 reminder.add(deviceid);
			 reminder.add(reminderToken);
			 reminder.add(snooze);
			 reminder.add(str_selected_tab);
			 reminder.add(""+mCalendar.getTimeInMillis());
			 reminder.add(""+id);
			 constants.callOurBroadCastReceiver("", "add_reminder", "polite_reminder", reminder);
            
			if ( id > 0) mRowId = id;
			}
			// Every save is marked update_pending locally, and rem_sync_pending stays true until
			// the server answers with "added" or "updated".
			mDBHelper.updateSyncStatus(String.valueOf(mRowId),"update_pending");
			 mDBHelper.close();
			 preference.strictPutBoolean("rem_sync_pending",true);
				// The alarm is only scheduled when alarmimage is true, passing the row id,
				// recipients, body, sound flag, time, create or update mode and frequency.
				if(preference.getBoolean("alarmimage")){
			      new ReminderManager(ReminderSetActivity.this).setReminder(mRowId, f_multi_phone_no, bodyMsg,strSound,mCalendar,check,frequencySelected);
			 }else{
				  preference.putBoolean("alarmimage",true); 
				  
			 }
			 
			    preference.remove("last_trigger_time_"+String.valueOf(mRowId));
			    preference.remove("sms_first_try_"+String.valueOf(mRowId));
			    
				// The server copies are filled only after every local step above succeeds. If one
				// throws, they stay empty strings, yet the server call below still runs with them.
				l_row_id = String.valueOf(mRowId);
				l_to_list ="" + f_multi_phone_no;
				l_title_text = "" + titleMsg;
				l_body_text  = "" + bodyMsg;
				l_repeat_type = "" + strType; 
				if(frequencySelected.equals("Weekly")){					
                 l_title_text = weeklyDays;
                }
				l_date_time   = "" + reminderDate;
				l_created_date = "" + strCurrentDate;
				
			}catch(Throwable t) {
	    	    EasyTracker _easyTracker  = EasyTracker.getInstance(ReminderSetActivity.this);			     
	    	    _easyTracker.sendException(new StandardExceptionParser(ReminderSetActivity.this, null).getDescription(Thread.currentThread().getName(), t),false); 
			} 	       

            try{
			    // A blank installation id is replaced by the current time in milliseconds.
			    String l_insid = "" + MyApplication.PHONE_INSTALLATION_ID;
			    if((l_insid == null) || (l_insid.trim().equals(""))){
				   MyApplication.PHONE_INSTALLATION_ID = "" + System.currentTimeMillis();	   
			    }
               boolean update_server = true;
               String l_user_status = preference.getString("user_status");
               String l_user_id = "" + MyApplication.USER_ID;
			   // The server is skipped when user_status contains "inactive"; add_reminder_status
			   // then stays empty, and the deactivation check below does nothing.
			   if((l_user_status != null) && !(l_user_status.equals("")) && !(l_user_status.equalsIgnoreCase("null"))){
                   if(l_user_status.indexOf("inactive") != -1){
 				        update_server = false;				   
			       }				   
			   }

                if(update_server){
                   l_to_list = jsonEscapeString(l_to_list);
                   l_body_text = jsonEscapeString(l_body_text);
                   l_title_text = jsonEscapeString(l_title_text);
                   
                   add_reminder_status = usrmngr_obj.storeReminders(l_row_id,l_to_list,l_title_text,l_body_text,
                                                l_repeat_type,l_date_time,
                                l_created_date,l_user_id,sms_sound,update_mode,str_selected_tab);
                   
                   if(add_reminder_status.contains("added") || add_reminder_status.contains("updated")){
                       preference.strictPutBoolean("rem_sync_pending",false);	
                   }
				}
			    if(!add_reminder_status.equals("") && add_reminder_status.indexOf("inactive") != -1){
                   preference.putBoolean("app_deactived",true);
				   MyApplication.USER_DEACTIVATED = true;			   
			    }

		}catch(Throwable t) {
       	    EasyTracker _easyTracker  = EasyTracker.getInstance(ReminderSetActivity.this);			     
            _easyTracker.sendException(new StandardExceptionParser(ReminderSetActivity.this, null).getDescription(Thread.currentThread().getName(), t),false); 
		} 
	
       }
	}).start();	
    }
    
    
    /**
     * Dialog ids: 0 builds the date dialog and 1 the 24-hour time dialog, both seeded from
     * mCalendar; other ids go to the default.
     */
    @Override
    @Deprecated
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case 0:
        	dialog = showDatePicker();
        	break;
        case 1:
        	dialog = showTimePicker();
        	break;
        default:
        	dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * On set, writes the hour and minute into mCalendar and copies them to the inline time picker.
     */
    private Dialog showTimePicker() {
	TimePickerDialog timePicker =  new TimePickerDialog(this,
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourofday, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourofday);
            mCalendar.set(Calendar.MINUTE, minute);
			updateTimeText();
                
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
	return timePicker;
    }
    
    /**
     * On set, writes the year, month and day into mCalendar and copies them to the inline date
     * picker.
     */
    private Dialog showDatePicker() {
    	
	DatePickerDialog datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, 
                              int monthofyear, int dayofmonth) {
                    	mCalendar.set(Calendar.YEAR, year);
                    	mCalendar.set(Calendar.MONTH, monthofyear);
                    	mCalendar.set(Calendar.DAY_OF_MONTH, dayofmonth);
                    	updateDateText();
                            }
                        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
							mCalendar.get(Calendar.DAY_OF_MONTH));
	return datePicker;
    }

    /**
     * Label as day/month/year with no padding. DatePicker months are zero-based, so day 7 of month
     * index 0 reads "7/1/" followed by the year.
     */
    private void setDateTextValue(){
	    
		 String text = datePicker.getDayOfMonth()+ "/"+
         (datePicker.getMonth()+1)+"/"+
         datePicker.getYear();

       dateText.setText(text); 
	}

	/**
	 * Converts the picker's 24-hour value to a padded 12-hour label: 13:05 gives "01:05 PM", 12:30
	 * gives "12:30 PM", and 0:30 stays "00:30 AM" because only hours above 12 are reduced.
	 */
	private void setTimeTextValue(){
	    
		int hourp =  timePicker.getCurrentHour();
        int minutesp = timePicker.getCurrentMinute();

        String ampm="AM";

        if(hourp >= 12){ ampm="PM"; }

        if(hourp > 12){ hourp = hourp - 12;} 

        String timetext;

        if(hourp < 10){
		 timetext = "0" + hourp;        
        }else{
         timetext = "" + hourp;
		}

        if(minutesp < 10){
		  timetext = timetext +":0"+minutesp; 		
		}else{
          timetext = timetext +":"+minutesp;
		}

       timetext = timetext + " "+ampm ;

       timeText.setText(timetext);
	}
}
