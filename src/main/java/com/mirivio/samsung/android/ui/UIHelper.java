/*
 * Gathers the app's shared UI helpers in one singleton: dialogs, toasts, view animations, menu
 * item setup, drawable drawing and the rate-app prompt. Most show methods end in showBuilderDialog
 * or showDialog, which post to the activity's UI thread, skip showing when Application reports no
 * context, and log rather than throw on failure. Two SDK methods are looked up by reflection once,
 * in the constructor, and every use checks for null. Menu methods read the volume's download state
 * and cache level to decide which items are visible and enabled. The rating prompt is gated by
 * sync state, cumulative time and a persisted flag that showRatePrompt sets.
 */
package com.mirivio.samsung.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubScrubber;
import com.mirivio.samsung.android.reading.ReadingState;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.lang.reflect.Method;

public class UIHelper {
	public static final int REQUEST_CODE_LOGIN = 457893;
	/**
	 * ERROR_CODE_RETRY doubles as the request code that showConditionalDialog hands to
	 * showLoginChoice, so a login started there returns to onActivityResult with 900.
	 */
	public static final int ERROR_CODE_RETRY = 900;
	public static final int ERROR_CODE_OFFLINE = 901;
	public static final int ERROR_CODE_UNKNOWN = 902;
	/**
	 * A negative value distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED (0); the reading
	 * options dialog sets it before finishing, so the caller can tell a queued download from an
	 * ordinary close.
	 */
	public static final int RESULT_CODE_DOWNLOAD_QUEUED = -47827834;
	/**
	 * Sent as an empty Handler message by showLoginChoice when the user declines login or cancels
	 * the choice dialog.
	 */
	public static final int MESSAGE_LOGIN_NOT_STARTED = 903;
	
	/**
	 * Anchor for drawDrawable: the given point becomes the drawable's center, or the middle of its
	 * left, top, right or bottom edge.
	 */
	public enum Location {
		Center, Left, Top, Right, Bottom
	};

	private static final String KOBO_PACKAGE = "com.mirivio.android";
	private static final int ANIMATION_DURATION_MS = 750;
	/**
	 * Computed in int arithmetic as 18,000,000 ms, well inside int range, then widened to long;
	 * isTimeToPrompt compares the stored cumulative time against it.
	 */
	private static final long SYNC_INTERVAL_MS = 5 * 60 * 60 * 1000; // 5 hrs
	private static final String LOG_TAG = UIHelper.class.getSimpleName();
	
	/**
	 * Built at class load, so the reflection lookups in the private constructor run once for the
	 * whole app.
	 */
	public static UIHelper INSTANCE = new UIHelper();

	// use reflection to obtain methods only available in newer SDKs
	// if the method isn't found it's set to null and add nullchecks before
	// calling them
	private Method overrideTransitionMethod = null;
	private Method getPointerCountMethod = null;

	/**
	 * Constructor caching reflection calls
	 */
	private UIHelper() {
		// Both lookups go through findMethod, which yields null instead of throwing, so each field
		// holds either a usable Method or null.
		overrideTransitionMethod = findMethod(Activity.class, "overridePendingTransition", Integer.TYPE, Integer.TYPE);
		getPointerCountMethod = findMethod(MotionEvent.class, "getPointerCount");
	}

	/**
	 * @param clazz the class to search a method on
	 * @param name the name of the method
	 * @param params any parameters types
	 * @return the method, or null if not found
	 */
	private Method findMethod(Class<?> clazz, String name, Class<?>... params) {
		Method method = null;
		// getMethod searches public methods, inherited ones included; any exception, such as
		// NoSuchMethodException on an SDK without the method, is swallowed and leaves the result
		// null.
		try {
			method = clazz.getMethod(name, params);
		} catch (Exception e) {
		}
		return method;
	}
	
