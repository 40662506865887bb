package com.mirivio.samsung.android.util;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class TextFormatter {
	public static TextFormatter INSTANCE = new TextFormatter();
	
	private TextFormatter(){};
	
	/**
	 * "Jane Q Doe" becomes "Doe, Jane Q". Names without a space, or ending in one, are returned
	 * unchanged.
	 */
	private String reverseAuthorName(String name) {
		int lastSpace = name.lastIndexOf(" ");
		if (lastSpace < 0 || lastSpace >= name.length() - 1) {
			return name;
		}
		return name.substring(lastSpace + 1) + ", " + name.substring(0, lastSpace);
	}
	
	public String formatAuthors(String authors) {
		if (authors == null) {
			return "";
		} else {
			// Removes each bracketed part separately: "A [ed], B" becomes "A ,
			// B" before trimming.
			authors = authors.replaceAll("\\[[^\\]]*\\]", "");
		}
		
		if (authors.length() == 0)
		{
			return authors;
		}

		// "John Smith, Ann Lee" becomes "Smith, John; Lee, Ann".
		String[] namesArray = authors.split(",");
		ArrayList<String> namesList = new ArrayList<String>();
		for (int i = 0; i < namesArray.length; ++i) {
			namesList.add(reverseAuthorName(namesArray[i].trim()));
		}
		return TextUtils.join("; ", namesList);
	}
	
	/**
	 * Cuts a string to a number of max characters, not breaking words, and appends the ellipsis string.
	 * @param msg The original message
	 * @param desiredMaxCharacters the maximum number of characters kept from msg
	 * @return msg, shortened if it was longer than desiredMaxCharacters
	 * @throws IllegalArgumentException if msg is null or desiredMaxCharacters is less than 1 
	 */
	public String ellipsize(String msg, int desiredMaxCharacters) {
		if (msg == null || desiredMaxCharacters < 1) {
			throw new IllegalArgumentException(String.format("Invalid msg (%1s) or character limit (%2d) to ellipsize", msg, desiredMaxCharacters));
		} else if (msg.length() > desiredMaxCharacters) {
			// With max 8, "hello big world" clips to "hello bi" and then to "hello" before the
			// ellipsis. A single word with no space is cut mid-word.
			String clippedString = msg.substring(0, desiredMaxCharacters);
			// if possible shorten it further to keep words whole.
			int lastSpace = clippedString.lastIndexOf(" ");
			if (lastSpace != -1) {
				clippedString = clippedString.substring(0, lastSpace);
			}
			msg = clippedString + Application.getAppContext().getString(R.string.ellipsis);
		}
		return msg;
	}

	public String toHyphenatedLocale(Locale locale) {
		// Locale("en", "US") gives "en-US".
		return locale.toString().replace("_", "-");
	}

	/**
	 * Only the first occurrence of each substring is styled.
	 */
	public void applyStyleSpans(Spannable string, String[] subStrings, int typeFaceStyle) {
		String textString = string.toString();
		
		for (String s: subStrings) {
			int start = textString.indexOf(s);
			if (start > -1) {
				int end = start + s.length();
				string.setSpan(new StyleSpan(typeFaceStyle),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
