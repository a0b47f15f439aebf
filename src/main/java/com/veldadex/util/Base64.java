package com.veldadex.util;

/**
 * Web-safe Base64 ('-' and '_' in place of '+' and '/'), on top of android.util.Base64.
 */
public class Base64 {

	public static byte[] encodeWebSafe(byte[] source, boolean doPadding) {
		int l_flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding)
			l_flags |= android.util.Base64.NO_PADDING;
		return android.util.Base64.encode(source, l_flags);
	}
}
