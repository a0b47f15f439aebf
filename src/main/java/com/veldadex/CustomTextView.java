/*
 * TextView whose every constructor applies MyApplication's English typeface, except when the app
 * language is "hi_IN", where the platform default stays.
 */
package com.veldadex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextView();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextView();
	}

	public CustomTextView(Context context) {
		super(context);
		setTextView();
	}

	private void setTextView() {
		String l_lang = MyApplication.APP_LANG;
		if (l_lang == null)
			l_lang = "";
		
		if (!l_lang.equals("hi_IN")) {
			// Loaded in MyApplication.onCreate; a view built before that would receive a null
			// typeface here.
			Typeface l_tf = MyApplication.EN_FONT;
			setTypeface(l_tf);
		}
	}
}
