/*
 * Wraps one SimpleDateFormat built for the default locale; both methods are synchronized because
 * SimpleDateFormat keeps mutable state and is not thread-safe.
 */
package com.mirivio.samsung.android.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
	private DateFormat formatter;
	
	public DateFormatter(String format) {
		this.formatter = new SimpleDateFormat(format);
	}
	
	public synchronized String formatDate(Date date) {
		return formatter.format(date);
	}
	
	public synchronized Date parseDate(String date) throws ParseException {
		return formatter.parse(date);
	}
	
}
