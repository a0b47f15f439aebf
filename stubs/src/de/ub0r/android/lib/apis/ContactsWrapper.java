// Stand-in for ub0r's ContactsWrapper, which is not served here: looks a number up in the
// phone's contacts.
package de.ub0r.android.lib.apis;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsWrapper {
	private static final ContactsWrapper INSTANCE = new ContactsWrapper();

	public static ContactsWrapper getInstance() {
		return INSTANCE;
	}

	public String getNameForNumber(ContentResolver cr, String number) {
		Uri l_uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor l_cursor = cr.query(l_uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (l_cursor == null)
			return null;
		try {
			return l_cursor.moveToFirst() ? l_cursor.getString(0) : null;
		} finally {
			l_cursor.close();
		}
	}
}
