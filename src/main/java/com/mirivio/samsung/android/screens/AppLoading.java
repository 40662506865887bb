/*
 * Runs app startup: when the EULA is unsigned it is shown first, and retryStartup then sets up the
 * loading screen and runs AppSetupTask off the UI thread to check storage, connectivity, the user
 * and config, and the update state. handleResult turns the resulting SyncResult into an update
 * dialog, a retry dialog, a sign-out notice, a closing error dialog or the fade of the loading
 * view. onDisappear then opens Welcome or the home screen and finishes. Update downloads run in
 * AppUpdateAsyncTask, which shows progress and hands the file to the installer, or offers the
 * dialog again if the download returns no file. The downloading flag makes Back move the task to
 * the background while a download runs.
 */
package com.mirivio.samsung.android.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.ui.AppearingAnimationHandler;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.FileUtils;
import com.mirivio.samsung.android.util.SessionManager;
import com.mirivio.samsung.android.util.SyncResult;
import com.mirivio.samsung.android.util.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppLoading extends KoboActivity implements AppearingAnimationHandler {
	private static final String TAG = AppLoading.class.getSimpleName();

	public static final int STAGE_EULA = 1;
	public static final int STAGE_SETUP = 2;
	public static final int STAGE_UPDATE = 3;
	public static final int STAGE_NOTICE = 4;
	public static final int STAGE_ERROR = 5;

	public static final int PROGRESS_MAX = 10;

	private ProgressBar progressBar;
	private ProgressBar updateProgressBar;
	private TextView progressText;
	private AlphaAnimation fadeAnimation;
	private View loadingView;
	/**
	 * Set true on the download's background thread and false in onPostExecute; onKeyDown reads it
	 * to decide how Back behaves.
	 */
	private boolean downloading = false;


	/**
	 * Passes itself to getUpdateFile, so the download can call setTotalSize and reportProgress
	 * while it runs; the SyncResult's message is what is handed to the download.
	 */
	public class AppUpdateAsyncTask extends AsyncTask<SyncResult, Integer, File> {
		private SyncResult pendingResult;
		/**
		 * Denominator for the percentage in onProgressUpdate; it must be set before any nonzero
		 * progress is reported.
		 */
		private int totalSize;

		@Override
		protected File doInBackground(SyncResult... params) {
			// Kept so onPostExecute can show the same dialog again if the download fails.
			pendingResult = params[0];
			downloading = true;
			return HttpServerApi.getInstance().getUpdateFile(this, pendingResult.getMessage());
		}

		public void setTotalSize(int totalSize) {
			this.totalSize = totalSize;
		}

		@Override
		protected void onPostExecute(File file) {
			downloading = false;
			// A null file means the download failed: the dialog is shown again with the same
			// result so Download can be retried; statuses other than the two update ones show
			// nothing.
			if (file != null) {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type routes the file to the installer, and this
				// activity finishes.
				intent.setDataAndType(path, "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			} else {
				if (pendingResult.getStatus() == SyncResult.Status.UpdateRecommended) {
					showUpdateDialog(getString(R.string.y), getString(R.string.D), pendingResult);
				} else if (pendingResult.getStatus() == SyncResult.Status.UpdateRequired) {
					showUpdateDialog(getString(R.string.y), getString(R.string.x), pendingResult);
				}
			}
		}

		/**
		 * Public bridge to the protected publishProgress, so code outside the task can report
		 * bytes written.
		 */
		public void reportProgress(Integer writteBytes) {
			publishProgress(writteBytes);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int progressValue = progress[0];
			String progressMessage = getString(R.string.z);
			// A zero value is the start signal: the spinner is hidden and a 0 to 100 bar with a 0
			// percent label takes its place.
			if (progressValue == 0) {
				progressBar.setVisibility(View.INVISIBLE);
				updateProgressBar.setMax(100);
				updateProgressBar.setVisibility(View.VISIBLE);
				progressText.setText(String.format(progressMessage, 0));
				progressText.setVisibility(View.VISIBLE);
			} else {
				// Example: 512000 bytes of 2048000 gives 0.25 * 100, so 25. A totalSize of zero
				// makes the double Infinity, which casts to Integer.MAX_VALUE.
				int percentage = (int) ((double) progressValue / (double) totalSize * (double) 100);
				progressText.setText(String.format(progressMessage, percentage));
				updateProgressBar.setProgress(percentage);
			}
		}
	}

	/**
	 * Reads the raw EULA resource as UTF-8 line by line and rejoins the lines with the platform
	 * separator; an IOException propagates to showEulaPage after the finally block closes the
	 * stream.
	 */
	private void showEula(LinearLayout mLayout) throws IOException {
		TextView text = (TextView) mLayout.findViewById(R.id.cd);
		InputStream in_s = getResources().openRawResource(R.raw.a);
		StringBuffer buffer = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
			String line = br.readLine();
			String lineSeparator = System.getProperty("line.separator");
			while (line != null) {
				buffer.append(line).append(lineSeparator);
				line = br.readLine();
			}

		} finally {
			if (in_s != null) {
				try {
					in_s.close();
				} catch (Exception e) {
					Log.e(TAG, "Can't close EULA asset stream", e);
				}
			}
		}
		text.setText(buffer.toString());
	}

	/**
	 * Not cancelable; OK builds a new SyncResult with only the status, dropping summary and
	 * detail, so the second pass through handleResult skips this dialog and goes on to the
	 * sign-out check or the fade.
	 */
	private void showRetryDialog(final SyncResult result) {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this).setTitle(result.getSummary()).setMessage(result.getDetail())
				.setCancelable(false).setPositiveButton(getString(R.string.dP), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						handleResult(new SyncResult(result.getStatus()));
						dialog.dismiss();
					}
				});
		UIHelper.INSTANCE.showBuilderDialog(this, mAlertBuilder);
	}


	/**
	 * Download starts AppUpdateAsyncTask with the result; the other button finishes the activity
	 * for a required update, or carries on as Success for a recommended one.
	 */
	private void showUpdateDialog(String message, String dataDismissButton, final SyncResult result) {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(getString(R.string.F), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						new AppUpdateAsyncTask().execute(result);
						dialog.dismiss();
					}
				}).setNegativeButton(dataDismissButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						if (result.getStatus() == SyncResult.Status.UpdateRequired) {
							finish();
						} else {
							handleResult(new SyncResult(SyncResult.Status.Success));
						}
						dialog.dismiss();
					}
				}).setOnKeyListener(UIHelper.INSTANCE.createMenuKeyListener());
		UIHelper.INSTANCE.showBuilderDialog(this, mAlertBuilder);
	}

	/**
	 * Agree records acceptance and runs retryStartup; disagree closes the app.
	 */
	private void showEulaPage() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.F, null, true);

		try {
			showEula(mLayout);
		} catch (Exception e) {
			Log.e(TAG, "EULA file load failed", e);
			retryStartup();
		}
		Button agree = (Button) mLayout.findViewById(R.id.cf);
		agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				settings.acceptEula();
				retryStartup();
			}
		});

		Button disagree = (Button) mLayout.findViewById(R.id.ca);
		disagree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(mLayout);
	}

	/**
	 * Runs on the UI thread from AppSetupTask.onPostExecute, the retry dialog and the update
	 * dialog.
	 */
	private void handleResult(SyncResult result) {
		// A null result is handled as GeneralError, so it reaches the non-recoverable finish
		// dialog only if that status is not recoverable.
		if (result == null) {
			Log.e(TAG, "AppLoadingResult is NULL!");
			result = new SyncResult(SyncResult.Status.GeneralError);
		}
		// Non-recoverable statuses end in a finish dialog built from the status's own message and
		// action resources.
		if (result.getStatus().isRecoverable()) {
			switch (result.getStatus()) {
			case UpdateRecommended:
				showUpdateDialog(getString(R.string.C), getString(R.string.D), result);
				break;
			case UpdateRequired:
				// Unsent bookmarks are sent before the dialog, whose dismiss button finishes the
				// activity.
				repository.sendUnsentBookmarks();
				showUpdateDialog(getString(R.string.E), getString(R.string.x), result);
				break;
			default:
				// A non-empty detail shows the retry dialog; finishSetup sets summary and detail
				// when invalid volumes were removed, so that notice appears here before loading
				// continues.
				if (!TextUtils.isEmpty(result.getDetail())) {
					showRetryDialog(result);
				} else {
					// The pending sign-out is consumed once: the flag is cleared, the user logged
					// out, and the fade starts only after the notice is confirmed.
					if (SessionManager.getInstance().isSignOutPending()) {
						SessionManager.getInstance().setSignOutPending(false);
						SessionManager.getInstance().logout();
						showNoticeDialog();
					} else {
						 loadingView.startAnimation(fadeAnimation);
					}
				}
			}

		} else {
			UIHelper.INSTANCE.showFinishDialog(AppLoading.this, result.getStatus().getMessageRes(), result.getStatus().getActionRes());
		}
	}

	/**
	 * The checks run in order, and the first to match decides the result: low storage, first use
	 * while offline, user or config failure, anonymous user while offline, then the update state.
	 */
	private class AppSetupTask extends AsyncTask<Void, Void, SyncResult> {

		@Override
		protected SyncResult doInBackground(final Void... nothing) {

			SyncResult result = null;
			try {
				UserAccount user = null;
				StoreConfig config = null;

				if (FileUtils.INSTANCE.isStorageLow()) {
					// Low disk space
					Log.e(TAG, "Internal memory is too low - can't continue");
					result = new SyncResult(SyncResult.Status.InternalMemoryLow);
					
				} else if (!HttpServerApi.getInstance().isSyncEnabled() && (settings.isFirstTimeUse())) {
					// First time startup and there is no connection
					Log.e(TAG, "First time startup - not connected - can't continue");
					result = new SyncResult(SyncResult.Status.NoConnection);

				} else {
					try {
						// Any Throwable here, Errors included, ends the task early with
						// GeneralError; the log shows whichever of user and config was obtained.
						user = repository.ensureUser();
						config = repository.getSettings();
					} catch (Throwable e) {
						Log.e(TAG, String.format("Can't get the user %1s or config %2s!", user, config), e);
						result = new SyncResult(SyncResult.Status.GeneralError);
						return result;
					}

					if (!HttpServerApi.getInstance().isSyncEnabled() && user != null && user.isAnonymous()) {
						// Not signed in - and there is no connection
						Log.e(TAG, "Anonymous user - not connected - can't continue");
						result = new SyncResult(SyncResult.Status.NoConnection);
						
					} else {
						// look for update
						String url = config.getUpdateUrl();
						// check if there's a recommended update
						if (Application.updateEnabled && config.getVersion() == 2 && url != null) {
							result = new SyncResult(SyncResult.Status.UpdateRecommended, url);
						} else if (Application.updateEnabled && (config.getVersion() == 3
								|| config.getVersion() == 4) && url != null) {
							// finally check if there's a mandatory update
							result = new SyncResult(SyncResult.Status.UpdateRequired, url);
						} else {
							// If there is no need for an update we can try to do a proper startup sequence
							result = new SyncResult(SyncResult.Status.Success);
							// finishSetup runs on this background thread, and only on the
							// no-update path.
							finishSetup(result);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "AppUserAndConfigSetupAsyncTask failed", e);
				// An exception from any check becomes GeneralError and is passed to handleResult
				// like any other result.
				result = new SyncResult(SyncResult.Status.GeneralError);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final SyncResult result) {
			handleResult(result);
		}
	}

	@Override
	protected boolean shouldManageActivities() {
		// Do not add this to activities!
		return false;
	}

	/**
	 * Called from onCreate and from the EULA agree button; each call starts a new AppSetupTask
	 * after the loading layout is queued on the UI thread.
	 */
	private void retryStartup() {
		// Log the version number for debugging
		Log.e(TAG, AppUtils.getVersionLabel());

		// Clean up temporary items next to the data directory
		FileUtils.INSTANCE.cleanTempItems(new File(Application.dataDir).getParentFile());

		// Set up the loading screen
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setContentView(R.layout.aQ);
				loadingView = findViewById(R.id.gH);
				progressBar = (ProgressBar) findViewById(R.id.gL);
				updateProgressBar = (ProgressBar) findViewById(R.id.gK);
				progressText = (TextView) findViewById(R.id.gM);
				fadeAnimation = UIHelper.INSTANCE.createFadeAnimation(AppLoading.this, false);
			}
		});
		// Start the async data setup task
		new AppSetupTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unsigned EULA postpones startup until the agree button runs retryStartup.
		if (settings.needsToSignEula()) {
			showEulaPage();
		} else {
			// Start the async data setup task
			retryStartup();
		}
	}

	/**
	 * Housekeeping after a successful check, run on AppSetupTask's background thread; it may
	 * change the result it is given.
	 */
	private void finishSetup(SyncResult result) {
		ContentRepository.getInstance().isLibraryEmpty(true);
		repository.moveOldDownloadFolders();

		repository.deleteFilesNotInTabs();	
		ImageLoader.initialize();
		DownloadManager.getInstance().queueCloudLibrary();
		
		// Removing invalid volumes attaches a summary and detail to the result, which turns the
		// later handleResult pass into a retry dialog.
		if(EpubCacheManager.getInstance().removeInvalidVolumes()){
			result.setSummaryAndDetail(
					getResources().getString(R.string.dS),
					getResources().getString(R.string.u));
		}
		
		// The previous user id is recorded only while it is still empty and a user is signed in.
		if (TextUtils.isEmpty(settings.getPreviousUserId()) && !repository.isNotSignedIn()) {
			UserAccount currentBook = repository.getCurrentUser();
			settings.setPreviousUserId(currentBook.getUserId());
		}
		repository.deleteOrphanHighlights();
	}

	/**
	 * Shows a notice and continues with the loading animation once it is dismissed.
	 */
	private void showNoticeDialog() {
		// The title string is used as the dialog's message.
		String mTitle = getResources().getString(R.string.bU);
		AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(AppLoading.this);
		dialog.setMessage(mTitle);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dP), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The fade starts only after the user confirms, so the next screen waits for the
				// notice.
				loadingView.startAnimation(fadeAnimation);
			}
		});
		UIHelper.INSTANCE.showDialog(this, dialog);
	}

	@Override
	public void onAppear(boolean invalidate) {
	}

	@Override
	public void onDisappear(boolean dialog) {
		// Shows the gI view before the next activity is started.
		AppLoading.this.findViewById(R.id.gI).setVisibility(View.VISIBLE);
		Class next;
		// First use without a demo user goes to Welcome and clears the flag, so later launches go
		// to the home class.
		if (settings.isFirstTimeUse() && !Application.hasDemoUser()) {
			next = Welcome.class;
			settings.setFirstTimeUse(false);
		} else {
			next = DeviceUiConfig.instance.getHomeClass();
		}
		Intent mIntent = new Intent(AppLoading.this, next);
		startActivity(mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// During a download, Back moves the whole task to the background instead of the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && downloading) {
			moveTaskToBack(true);
			return true;
		}         

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested(){
		return false;
	}
}
