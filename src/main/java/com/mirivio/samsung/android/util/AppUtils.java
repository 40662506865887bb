/*
 * Static helpers shared by the screens: they parse and format timestamps, read a stream into text,
 * set visibility, text and images on views while tolerating nulls, wire the five-tab footer, and
 * prepare storage folders. The GMT helpers build their calendars the same way and share
 * formatIsoCalendar and twoDigits for output. parseDate tries the three ISO formatters in turn,
 * and formatDisplayDate passes its result to the short formatter. setupBottomNavigationFor resets
 * every tab image before highlighting one, then attaches listeners built by
 * createNavigationListenerWithFlag.
 */
package com.mirivio.samsung.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.IKoboActivity;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.screens.phone.AccountPagePhone;
import com.mirivio.samsung.android.screens.phone.Browse;
import com.mirivio.samsung.android.screens.phone.Discover;
import com.mirivio.samsung.android.screens.phone.ImReading;
import com.mirivio.samsung.android.screens.phone.SearchPage;
import com.mirivio.samsung.android.views.ViewTagObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;
	public static final String SHORT_DATE_PATTERN = "MMM dd, yyyy";
	public static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String ISO_DATE_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SS";
	public static final String ISO_DATE_MILLIS_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSZ";
	
	private static final String TAG =AppUtils.class.getSimpleName(); 
	private static final DateFormatter ISO_DATE_FORMAT = 
			new DateFormatter(ISO_DATE_PATTERN);
	private static final DateFormatter SHORT_DATE_FORMAT = 
			new DateFormatter(SHORT_DATE_PATTERN);
	/**
	 * parseDate tries this formatter first, then the millis one, then the plain one.
	 */
	private static final DateFormatter ISO_ZONED_FORMAT = 
			new DateFormatter(ISO_DATE_MILLIS_ZONE_PATTERN);
	private static final DateFormatter ISO_MILLIS_FORMAT = 
			new DateFormatter(ISO_DATE_MILLIS_PATTERN);
	
	
	/**
	 * Walks the spine in order and returns the position of the first item whose full path contains
	 * the substring. Items with a null path are skipped but still counted. A miss, or a null
	 * string or list, also returns 0, the same value as a match at the first item.
	 */
	public static int indexOfItemContaining(String containingStr, 
			ArrayList<EPubItem> spine) 
	{
		int index = 0;
		if ((containingStr != null) && (spine != null)) {
			for (EPubItem item : spine) {
				String itemFullPath = item.getFullPath(); 
				if ((itemFullPath != null) && (itemFullPath.contains(containingStr))) {
					return index;
				}
				index++;
			}
		}
		return 0;
	}

	public static long parseDateToMillis(String dateTimeString, String dateTimeZone) {
		long toTime;
		
		GregorianCalendar toDate = new GregorianCalendar(
			    TimeZone.getTimeZone(dateTimeZone),
			    new Locale("en", "US", "POSIX"));
		
		try {
			toDate.set(GregorianCalendar.YEAR, Integer.parseInt(dateTimeString
					.substring(0, 4)));
			toDate.set(GregorianCalendar.MONTH, Integer
					.parseInt(dateTimeString.substring(5, 7)) - 1);
			toDate.set(GregorianCalendar.DATE, Integer.parseInt(dateTimeString
					.substring(8, 10)));
			toDate.set(GregorianCalendar.HOUR_OF_DAY, Integer
					.parseInt(dateTimeString.substring(11, 13)));
			toDate.set(GregorianCalendar.MINUTE, Integer
					.parseInt(dateTimeString.substring(14, 16)));
			toDate.set(GregorianCalendar.SECOND, Integer
					.parseInt(dateTimeString.substring(17, 19)));
			// The calendar starts at the current instant, so without this line the result would
			// carry the clock's milliseconds. Out-of-range fields such as minute 75 roll into the
			// next hour instead of throwing.
			toDate.set(GregorianCalendar.MILLISECOND, 0);
			toTime = toDate.getTimeInMillis();
		} catch (Exception e) {
			// A string shorter than 19 characters or a non-numeric field ends here and yields 0,
			// the epoch.
			Log.e(TAG, "parseDateStringToDate - Cannot parse given date String", e);
			toTime = 0L;
		}
		return toTime;
	}
	
	/**
	 * A tap on the tab of the screen already showing is ignored unless that screen reports busy.
	 */
	public static View.OnClickListener createNavigationListener( final Activity activity, final Class<?> targetActivityClass ) {
		return createNavigationListenerWithFlag(activity, targetActivityClass, false);
	}

	/**
	 * The activity must implement IKoboActivity. The cast runs at click time, so a mismatch only
	 * shows on the first tap.
	 */
	private static View.OnClickListener createNavigationListenerWithFlag(
			final Activity activity, final Class<?> targetActivityClass, final boolean alwaysStart) 
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IKoboActivity activity2 = (IKoboActivity) activity;
				// Starts the target when forced, when moving to a different screen, or when the
				// current screen is busy.
				if (alwaysStart || !activity.getClass().equals(targetActivityClass) || activity2.isBusy()) {
					Intent intent = new Intent(activity, targetActivityClass);
					intent.putExtra(TabPage.EXTRA_FROM_FOOTER, true);
					intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
					// If an instance of the target already exists, it is brought forward instead
					// of a new one being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			}

		};
	}
	
	/**
	 * Lazily attaches a fresh ViewTagObject on first use. If the tag was already set to another
	 * type, the cast throws.
	 */
	public static ViewTagObject getViewTag(View view) {
		if (view.getTag() == null) {
			view.setTag(new ViewTagObject());
		}

		return (ViewTagObject) view.getTag();
	}
	

	public static String currentUtcTimestamp() {
		GregorianCalendar now = new GregorianCalendar(
			    TimeZone.getTimeZone("GMT"),
			    new Locale("en", "US", "POSIX"));
		return formatIsoCalendar(now);
	}
	
	/**
	 * Left-pads for the ISO layout: 7 becomes "07", while 12 passes through unchanged.
	 */
	private static String twoDigits(int value) {
		StringBuffer sb = new StringBuffer();
		if (value < 10) {
			sb.append("0");
		}
		sb.append(value);
		return sb.toString();
	}
	
	/**
	 * The sub-second part is lost because formatIsoCalendar always writes ".00".
	 */
	public static String formatUtcMillis(long millis) {
		GregorianCalendar date = new GregorianCalendar(
			    TimeZone.getTimeZone("GMT"),
			    new Locale("en", "US", "POSIX"));
		date.setTimeInMillis(millis);
		return formatIsoCalendar(date);
	}
	
	/**
	 * Appends '\n' after each line, so "\r\n" endings become "\n" and a non-empty result always
	 * ends in a newline. Bytes are decoded with the platform default charset. On a read error, the
	 * text gathered so far is returned. The stream is closed in every case, so callers must not
	 * use it afterwards.
	 */
	public static String readStream( InputStream stream ) {
		// TODO we could propagate further up any exceptions instead of swallowing here
		BufferedReader br = new BufferedReader( new InputStreamReader( stream ) );
		StringBuilder content = new StringBuilder();
		String line;
		try {
			while ( null != ( line = br.readLine() ) ) {
				content.append( line + '\n' );
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}	
		}
		return content.toString();
	}
	
	/**
	 * Input in any layout parseDate accepts is shown with the short pattern; input that does not
	 * parse shows the literal "Unknown".
	 */
	public static String formatDisplayDate(String sourceDateStr) {
		Date sourceDate = parseDate(sourceDateStr);
		String output = (sourceDate == null) 
				? "Unknown"
				: SHORT_DATE_FORMAT.formatDate(sourceDate);
		return output;
	}

	/**
	 * Calendar month 2 prints as "03". The year is not padded. ".00Z" is appended whatever the
	 * calendar's milliseconds or zone, which is why both callers pass GMT calendars.
	 */
	private static String formatIsoCalendar(GregorianCalendar calendar) {
		return new StringBuffer()
				.append(calendar.get(Calendar.YEAR))
				.append("-")
				.append(twoDigits(calendar.get(Calendar.MONTH) + 1))
				.append("-")
				.append(twoDigits(calendar.get(Calendar.DATE)))
				.append("T")
				.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
				.append(":")
				.append(twoDigits(calendar.get(Calendar.MINUTE)))
				.append(":")
				.append(twoDigits(calendar.get(Calendar.SECOND)))
				.append(".00Z")
				.toString();
	}

	public static void setVisibilityById(Activity activity, int viewId, int visibility) {
		if (activity != null) {
			View view = activity.findViewById(viewId);
			AppUtils.setVisibility(view, visibility);
		}
	}
	
	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setChildVisibility(View parentView, int childViewId, int visibility) {
		if (parentView != null) {
			View view = parentView.findViewById(childViewId);
			AppUtils.setVisibility(view, visibility);
		}
	}
	
	public static void setChildVisibilityAndText(View parentView, int childViewId, int visibility, String text) {
		if (parentView != null) {
			View view = parentView.findViewById(childViewId);
			setVisibilityAndText(view, visibility, text);
		}
	}

	/**
	 * Visibility applies to any view, but text only to a TextView or a subclass of it; other views
	 * ignore the text.
	 */
	public static void setVisibilityAndText(View view, int visibility, String text) {
		if (view != null) {
			view.setVisibility(visibility);
			if (view instanceof TextView) {
				((TextView)view).setText(text);
			}
		}
	}
	
	public static void setImageResource(ImageView imageView, int resourceId) {
		if (imageView != null) {
			imageView.setImageResource(resourceId);
		}
	}

	public static void setImageLevelAndVisibility(ImageView imageView, int visibility, int level) {
		if (imageView != null) {
			imageView.setVisibility(visibility);
			imageView.setImageLevel(level);
		}
	}
	
	public static void setupBottomNavigation(LinearLayout parentView, Activity activity) {
		setupBottomNavigationFor(parentView, activity, activity.getClass());	
	}
	
	/**
	 * Assumes all five footer ImageViews exist under parentView; a missing one throws on first
	 * use. Every tab is reset to its default image first, so exactly one highlighted image remains
	 * after the branch below.
	 */
	public static void setupBottomNavigationFor(LinearLayout parentView, Activity activity, Class<?> callerClass) {
		// App Footer
		ImageView reading = ( ImageView ) parentView.findViewById( R.id.dc );
		ImageView discover = ( ImageView ) parentView.findViewById( R.id.bf );
		ImageView browse = ( ImageView ) parentView.findViewById( R.id.ag );
		ImageView search = ( ImageView ) parentView.findViewById( R.id.fB );
		ImageView account = ( ImageView ) parentView.findViewById( R.id.i );

		account.setVisibility(DeviceInfo.instance.getViewportFlagValue());
		
		// set default stateful images
		reading.setImageResource( R.drawable.R );
		discover.setImageResource( R.drawable.M);
		browse.setImageResource( R.drawable.H );
		search.setImageResource( R.drawable.Z);
		account.setImageResource( R.drawable.A);

		// A null caller is treated as Browse, while an unknown class reaches the last branch.
		if (callerClass == null) {
			callerClass = Browse.class; 
		}
		
		// handle stateful image updates, to show selected tab
		if ( callerClass.equals(Discover.class) ) {
			discover.setImageResource( R.drawable.L);
			discover.requestFocus();
		} else if ( callerClass.equals(ImReading.class) ) {
			reading.setImageResource( R.drawable.Q);
			reading.requestFocus();
		} else if ( callerClass.equals(AccountPagePhone.class) ) {
			account.setImageResource( R.drawable.z);
			account.requestFocus();
		} else if ( callerClass.equals(Browse.class) ) {
			browse.setImageResource( R.drawable.G );
			browse.requestFocus();
		} else if ( callerClass.equals(SearchPage.class)  ) {
			search.setImageResource( R.drawable.Y);
			search.requestFocus();
		} else {
			// defaulting to ImReading, if no activity matches
			reading.setImageResource(R.drawable.Q);
			reading.requestFocus();
		}
		
		// set similar listener to the entire tab bar
		reading.setOnClickListener( createNavigationListener ( activity, ImReading.class ) );
		discover.setOnClickListener( createNavigationListener ( activity, Discover.class ) );
		browse.setOnClickListener( createNavigationListener ( activity, Browse.class ) );
		// Search always starts, so a tap on it from the search screen itself relaunches the screen
		// instead of being ignored.
		search.setOnClickListener( createNavigationListenerWithFlag ( activity, SearchPage.class , true) );
		account.setOnClickListener( createNavigationListener ( activity, AccountPagePhone.class ) );
	}

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
	
	/**
	 * getTimeInMillis counts from the epoch, so the zone and locale chosen here do not change the
	 * value.
	 */
	public static long currentUtcMillis() {
		GregorianCalendar currentDate = new GregorianCalendar(
			    TimeZone.getTimeZone("GMT"),
			    new Locale("en", "US", "POSIX")); 
		return currentDate.getTimeInMillis();
	}
	
	/**
	 * The first pattern that parses wins. When all three fail, a warning is logged and null is
	 * returned.
	 */
	public static Date parseDate(String dateStr) {
		Date result = null;
		try {
			result = ISO_ZONED_FORMAT.parseDate(dateStr);
		} catch (ParseException e1) {
			try {
				result = ISO_MILLIS_FORMAT.parseDate(dateStr);
			} catch (ParseException e2) {
				try {
					result = ISO_DATE_FORMAT.parseDate(dateStr);
				} catch (ParseException e3) {
					Log.w(TAG, "Date parsing failed", e2);
				}
			}
		}
		return result;
	}
	
	/**
	 * Ratings 1 to 5 each select their own drawable; 0, negatives and values above 5 use the
	 * default one. Unlike setImageResource, this method does not tolerate a null imageView.
	 */
	public static void setStarRating(ImageView imageView, int rating) { 
		int level;
		switch(rating) {
		case 1:
			level = R.drawable.fq;
			break;
		case 2:
			level = R.drawable.fr;
			break;
		case 3:
			level = R.drawable.fs;
			break;
		case 4:
			level = R.drawable.ft;
			break;
		case 5:
			level = R.drawable.fu;
			break;
		default:
			level = R.drawable.fp; 
			break;
		}
		imageView.setImageResource(level);
	}

	public static long parseGmtDateToMillis(String dateTimeString) {
		return parseDateToMillis(dateTimeString, "GMT");
	}

	/**
	 * Does nothing unless external storage is mounted. The epub and image folders are created only
	 * when missing and keep their contents. The update folder is deleted with everything in it and
	 * recreated on each call. The .nomedia path is dataDir with the name appended directly, so
	 * dataDir must end in a separator for the marker to land inside it.
	 */
	public static void createStorageDirectories() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File epubDir = new File(Application.epubDir);
			if (!epubDir.exists()) {
				epubDir.mkdirs();
			}
			File imageDir = new File(Application.imageDir);
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			File updateDir = new File(Application.updateDir);
			if (updateDir.exists()) {
				FileUtils.INSTANCE.deleteTree(updateDir);
			}
			updateDir.mkdirs();
			
			File nomedia = new File(Application.dataDir + ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e("Application startup", "Cannot create .nomedia file", e);
				}
			}
		} 
	}

	/**
	 * The string resource is used as a format pattern and needs one placeholder for the version
	 * name.
	 */
	public static String getVersionLabel() {
		return String.format(Application.getAppContext().getString(R.string.eD), 
				Application.versionName);
	}
}
