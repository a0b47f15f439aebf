/*
 * Supplies dropdown suggestions from the phone's contact phone rows whose name or number contains
 * the typed text, showing each one as name followed by number in angle brackets.
 * runQueryOnBackgroundThread builds the cursor, and its column order (_id, name, number) is what
 * convertToString and bindView read. A static flag, shared by every instance, limits results to
 * mobile numbers.
 */
package com.veldadex.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Suggests the phone's contacts with numbers whose name or number holds the typed text. A chosen
 * suggestion becomes "Name <number>".
 */
public class MobilePhoneAdapter extends ResourceCursorAdapter {
	private static boolean mobileNumbersOnly = false;
	private final ContentResolver contentResolver;

	public MobilePhoneAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line, null, 0);
		contentResolver = context.getContentResolver();
	}

	public static void setMobileNumbersOnly(boolean l_flag) {
		mobileNumbersOnly = l_flag;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(convertToString(cursor));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Columns 1 and 2 are the display name and number from the query's projection; a name A
		// with number 123 gives "A <123>".
		return cursor.getString(1) + " <" + cursor.getString(2) + ">";
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Wraps the trimmed text in % for a contains match. A null or empty constraint gives "%%",
		// which matches every row.
		String l_text = "%" + (constraint == null ? "" : constraint.toString().trim()) + "%";
		String l_where = "(" + Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?)";
		String[] l_args = { l_text, l_text };
		if (mobileNumbersOnly) {
			// The mobile filter adds a third placeholder, so the argument array is rebuilt with
			// TYPE_MOBILE as a string.
			l_where += " AND " + Phone.TYPE + "=?";
			l_args = new String[] { l_text, l_text, String.valueOf(Phone.TYPE_MOBILE) };
		}
		return contentResolver.query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				l_where, l_args, Phone.DISPLAY_NAME);
	}
}
