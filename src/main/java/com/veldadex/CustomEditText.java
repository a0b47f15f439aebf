/*
 * EditText that applies the shared English typeface from each constructor, leaving the default
 * typeface only when the app language is exactly "hi_IN".
 */
package com.veldadex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEditText();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEditText();
	}

	public CustomEditText(Context context) {
		super(context);
		setEditText();
	}

	private void setEditText() {
		String l_lang = MyApplication.APP_LANG;
		if (l_lang == null)
			l_lang = "";

		// Compared case-sensitively, so "HI_IN" or an empty language also gets the English font.
		if (!l_lang.equals("hi_IN")) {
			Typeface l_tf = MyApplication.EN_FONT;
			setTypeface(l_tf);
		}

	}
}
