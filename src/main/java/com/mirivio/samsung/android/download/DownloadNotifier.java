/*
 * Shows one status-bar notification, id 10, for download activity and forwards volume changes to
 * DownloadListeners. DownloadManager calls the on* methods. Most of them return early when
 * disabled and act only when the manager's state for the volume matches the event. They switch the
 * shared RemoteViews between an ongoing progress layout and an auto-cancelling finished or failed
 * layout. start must run before any notification call, since it creates the context, the manager
 * and the notification; stop unregisters the three broadcast receivers. completedCount and
 * failedCount build up until reset.
 */
package com.mirivio.samsung.android.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;

import java.util.ArrayList;
import java.util.List;

public class DownloadNotifier
{
	private static DownloadNotifier	instance;
	/**
	 * Each action string has its own filter, broadcast PendingIntent and receiver, covering the
	 * cleared, completed and failed notifications.
	 */
	private static final String		CLEARED_ACTION	= DownloadNotifier.class.getName() + ".NotificationCleared";
	private static IntentFilter		clearedFilter	= new IntentFilter(CLEARED_ACTION);
	private static final String		COMPLETED_ACTION	= DownloadNotifier.class.getName()
																+ ".CompletedNotificationClicked";
	private static IntentFilter		completedFilter	= new IntentFilter(COMPLETED_ACTION);
	private static final String		FAILED_ACTION	= DownloadNotifier.class.getName() + ".FailedNotificationClicked";
	private static IntentFilter		failedFilter	= new IntentFilter(FAILED_ACTION);
	private ArrayList<DownloadListener>	listeners		= new ArrayList<DownloadListener>();
	/**
	 * Longer titles are cut to 14 characters plus "...", keeping them at 17.
	 */
	private static final int		MAX_TITLE_LENGTH	= 17;
	private Context					context;
	private NotificationManager		notificationManager;
	private Notification			notification;
	private PendingIntent			openAppIntent, clearedIntent, completedIntent, failedIntent;
	private BroadcastReceiver		clearedReceiver		= new QueueReceiver(this);
	private BroadcastReceiver		completedReceiver	= new CompletedReceiver(this);
	private BroadcastReceiver		failedReceiver	= new FailedReceiver(this);
	/**
	 * Only onProgress checks this flag.
	 */
	private boolean					updatesPaused;
	private int						completedCount;
	private int						failedCount;
	private int						notificationFlags;
	/**
	 * When true, most events are ignored, and showStatus edits the views without posting them.
	 */
	private boolean					disabled;

	private DownloadNotifier()
	{

	}

