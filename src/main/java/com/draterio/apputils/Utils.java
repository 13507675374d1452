package com.draterio.apputils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Utils {

	/**
	 * Sets the font that the apps' page headers share.
	 */
	public static void setIFSFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
	}
}