	/**
	 * Use Android's animation callbacks to defer changes until the animation
	 * ends. 
	 * @param duration the duration to use for the animation
	 * @param animation the animation object
	 * @param handler a call back that receives the newly requested value
	 * @param show the value set in the callback
	 */
	private void configureAnimation(int duration, final Animation animation, final AppearingAnimationHandler handler,
		final boolean show) {
		
		// Both callbacks receive the same show flag: onAppear when the animation starts and
		// onDisappear when it ends, so the handler can apply the visibility change at either
		// point.
		animation.setDuration(duration);		
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// callbacks inform user if/when the set*Ed values will take effect
				handler.onAppear(show);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				handler.onDisappear(show);
			}
		});
	}

	/**
	 * Shows a non-cancelable one-button dialog; the action may be null, and when present it runs
	 * after the dialog is dismissed.
	 */
	private void showDialogWithAction(final Activity activity, int message, int title, final Runnable action) {
		showBuilderDialog(activity, buildActionDialog(activity, message, title, action));
	}
	
	/**
	 * Toast must be created on a thread with a Looper, so this posts to the activity's UI thread
	 * and can be called from background threads; the post does nothing if Application has no
	 * context by the time it runs.
	 */
	private void showToastOnUiThread(final Activity activity, final String text, final int length) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Application.hasAppContext()) {
					showToastWithDuration(text, length);					
				}
			}
		});
	}

	/**
	 * The dialog is not cancelable, so back presses and outside touches cannot close it; the
	 * positive button is the only exit, and it dismisses before running the action so the dialog
	 * is already closed if the action finishes the activity.
	 */
	private AlertDialog.Builder buildActionDialog(final Activity activity, int message, int title, final Runnable action) {
		return new AlertDialog.Builder(activity)
			.setMessage(activity.getString(message))
			.setPositiveButton(R.string.dP, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (action != null) {
						action.run();
					}
				}
			})
			.setIcon(R.drawable.aR)
			.setTitle(title)
			.setCancelable(false);
	}

	/**
	 * Used by showFinishDialog and buildVolumeErrorDialog; pressing the button finishes the given
	 * activity.
	 */
	private AlertDialog.Builder buildFinishDialog(final Activity activity, int message, int title) {
		return buildActionDialog(activity, message, title, new Runnable() {
			@Override
			public void run() {
				activity.finish();				
			}
		});
	}
	
	/**
	 * Posts to the UI thread and then calls showDialog, which posts again; runOnUiThread runs at
	 * once when already on the UI thread, so the second hop adds no delay there.
	 */
	private void showMessageDialog(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog comes from DeviceUiConfig and gets only a negative button, which just
				// dismisses it.
				AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(activity);
				dialog.setMessage(message);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.dP), new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				showDialog(activity, dialog);
			}
		});
	}
	
	/**
	 * Returns the dialog unshown; the caller chooses when to show and dismiss it.
	 */
	private ProgressDialog createProgressDialog(Activity activity, int message) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDialog;
	}

	/**
	 * Only ever makes items visible and never hides any, so the menu's items need to start hidden
	 * for these rules to decide what appears.
	 */
	private void setupMenuVisibility(Menu menu, VolumeInfo volume) {
		// The unhide item is shown for any hidden volume, whatever its cache level.
		if (volume.isHidden()) {
			/* HIDDEN TITLES */
			MenuItem unhideBook = menu.findItem(R.id.ah);
			unhideBook.setVisible(true);
		}
		
		// A missing cache entry yields 0, which falls to the default branch along with every level
		// other than 2 and 3.
		int level = EpubCacheManager.getInstance().getLevelOrZero(volume.getId());
		switch (level) {
			// Level 2: delete unless hidden, plus a resume item for purchased volumes, retitled
			// with the in-progress string when isInProgress is true.
			case 2:
				if (!volume.isHidden()) {
					MenuItem delete = menu.findItem(R.id.U);
					delete.setVisible(true);						
				}
				// IN PROGRESS OPTION
				if (!volume.isNotPurchased()) {
					MenuItem resumeBook = menu.findItem(R.id.fg);
					resumeBook.setVisible(true);
					if (volume.isInProgress()) {
						resumeBook.setTitle(R.string.hN);
					}
				}
				break;

			// Level 3 shows only the download item, with no delete option, whether or not the
			// volume is hidden or purchased.
			case 3:
				// IN PROGRESS OPTION
				MenuItem downloadOption = menu.findItem(R.id.ff);
				downloadOption.setVisible(true);
				if (volume.isInProgress()) {
					downloadOption.setTitle(R.string.hN);
				}
				break;

			// Any other level: delete unless hidden, plus the save-cover item, but only for
			// purchased side-loaded volumes.
			default:
				if (!volume.isHidden()) {
					MenuItem delete = menu.findItem(R.id.U);
					delete.setVisible(true);						
				}
			
				if ((!volume.isNotPurchased()) && volume.getContentOrigin() == ContentOrigin.SIDE_LOADED) {
					MenuItem saveCoverToSDCard = menu.findItem(R.id.W);
					saveCoverToSDCard.setVisible(true);
				}
		}
	}
	   
    /**
     * All three must hold: sync enabled, cumulative time above 18,000,000 ms, and the rating
     * dialog not yet shown; for example 18,000,001 ms with sync on and the flag false gives true,
     * while exactly 18,000,000 ms gives false.
     */
    private boolean isTimeToPrompt() {
        return HttpServerApi.getInstance().isSyncEnabled()
        		&& (SettingsImpl.getInstance().getCumulativeTime() > SYNC_INTERVAL_MS)
        		&& (!SettingsImpl.getInstance().hasShowedRateAppDialog());
    }
	
	/**
	 * Returns -1 when the method was not found at construction or the reflective call throws, so
	 * callers can tell an unknown count from a real one.
	 */
	public int getPointerCount(MotionEvent event) {
		int result = -1;
		if (getPointerCountMethod != null) {
			try {
				result = (Integer) getPointerCountMethod.invoke(event);
			} catch (Exception e) {
				Log.e(LOG_TAG, "calling event.getPointerCount()", e);
			}
		}
		return result;
	}

	/**
	 * Builds but does not show the dialog; with a null navigationLogic the trailing triggerAction
	 * call is skipped, and reader is only used when navigationLogic is non-null.
	 */
	public AlertDialog.Builder buildReadingOptionsDialog(final Activity activity,
		final VolumeInfo volume,
		final EPubScrubber navigationLogic, 
		final ReadingState reader) {
		
		String msg = activity.getString(R.string.aQ);
		
		final TextView titleView = new TextView(activity);
		titleView.setText(msg);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleView.setTextSize(20);
		
		return new AlertDialog.Builder(activity)
			.setCustomTitle(titleView)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			})
			.setItems(new String[] {
				activity.getString(R.string.aO),
				activity.getString(R.string.dD) },
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 1 dismisses; index 0 queues the volume at level 3, sets
					// RESULT_CODE_DOWNLOAD_QUEUED and finishes the activity.
					if (which == 1) { 
						// Cancel
						dialog.dismiss();
					} else if (which == 0) { 
						// Download Content
						DownloadManager downloader = DownloadManager.getInstance();
						
						// enqueue full
						downloader.enqueueWithLevel(volume.getId(), volume.getImageId(), 3);

						activity.setResult(RESULT_CODE_DOWNLOAD_QUEUED);
						activity.finish();
					}

					// Runs after either choice, once that choice's own work is done.
					if (navigationLogic != null) {
						navigationLogic.triggerAction(reader);
					}
				}
		 	});
	}

	/**
	 * Same shape as buildReadingOptionsDialog, but the first item starts a purchase through
	 * DeviceUiConfig with contentType, and its label joins a string resource and the volume title
	 * with a space.
	 */
	public AlertDialog.Builder buildItemOptionsDialog(final Activity activity,
			final VolumeInfo volume, final EPubScrubber navigationLogic,
			final ReadingState reader, final String contentType) {

		final TextView titleView = new TextView(activity);
		titleView.setText(R.string.ih);

		titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleView.setTextSize(20);

		return new AlertDialog.Builder(activity)
			.setCustomTitle(titleView)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			})
			.setItems(new String[] {
				activity.getString(R.string.V) + " " + volume.getTitle(), 
				activity.getString(R.string.dD) 
			},
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which == 1) { 
						// CANCEL
						dialog.dismiss();
					} else if (which == 0) {
						DeviceUiConfig.instance.startPurchase(activity, volume.getId(), contentType);
					}

					if (navigationLogic != null) {
						navigationLogic.triggerAction(reader);
					}
				}
		});
	}

	/**
	 * Both runnables are run without a null check, so both must be non-null; the dialog is
	 * returned unshown for the caller to display.
	 */
	public AlertDialog showConfirmDialog(final Activity activity, final Runnable onNegative, final Runnable onPositive) {
		String title = activity.getString(R.string.ib);
		String message = activity.getString(R.string.ia);
		AlertDialog alertDialog = DeviceUiConfig.instance.createAlertDialog(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(true);
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.hZ), new DialogInterface.OnClickListener() {							
			public void onClick(DialogInterface dialog, int which) {
				onPositive.run();
				dialog.dismiss();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.ic), new DialogInterface.OnClickListener() {							
			public void onClick(DialogInterface dialog, int which) {
				onNegative.run();
				dialog.dismiss();
			}
		});

		// cancelling the dialog acts like the positive button
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// dismiss() from the button handlers does not fire this listener, so onPositive runs
			// once per close whichever path is taken.
			public void onCancel(DialogInterface dialog) {
				onPositive.run();
			}
		});

		return alertDialog;
	}
	
	/**
	 * Helper to create a key listener that consumes the search key
	 */
	public DialogInterface.OnKeyListener createMenuKeyListener() {
		// Only KEYCODE_SEARCH returns true and is consumed; every other key falls through to the
		// dialog's normal handling.
		return new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent keyEvent) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		};
	}	
	
	/**
	 * @param handler receiver of callback messages about the last attempt to change visibility
	 * @param show this animation will show the view
	 * @return the fade animation object
	 */
	public AlphaAnimation createFadeAnimation(AppearingAnimationHandler handler, boolean show) {
		// Hiding fades alpha from 1 to 0 and showing from 0 to 1, each over ANIMATION_DURATION_MS,
		// 750 ms.
		AlphaAnimation alphaAnimation = null;
		if (!show) {
			alphaAnimation = new AlphaAnimation(1, 0);
		} else {
			alphaAnimation = new AlphaAnimation(0, 1);
		}
		configureAnimation(ANIMATION_DURATION_MS, alphaAnimation, handler, show);
		return alphaAnimation;
	}
	
	/**
	 * @param handler receiver of callback messages about the last attempt to change visibility
	 * @param config the translation configuration
	 * @return a new translation used to move a view into or out of view
	 */
	public TranslateAnimation createTranslateAnimation(AppearingAnimationHandler handler, TranslationAnimationConfig config) {
		// With RELATIVE_TO_SELF the config values are fractions of the view's own size, so startX
		// 0 and endX 1 on a 200 px wide view slides it 200 px to the right.
		TranslateAnimation animation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, config.getStartX(),
			Animation.RELATIVE_TO_SELF, config.getStartY(),
			Animation.RELATIVE_TO_SELF, config.getEndX(),
			Animation.RELATIVE_TO_SELF, config.getEndY());
		
		// Duration comes from the config rather than ANIMATION_DURATION_MS, and isShowing supplies
		// the flag passed to the handler.
		configureAnimation(config.getDurationMillis(), animation, handler, config.isShowing());
		return animation;
	}
	
	/**
	 *  shows a short toast 
	 */
	public void showToastResource(int id) {
		// Resolves the string through the application context, so no activity is needed, but the
		// caller must already be on a thread that can show toasts; showToastForResource is the
		// variant that posts to the UI thread.
		showToastWithDuration(Application.getAppContext().getString(id), Toast.LENGTH_SHORT);
	}

	public void showToastResourceWithDuration(int resourceId, int duration) {
		showToastWithDuration(Application.getAppContext().getString(resourceId), duration);
	}
	
	/**
	 * Prevents animated transitions
	 */
	public void skipTransition(Activity activity) {
		// Zero for both resource ids means no enter or exit animation; when the method was not
		// found the call is skipped and the default transition plays.
		if (overrideTransitionMethod != null) {
			try {
				overrideTransitionMethod.invoke(activity, 0, 0);
			} catch (Exception e) {
				Log.e(LOG_TAG, "calling override pending transition", e);
			}
		}
	}

	/**
	 * Shows the string in a one-button dialog through showMessageDialog and can be called from any
	 * thread.
	 */
	public void showMessageResource(Activity activity, int resourceId) {
		showMessageDialog(activity, activity.getString(resourceId));
	}

	/**
	 * A dialog that finishes its activity on any close
	 */
	public void showFinishDialog(Activity activity, int message, int title) {
		showBuilderDialog(activity, buildFinishDialog(activity, message, title));
	}

	/**
	 * Helper to create and show a dialog on the UI thread
	 * @param activity the dialog's owner
	 * @param builder used to create the dialog
	 */
	public void showBuilderDialog(final Activity activity, final AlertDialog.Builder builder) {
		// Both create() and showing happen on the UI thread; if create() throws, the failure is
		// logged and nothing is shown.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog dialog = builder.create();
					showDialog(activity, dialog);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Building a dialog failed!", e);
				}
			}
		});
	}

	/**
	 * Helper to show a dialog on the UI thread
	 * @param activity the dialog's owner
	 * @param dialog a dialog to show
	 */
	public void showDialog(final Activity activity, final Dialog dialog) {
		// The hasAppContext check happens when the post runs, not when this is called, and any
		// exception from show() is logged instead of reaching the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Application.hasAppContext()) {
						dialog.show();
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Showing a dialog failed!", e);
				}
			}
		});
	}	

	/**
	 * Passes null navigation logic and reader, so picking an item performs only that item's dialog
	 * action.
	 */
	public void showBookOptions(Activity activity, VolumeInfo volume) {
		showBuilderDialog(activity, buildReadingOptionsDialog(activity, volume, null, null));
	}

	public void showBookOptionsFor(final Activity activity,
			final VolumeInfo volume, final String contentType) {

		showBuilderDialog(activity,
				buildItemOptionsDialog(activity, volume, null, null, contentType));
	}

	/**
	 * The error string is read only for the log line; the dialog's message comes from
	 * DeviceUiConfig's status label for the volume, and closing it finishes the activity.
	 */
	public void showVolumeError(final Activity activity, String volumeId) {
		String message = activity.getString(R.string.I);
		Log.e(LOG_TAG, String.format("%s for volume %s", message, volumeId));
		showBuilderDialog(activity, buildVolumeErrorDialog(activity, volumeId));
	}

	public void showDeleteConfirm(Activity activity, final String itemId, final TabPage.TabItemDeleteTask task) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.cJ)
			.setPositiveButton(R.string.dP, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// FIRE THE ASYNCHRONOUS CALL
					AsyncTask.Status status = task.getStatus();
					// AsyncTask throws if execute is called while RUNNING or after FINISHED, so
					// only a PENDING task is started and repeated taps on the button do nothing.
					if ((status != AsyncTask.Status.RUNNING) && (status != AsyncTask.Status.FINISHED)) {
						task.execute(itemId);
					}
				}
			})
			.setNegativeButton(R.string.aa, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		showBuilderDialog(activity, builder);
	}

	/**
	 * Goes through showConditionalDialog with a null handler, so it either offers login or starts
	 * a purchase, and does nothing for a demo user.
	 */
	public void showTitledMessage(Activity activity, String privateTitle,
			String message) {
		showConditionalDialog(activity, privateTitle, message, null);
	}

	public void showLoginChoice(final Activity activity, String message,
			final String privateTitle, final int requestCode, final Handler handler) {
		// privateTitle travels to Login as the volume id extra, together with the calling
		// activity's class, so both are available to the login screen.
		showBuilderDialog(activity,
			new AlertDialog.Builder(activity)
				.setTitle(message)
				.setItems(
					new String[] {
						activity.getString(R.string.hq),
						activity.getString(R.string.hr) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Index 1 notifies the handler, if any, and dismisses; index 0 starts
							// Login for a result with requestCode.
							if (which == 1) {
								if (handler != null) {
									handler.sendEmptyMessage(MESSAGE_LOGIN_NOT_STARTED);									
								}
								
								dialog.dismiss();
							} else if (which == 0) {
								Intent intent = new Intent(activity, Login.class);
								intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
								intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, privateTitle);
								activity.startActivityForResult(intent, requestCode);
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
					// The handler receives MESSAGE_LOGIN_NOT_STARTED when the user picks the second
					// item or backs out. It is not sent when the user picks login, because then the
					// result comes back through onActivityResult with requestCode.
					public void onCancel(DialogInterface dialog) {
						if (handler != null) {
							handler.sendEmptyMessage(MESSAGE_LOGIN_NOT_STARTED);
						}
					}
				}));
	}

	/**
	 * Demo users get nothing; a missing or anonymous account gets the login choice with
	 * ERROR_CODE_RETRY as its request code, and a signed-in account goes straight to purchase,
	 * with message passed as the content type.
	 */
	public void showConditionalDialog(Activity activity, String privateTitle,
			String message, Handler handler) {
		if (!Application.hasDemoUser()) {
			UserAccount account = ContentRepository.getInstance().getCurrentUser();
			if ((account == null) || account.isAnonymous()) {
				showLoginChoice(activity, activity.getString(R.string.eJ), privateTitle, ERROR_CODE_RETRY, handler);
			} else {
				DeviceUiConfig.instance.startPurchase(activity, privateTitle, message);
			}
		}
	}

	/**
	 * Draws the drawable at its intrinsic size, anchored at the given point
	 * according to the location; drawables without an intrinsic size are skipped.
	 */
	public void drawDrawable(Canvas canvas, Drawable drawable, Location location, int left, int top) {
		Rect rect = new Rect();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		int intrinsicWidth = drawable.getIntrinsicWidth();
		// Drawables report -1 when they have no intrinsic size, which skips drawing; a size of 0
		// passes and draws into empty bounds.
		if (intrinsicHeight >= 0 && intrinsicWidth >= 0) {
			switch (location) {
				// Example: a 40x20 drawable at (100, 50) with Center gets left 80 and top 40, so
				// its bounds span 80 to 120 across and 40 to 60 down; odd sizes lose the remainder
				// when halved.
				case Center:
					left -= intrinsicWidth / 2;
					top -= intrinsicHeight / 2;
					break;
				case Left:
					top -= intrinsicHeight / 2;
					break;
				case Top:
					left -= intrinsicWidth / 2;
					break;
				case Right:
					left -= intrinsicWidth;
					top -= intrinsicHeight / 2;
					break;
				case Bottom:
					left -= intrinsicWidth / 2;
					top -= intrinsicHeight;
					break;
				default:
					break;
			}
			// Bounds keep the intrinsic width and height, so the drawable is never scaled.
			rect.left = left;
			rect.right = intrinsicWidth + rect.left;
			rect.top = top;
			rect.bottom = intrinsicHeight + rect.top;
			drawable.setBounds(rect);
			drawable.draw(canvas);
		}
	}

	public void setupShareMenu(Menu menu, final Activity activity, final VolumeInfo volume, final Highlight highlight) {
		setupShareMenuWithCallback(menu, activity, volume, highlight, null);
	}

	/**
	 * Both share items must exist in the menu. The second reads highlight.getStartingText(), so
	 * highlight must be non-null when it is clicked; the optional callback runs after each post,
	 * and returning true marks the click handled.
	 */
	public void setupShareMenuWithCallback(Menu menu, final Activity activity, final VolumeInfo volume, final Highlight highlight, final Runnable callback) {
		MenuItem facebook = menu.findItem(R.id.fJ);
		facebook.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				FacebookManager.INSTANCE.postToWall(activity, volume, highlight);
				if (callback != null) {
					callback.run();
				}
				return true;
			}
		});
	
		facebook = menu.findItem(R.id.fK);
		facebook.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				FacebookManager.INSTANCE.postStatus(activity, highlight.getStartingText());
				if (callback != null) {
					callback.run();
				}
				return true;
			}
		});
	}

	/**
	 * Visibility comes from setupMenuVisibility; then the five volume items are enabled only when
	 * the volume's download state is not busy, so during a download they can be visible but
	 * unusable.
	 */
	public void updateMenu(Menu menu, VolumeInfo volume) {
		setupMenuVisibility(menu, volume);
		
		boolean complete = !DownloadManager.getInstance().getState(volume.getId()).isBusy();
		menu.findItem(R.id.ah).setEnabled(complete);
		menu.findItem(R.id.U).setEnabled(complete);
		menu.findItem(R.id.W).setEnabled(complete);
		menu.findItem(R.id.fg).setEnabled(complete);
		menu.findItem(R.id.ff).setEnabled(complete);
	}

	public void removeAndShowLibrary(final VolumeInfo volume) {
		new AsyncAction() {
			@Override
			protected void runInBackground() {
				// Covers are removed before LibraryBase activities are notified with FROM_LOCAL,
				// so the notification comes after the repository change.
				ContentRepository.getInstance().removeCovers(volume);
				ActivitiesManager.instance.notifyActivities(LibraryBase.class, ContentSource.FROM_LOCAL);
			}
		};
	}

	public void showToast(String string) {
		showToastWithDuration(string, Toast.LENGTH_SHORT);		
	}

	/**
	 * The toast is centered and shifted vertically by the R.dimen.ck dimension; the int cast drops
	 * any fractional pixel.
	 */
	public void showToastWithDuration(String string, int duration) {
		Toast toast = Toast.makeText(Application.getAppContext(), string, duration);
		toast.setGravity(Gravity.CENTER, 0, (int)Application.getAppContext().getResources().getDimension(R.dimen.ck));
		try {
			if (Application.hasAppContext()) {
				toast.show();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Showing a toast failed!", e);
		}
	}

	/**
	 * The message resource is chosen by DeviceUiConfig for this volume; the returned builder
	 * finishes the activity when its button is pressed.
	 */
	public AlertDialog.Builder buildVolumeErrorDialog(final Activity activity, String volumeId) {
		int message = DeviceUiConfig.instance.getContentStatusLabel(volumeId);
		return buildFinishDialog(activity, message, R.string.K);
	}

	/**
	 * Toast form of the generic error; showGenericErrorDialog shows the same string in a dialog.
	 */
	public void showGenericError() {
		showToastResource(R.string.k);
	}
	
	public void showGenericErrorDialog(final Activity activity) {
		showErrorMessage(activity, R.string.k);
	}	

	/**
	 * Non-cancelable dialog with a fixed default title and no follow-up action.
	 */
	public void showErrorMessage(Activity activity, int message) {
		int defaultTitle = R.string.bt;
		showDialogWithAction(activity, message, defaultTitle, null);
	}

	/**
	 * Unlike showToastResourceWithDuration, this posts to the activity's UI thread, so it can be
	 * called from background threads.
	 */
	public void showToastForResource(Activity activity, int id, int duration) {
		showToastOnUiThread(activity, Application.getAppContext().getString(id), duration);
	}

	/**
	 * updateExtraMenu changes items only while the download is idle; after that the continue item
	 * appears when the download is paused, and the market item is shown in every case.
	 */
	public void updateMenuWithExtras(Menu menu, VolumeInfo volume) {
		updateExtraMenu(menu, volume);
		final DownloadManager download = DownloadManager.getInstance();

		if (download.getState(volume.getId()).isPaused()) {
			MenuItem continueOption = menu.findItem(R.id.bd);
			continueOption.setVisible(true);	
		}

		MenuItem marketOption = menu.findItem(R.id.fH);
		marketOption.setVisible(true);		
	}

	/**
	 * Returns Configuration.orientation from the application context, such as ORIENTATION_PORTRAIT
	 * or ORIENTATION_LANDSCAPE.
	 */
	public int getOrientation() {
		return Application.getAppContext().getResources().getConfiguration().orientation;		
	}

	public void showInfoDialog(Activity activity) {
		showBuilderDialog(activity,
				new AlertDialog.Builder(activity)
				.setTitle(R.string.da)
				.setMessage(R.string.cZ)
				.setPositiveButton(R.string.dP, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}));
	}

	/**
	 * Uses the activity's managed dialogs, so the activity's onCreateDialog must handle this id.
	 */
	public void showDialogById(final Activity activity, final int id) {	
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (Application.hasAppContext()) {
						activity.showDialog(id);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Showing a dialog failed!", e);
				}
			}
		});
	}

	public void updateExtraMenu(Menu menu, VolumeInfo volume) {
		final DownloadManager download = DownloadManager.getInstance();
		// Nothing changes unless the download is idle; the export item may be absent from the
		// menu, hence the null check.
		if (download.getState(volume.getId()).isIdle()) {
			setupMenuVisibility(menu, volume);
			MenuItem exportOption = menu.findItem(R.id.gS);
			if (exportOption != null) {
				exportOption.setVisible(true);				
			}
		} 		
	}

	public ProgressDialog createLoadingDialog(Activity activity) {
		return createProgressDialog(activity, R.string.cY);
	}

	public Intent createMarketIntent() {
		// Builds a store details link for the package constant; hasMarketApp checks whether any
		// activity can handle it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + KOBO_PACKAGE));
	}

	public ProgressDialog createSyncDialog(Activity activity) {
		return createProgressDialog(activity, R.string.eL);
	}

	public boolean isKoboApp() {
		// True only when the running package name equals the package constant, so builds with any
		// other package name return false.
		return KOBO_PACKAGE.equals(Application.getAppContext().getPackageName());
	}
	
	public boolean hasMarketApp() {
		// Asks the package manager for activities that resolve the market intent; an empty list
		// means the store link would have no handler.
		return !Application.getAppContext().getPackageManager().queryIntentActivities(createMarketIntent(), 0).isEmpty();
	}

	public void showErrorDialog(Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.dF));
	}

	public void showNoInternetDialog(Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.dG));
	}

	public void showNeutralDialog(Activity activity) {
		// With no arguments, String.format only processes escapes such as %% in the resource; the
		// dialog is not cancelable, so the neutral button is the only way to close it.
		String message = String.format(activity.getString(R.string.dY));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setMessage(message)
			.setCancelable(false)
			.setNeutralButton(activity.getString(R.string.dP), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		showBuilderDialog(activity, builder);
	}

	/**
	 * The positive button only cancels the dialog; the negative one opens the content list through
	 * Navigator.
	 */
	public void showPromptDialog(final Activity activity) {
		showBuilderDialog(activity,
			new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.hi))
				.setPositiveButton(activity.getString(R.string.aa), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(activity.getString(R.string.hy), new DialogInterface.OnClickListener() {
					   public void onClick(final DialogInterface dialog, final int id) {
						   Navigator.instance.openContentList(activity);
					   }
				   }));
	}	

	/**
	 * Shows the rate app dialog if it's timely 
	 */
	public void showRatingIfDue(Activity activity) {
		if (isTimeToPrompt()) {
			showRatePrompt(activity);
		}
	}

	/**
	 * Does not check isTimeToPrompt itself; showRatingIfDue is the gated entry point.
	 */
	public void showRatePrompt(final Activity activity) {
		// prompt the user to rate the app 
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.eU)
			.setTitle(R.string.eV)
			.setPositiveButton(R.string.dP, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int which) {
					// The yes answer is reported to analytics and then opens the store listing
					// built by createMarketIntent.
					AnalyticsTracker.getInstance().reportRateAppYes();
					activity.startActivity(createMarketIntent());
				}
			}).setNegativeButton(R.string.dD, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					AnalyticsTracker.getInstance().reportRateAppNo();
					dialog.cancel();
				}
			});
		
		// remember that you've already shown the dialog
		SettingsImpl.getInstance().setShowedRateAppDialog(true);
		// The flag is already saved before the dialog appears, whatever the answer, so
		// isTimeToPrompt stays false from then on and the prompt is offered only once.
		showBuilderDialog(activity, builder);
	}
}
