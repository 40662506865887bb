/*
 * Colors parts of TextView text and converts color resources to hex strings, through one shared
 * instance. setColoredStringResource and setColoredStringResources resolve resource strings and
 * pass them to applyColorSpans. That method colors them in a copy of the view's text and sets the
 * copy back. setColoredText instead colors text in place on a Spannable set on the view.
 */
package com.mirivio.samsung.android.util;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;

import java.util.Locale;

@SuppressWarnings("PMD")
public class TextColorizer {
	public static TextColorizer INSTANCE = new TextColorizer();
	
	private TextColorizer(){};
	
	/**
	 * Only the first occurrence of each string is colored, and strings that are not found are
	 * skipped.
	 */
	private void applyColorSpans(TextView textView, String[] strings, int colorId) {
		CharSequence text = textView.getText();
		int color = textView.getResources().getColor(colorId);
		
		SpannableString string = new SpannableString(text);
		
		String textString = string.toString();
		
		for (String s: strings) {
			int start = textString.indexOf(s);
			if (start > -1) {
				int end = start + s.length();
				string.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(string, TextView.BufferType.SPANNABLE);
	}
	
	public String getHexColor(int colorId) {
		return getHexColor(colorId, false);
	}

	/**
	 * %08x writes the ARGB int as eight hex digits, negative ints included; without alpha the
	 * first two digits are dropped, so 0xFF336699 gives #336699.
	 */
	public String getHexColor(int colorId, boolean hasAlpha) {
		int color = Application.getAppContext().getResources().getColor(colorId);
		String hexColor = String.format(Locale.US, "%08x", color);
		if(!hasAlpha){ 
			hexColor = hexColor.substring(2);
		}
		return "#" + hexColor;
	}
	
	public void setColoredText(Activity activity, int textViewId, int textViewTextId, int textToColorId, String textToColor){
		TextView at = (TextView) activity.findViewById(textViewId);				
		String fullText = activity.getString(textViewTextId);
		// Setting the text with BufferType.SPANNABLE makes getText return a Spannable that the
		// span below changes in place.
		at.setText(fullText, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) at.getText();
		int start = fullText.indexOf(textToColor);
		if (start == -1){
			start = 0;
		}
		int end = start + textToColor.length();
		str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(textToColorId)), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}
	
	public void setColoredStringResource(TextView textView, int stringResId, int colorId) {
		String[] strings = textView.getResources().getStringArray(stringResId);
		applyColorSpans(textView, strings, colorId);
	}
	
	public void setColoredStringResources(TextView textView, int[] stringIds, int colorId) {
		String[] strings = new String[stringIds.length];
		for (int i = 0; i < stringIds.length; i++) {
			strings[i] = textView.getResources().getString(stringIds[i]).toString();
		}
		applyColorSpans(textView, strings, colorId);
	}
}
