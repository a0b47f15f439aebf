/*
 * Button that swaps in the app's English typeface unless the app language is Hindi, applied from
 * every constructor so XML inflation and creation in code behave alike.
 */
package com.veldadex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButton();
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButton();
	}

	public CustomButton(Context context) {
		super(context);
		setButton();
	}

	private void setButton() {
		String l_lang = MyApplication.APP_LANG;
		// A null language counts as non-Hindi.
		if (l_lang == null)
			l_lang = "";
		
		if (!l_lang.equals("hi_IN")) {
			Typeface l_tf = MyApplication.EN_FONT;
			setTypeface(l_tf);
		}
		
	}
}