	public static synchronized DownloadNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new DownloadNotifier();
		}

		return instance;
	}

	/**
	 * Does nothing unless the repository reports active downloads. With 2 completed and 3 active
	 * it uses format aS with (2, 3); with none completed it uses aT with (3). It always switches
	 * back to the active layout.
	 */
	private synchronized void showStatus(final int resId)
	{
		final int activeCount = DownloadManager.getInstance().getActiveCount();

		if (activeCount > 0)
		{
			String contentText;
			if (completedCount == 0)
			{
				contentText = String.format(context.getString(R.string.aT), activeCount);
			}
			else
			{
				contentText = String.format(context.getString(R.string.aS), completedCount, activeCount);
			}

			showActive();
			notification.contentView.setTextViewText(R.id.n, contentText);

			if (!disabled)
			{
				notification.tickerText = context.getText(resId);
				notificationManager.notify(10, notification);
			}
		}
	}

	/**
	 * Only changes the notification object; the caller has to post it.
	 */
	private void showFinished(final int resId, final int smallIcon)
	{
		final RemoteViews contentView = notification.contentView;
		contentView.setViewVisibility(R.id.k, View.GONE);
		contentView.setViewVisibility(R.id.dp, View.VISIBLE);

		notification.number = completedCount;
		notification.flags = Notification.FLAG_AUTO_CANCEL | notificationFlags;
		notification.icon = smallIcon;
		notification.tickerText = context.getText(resId);
		notification.contentIntent = completedIntent;
		notification.deleteIntent = clearedIntent;

		final String titleText = String.format(context.getString(R.string.aZ), notification.number);
		final String detailsText = context.getString(R.string.aY);

		final java.text.DateFormat format = DateFormat.getTimeFormat(context);
		final String timeString = format.format(System.currentTimeMillis());

		contentView.setTextViewText(R.id.dt, titleText);
		contentView.setTextViewText(R.id.dq, detailsText);
		contentView.setTextViewText(R.id.dr, timeString);

	}

	private void trackProgress(final String volumeId, final int progress, final int completed)
	{
		DownloadManager.getInstance().putProgress(volumeId, progress, completed);
		notifyListeners(volumeId);
	}

	/**
	 * The bar always ranges from 0 to 100 and is determinate. The indeterminate flag only restores
	 * the active layout and sets the title.
	 */
	private void updateProgress(final String title, final int progress, final boolean indeterminate)
	{
		final RemoteViews contentView = notification.contentView;
		contentView.setProgressBar(R.id.m, 100, progress, false);

		if (indeterminate)
		{
			showActive();
			contentView.setTextViewText(R.id.o, title);
		}

		if (!disabled)
		{
			notificationManager.notify(10, notification);
		}
	}

	/**
	 * Posts the finished layout with the given icon, then posts it again with icon aV.
	 */
	private void showFinishedAlert(final int resId, final int largeIconId)
	{
		showFinished(resId, largeIconId);
		notificationManager.notify(10, notification);

		notification.icon = R.drawable.aV;
		notificationManager.notify(10, notification);
	}

	/**
	 * When reset is true, showDownloading redraws the active summary before listeners are told.
	 */
	private void removeDownload(final String volumeId, final boolean reset)
	{
		if (reset)
		{
			showDownloading();
		}
		notifyListeners(volumeId);
	}

	private void showFailed(final String title)
	{
		final RemoteViews contentView = notification.contentView;
		contentView.setViewVisibility(R.id.k, View.GONE);
		contentView.setViewVisibility(R.id.dp, View.VISIBLE);

		notification.number = 0;
		notification.flags = Notification.FLAG_AUTO_CANCEL | notificationFlags;
		notification.icon = R.drawable.aW;
		notification.tickerText = context.getString(R.string.be);
		notification.contentIntent = failedIntent;
		notification.deleteIntent = clearedIntent;

		final String titleText = String.format(context.getString(R.string.bd), failedCount);
		final String detailsText = String.format(context.getString(R.string.bc), title);

		final java.text.DateFormat format = DateFormat.getTimeFormat(context);
		final String timeString = format.format(System.currentTimeMillis());

		contentView.setTextViewText(R.id.dt, titleText);
		contentView.setTextViewText(R.id.dq, detailsText);
		contentView.setTextViewText(R.id.dr, timeString);

	}

	/**
	 * A 22-character title such as "A Very Long Book Title" becomes "A Very Long Bo...".
	 */
	private void showFailedWithTitle(final String title)
	{
		String t = title;
		if (t.length() > MAX_TITLE_LENGTH)
		{
			t = t.substring(0, MAX_TITLE_LENGTH - 3) + "...";
		}

		showFailed(t);
		notificationManager.notify(10, notification);
	}

	/**
	 * Each broadcast intent gets its own action, so the three PendingIntents stay separate even
	 * though they share request code 0 and flags 0.
	 */
	private void buildNotification()
	{
		notification = new Notification();

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.at);

		remoteViews.setInt(R.id.en, "setBackgroundColor", DeviceInfo.instance.getNavigationBarColor());

		final int rgb = DeviceInfo.instance.getStatusBarColor();
		remoteViews.setTextColor(R.id.n, rgb);
		remoteViews.setTextColor(R.id.o, rgb);
		remoteViews.setTextColor(R.id.dt, rgb);
		remoteViews.setTextColor(R.id.dq, rgb);
		remoteViews.setTextColor(R.id.dr, rgb);
		
		notification.contentView = remoteViews;

		Intent intent = new Intent(context, DeviceUiConfig.instance.getHomeClass());
		openAppIntent = PendingIntent.getActivity(context, 0, intent, 0);

		intent = new Intent(COMPLETED_ACTION);
		completedIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		intent = new Intent(CLEARED_ACTION);
		clearedIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		intent = new Intent(FAILED_ACTION);
		failedIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

	}

	private void showActive()
	{
		final RemoteViews contentView = notification.contentView;
		contentView.setViewVisibility(R.id.dp, View.GONE);
		contentView.setViewVisibility(R.id.k, View.VISIBLE);

		notification.number = 0;
		notification.flags = Notification.FLAG_ONGOING_EVENT | notificationFlags;
		notification.icon = R.drawable.aU;
		notification.tickerText = context.getText(R.string.aU);
		notification.contentIntent = openAppIntent;
		notification.deleteIntent = null;
	}

	private synchronized void showDownloading()
	{
		showStatus(R.string.aU);
	}

	/**
	 * The string "notification" is the value of Context.NOTIFICATION_SERVICE.
	 */
	public void start(final Context context2)
	{
		context = context2;
		notificationManager = (NotificationManager) context.getSystemService("notification");
		buildNotification();

		context.registerReceiver(clearedReceiver, clearedFilter);
		context.registerReceiver(completedReceiver, completedFilter);
		context.registerReceiver(failedReceiver, failedFilter);
	}

	/**
	 * The listener list has its own lock, separate from the instance lock held by the synchronized
	 * methods.
	 */
	public void addListener(final DownloadListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * The handler's getTitle() serves as the volume id and getSubtitle() as the displayed title.
	 */
	public void onStarted(final NotificationHandler job)
	{
		if (disabled)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.ACTIVE)
			{
				trackProgress(volumeId, 0, 1);

				final String title = job.getSubtitle();
				updateProgress(title, 0, true);
			}
		}
	}

	/**
	 * Listeners are told, the count is raised, and the summary is refreshed. The finished alert is
	 * then posted last, so it is the layout left showing.
	 */
	public void onCompleted(final NotificationHandler job, final int epubLevel)
	{
		if (disabled)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.COMPLETE)
			{
				removeDownload(volumeId, false);

				completedCount++;

				showDownloading();

				showFinishedAlert(R.string.ba, R.drawable.aV);
			}
		}
	}

	/**
	 * percent drives the bar, while progress and complete are stored as a DownloadJob for
	 * getProgress.
	 */
	public void onProgress(final NotificationHandler job, final int progress, final int complete, final int percent)
	{
		if (disabled)
		{
			return;
		}

		if (updatesPaused)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.ACTIVE)
			{
				trackProgress(volumeId, progress, complete);
				final String title = job.getSubtitle();
				updateProgress(title, percent, false);
			}
		}
	}

	public void onQueued(final String volumeId)
	{
		removeDownload(volumeId, true);
	}

	/**
	 * When waiting is true the ticker uses string bh; otherwise it uses aU.
	 */
	public void onStateChanged(final String volumeId, final boolean waiting)
	{
		if (disabled)
		{
			return;
		}

		if (waiting)
		{
			showStatus(R.string.bh);
		}
		else
		{
			showStatus(R.string.aU);
		}
		notifyListeners(volumeId);
	}

	public void onQueuedBatch(final List<String> volumeIds)
	{
		if (disabled)
		{
			return;
		}

		showStatus(R.string.bh);

		for (final String volumeId : volumeIds)
		{
			notifyListeners(volumeId);
		}
	}

	public void setDisabled(final boolean disabled2)
	{
		disabled = disabled2;
	}

	public void stop()
	{
		context.unregisterReceiver(clearedReceiver);
		context.unregisterReceiver(completedReceiver);
		context.unregisterReceiver(failedReceiver);
	}

	public void removeListener(final DownloadListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void onPaused(final NotificationHandler job)
	{
		if (disabled)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.PAUSED)
			{
				removeDownload(volumeId, true);

				showFinishedAlert(R.string.bg, R.drawable.aX);
			}
		}
	}

	public void onRemoved(final String volumeId)
	{
		showDownloading();
		notifyListeners(volumeId);
	}

	/**
	 * A single alert is posted for the whole batch, and listeners are then told only about volumes
	 * now PAUSED.
	 */
	public void onPausedBatch(final List<String> volumeIds)
	{
		if (disabled)
		{
			return;
		}

		showDownloading();
		showFinishedAlert(R.string.bg, R.drawable.aX);
		final DownloadManager downloadManager = DownloadManager.getInstance();
		for (int i = 0, l = volumeIds.size(); i < l; i++)
		{
			final String volumeId = volumeIds.get(i);
			final DownloadStatus type = downloadManager.getState(volumeId);
			if (type == DownloadStatus.PAUSED)
			{
				removeDownload(volumeId, false);
			}
		}

	}

	public void setUpdatesPaused(final boolean pauseUpdates)
	{
		updatesPaused = pauseUpdates;
	}

	/**
	 * After the notification is cancelled, reset zeroes the counts, and its showDownloading posts
	 * again if downloads are still active.
	 */
	public synchronized void cancelAll()
	{
		notificationManager.cancel(10);
		reset();
	}

	public void onFailed(final NotificationHandler job)
	{
		if (disabled)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.FAILED)
			{
				removeDownload(volumeId, false);

				failedCount++;
				showDownloading();

				showFailedWithTitle(job.getSubtitle());
			}
		}
	}

	/**
	 * The listeners are copied under the lock and called outside it, so a listener can add or
	 * remove listeners during the callback.
	 */
	public void notifyListeners(final String volumeId)
	{

		ArrayList<DownloadListener> l;
		synchronized (listeners)
		{
			l = new ArrayList<DownloadListener>(listeners);
		}

		if (l != null)
		{
			for (final DownloadListener listener : l)
			{
				listener.onVolumeChanged(volumeId);
			}
		}
	}

	public void reset()
	{
		completedCount = 0;
		failedCount = 0;
		showDownloading();
	}

	public void onCanceled(final NotificationHandler job)
	{
		if (disabled)
		{
			return;
		}

		if (job.usesNotificationBar())
		{
			final String volumeId = job.getTitle();
			final DownloadStatus type = DownloadManager.getInstance().getState(volumeId);

			if (type == DownloadStatus.CANCELED)
			{
				onRemoved(volumeId);
				showFinishedAlert(R.string.aW, R.drawable.aV);
			}
		}
	}

	/**
	 * Redraws the summary so the text stops showing a completed count.
	 */
	public void clearCompletedCount()
	{
		completedCount = 0;
		showDownloading();
	}
	
	/**
	 * Redraws nothing; the failed count shows the next time showFailed runs.
	 */
	public void clearFailedCount()
	{
		failedCount = 0;
	}

}
