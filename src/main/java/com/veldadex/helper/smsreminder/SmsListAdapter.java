/*
 * Shows SMS reminders from a cursor in a list, one row per cursor position, using the
 * polite_reminder_item layout. getView moves the cursor to the row, reads its recipients, body,
 * date, time and status, and fills a view holder kept in the view's tag so recycled rows skip the
 * view lookups. The date is hidden for rows on remDate within curYear, and recipients are cut down
 * to their display part. The icon background cycles through seven colours, and statuses "7" and
 * "9" are greyed out.
 */
package com.veldadex.helper.smsreminder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldadex.R;

public class SmsListAdapter extends BaseAdapter {
	private Context mContext;
	Cursor cursor;
	String remDate, curYear;

	public SmsListAdapter(Context context, Cursor cur, String rDate, String cYear) {
		super();
		mContext = context;
		cursor = cur;
		remDate = rDate;
		curYear = cYear;
	}

	public int getCount() {
		return cursor.getCount();
	}

	/**
	 * Both the item and the id are the list position, not the row's _id, which is only shown in
	 * the tv_row_id view.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			class ViewHolderItem {
				TextView tv_row_id;
				ImageView iv_contact_img;
				TextView tv_phone_no;
				TextView tv_txt_msg;
				TextView tv_date_time;
				ImageView iv_completed_img;
			}			
			ViewHolderItem viewHolder;
			if (view == null) {  
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.polite_reminder_item, parent, false);
				viewHolder = new ViewHolderItem();
				
				viewHolder.tv_row_id = (TextView) view.findViewById(R.id.h_row_id);
				viewHolder.iv_contact_img = (ImageView) view.findViewById(R.id.to_contact_img);
				viewHolder.tv_phone_no = (TextView) view.findViewById(R.id.to_phone_no);
				viewHolder.tv_txt_msg = (TextView) view.findViewById(R.id.to_txt_msg);
				viewHolder.tv_date_time = (TextView) view.findViewById(R.id.to_date_time);
				viewHolder.iv_completed_img = (ImageView) view	.findViewById(R.id.completed_img);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) view.getTag();  
			}
			cursor.moveToPosition(position);			
			String l_row_id = cursor.getString(cursor.getColumnIndex("_id"));
			String l_phone_no = cursor.getString(cursor.getColumnIndex("to_list"));
			String l_txt_msg = cursor.getString(cursor.getColumnIndex("body"));
			String l_date_time = cursor.getString(cursor.getColumnIndex("reminder_date_time"));
			String l_strdate = cursor.getString(cursor.getColumnIndex("reminder_date"));
			String l_strtime = cursor.getString(cursor.getColumnIndex("reminder_time"));
			String l_status = cursor.getString(cursor.getColumnIndex("status"));
			if(l_status == null)
				l_status = "";
			// Rows on remDate in curYear show only the time, so the date text later becomes a
			// space followed by the time.
			if(l_strdate.equals(remDate) && l_date_time.startsWith(curYear)){
				l_strdate = "";				
			}
			String toList = "";
			// Each comma-separated entry with text before a "<" and a later ">" keeps only that
			// leading text, so "Home <123>" becomes "Home", while entries starting with "<" stay
			// whole. The parts are joined with commas and the leading comma is dropped.
			String[] l_phones = l_phone_no.trim().split(",");
			for(int i= 0; i < l_phones.length;i++){
				String l_pno = l_phones[i].trim();
				int l_index1 = l_pno.indexOf("<");
				int l_index2 = l_pno.indexOf(">");
				if(l_index1 > 0 &&  (l_index2 > l_index1)){
					l_pno = l_pno.substring(0, l_index1);
				}
				toList = toList + "," + l_pno.trim(); 
			}
			if(toList.startsWith(","))
				toList = toList.substring(1);
			
			// More than one recipient shows the group icon; a single one shows the person icon.
			if(toList.indexOf(",")>0)
				viewHolder.iv_contact_img.setImageResource(R.drawable.contact_group);
			else
				viewHolder.iv_contact_img.setImageResource(R.drawable.contact_person);
			// Colours repeat every seven rows; position 9 gives 9 % 7 = 2, which is violet.
			int colorval = position;
			if(position>6)
				colorval = position % 7;	
			switch (colorval) {	
	        case 0: 
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.orange);
	            break;
	        case 1: 
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.pink);
	            break;
	        case 2:
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.violet);
	            break;
	        case 3: 
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.blue);
	            break;
	        case 4:
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.green);
	            break;
	        case 5: 
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.rose);
	            break;
	        case 6: 
	        	viewHolder.iv_contact_img.setBackgroundResource(R.color.cyan);
	            break;		    
		    default:
		    	viewHolder.iv_contact_img.setBackgroundResource(R.color.orange);
		        break;
			}			
			viewHolder.tv_row_id.setText(l_row_id);
			viewHolder.tv_phone_no.setText(toList);
			viewHolder.tv_txt_msg.setText(l_txt_msg);
			viewHolder.tv_date_time.setText(l_strdate + " " + l_strtime);
			
			// Colours and the completed icon are reset for every row because a recycled view may
			// still carry the grey state of a row bound earlier.
			viewHolder.tv_phone_no.setTextColor(Color.parseColor("#000000"));
			viewHolder.tv_txt_msg.setTextColor(Color.parseColor("#8d9699"));
			viewHolder.tv_date_time.setTextColor(Color.parseColor("#8d9699"));
			viewHolder.iv_completed_img.setVisibility(View.GONE);
			// Status 7 and 9 both grey the row; only 9 also shows the completed icon.
			if(l_status.equals("7") || l_status.equals("9")){
				viewHolder.tv_phone_no.setTextColor(Color.parseColor("#bebebe"));
				viewHolder.tv_txt_msg.setTextColor(Color.parseColor("#bebebe"));
				viewHolder.tv_date_time.setTextColor(Color.parseColor("#bebebe"));
				if(l_status.equals("9")){
					viewHolder.iv_completed_img.setVisibility(View.VISIBLE);
				}
			}
		}catch(Throwable t){}
		// A Throwable, for example from a null recipient list, is swallowed, and the view is
		// returned as far as it was filled.
		return view;
	}
}
