/*
 * Manages the download queue as a singleton. Volume downloads run one at a time on a single
 * low-priority worker, and each volume's DownloadStatus is tracked both in memory and in
 * ContentRepository. Enqueueing marks a volume QUEUED and submits a VolumeDownloadRunnable. The
 * runnable calls back into the manager (putTask, setState, complete, fail, pause,
 * waitForConnection), and those callbacks drive DownloadNotifier. forget clears a job's per-volume
 * maps when the job ends, while states keeps a lazily filled cache of statuses. Most public
 * methods lock the instance, so worker callbacks are serialized with calls from other threads.
 */
package com.mirivio.samsung.android.download;

import android.util.Log;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.InsufficientSpaceException;
import com.mirivio.samsung.android.data.LibraryLoadRequest;
import com.mirivio.samsung.android.data.RequestTemplates;
import com.mirivio.samsung.android.data.Settings2;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.LowPriorityThreadFactory;
import com.mirivio.samsung.android.util.NavigationTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadManager
{
	private static DownloadManager	instance;
	private static final String		TAG							= DownloadManager.class.getSimpleName();
	/**
	 * With one thread, queued volumes download strictly in submission order.
	 */
	private static final int		POOL_SIZE					= 1;
	/**
	 * isQueued only checks for a key here, so a volume counts as queued until forget removes its
	 * entry.
	 */
	private HashMap<String, Future<?>>		futures	= new HashMap<String, Future<?>>();
	private java.util.HashMap<String, DownloadJob>	progressMap					= new HashMap<String, DownloadJob>();
	private HashMap<String, NotificationHandler>	tasksMap = new HashMap<String, NotificationHandler>();
	/**
	 * Holds ids parked by waitForConnection; resumeWaiting submits them again once connectivity
	 * returns.
	 */
	private ArrayList<String>		waitingForConnection	= new ArrayList<String>();
	/**
	 * Caches the statuses stored in the repository; getState fills an entry on the first read of
	 * each id.
	 */
	private HashMap<String, DownloadStatus>		states	= new HashMap<String, DownloadStatus>();
	private ExecutorService			executor;
	private DownloadNotifier		notifier;

	private DownloadManager()
	{
		executor = Executors.newFixedThreadPool(POOL_SIZE, new LowPriorityThreadFactory());
		notifier = DownloadNotifier.getInstance();
	}

	public static synchronized DownloadManager getInstance()
	{
		if (instance == null)
		{
			instance = new DownloadManager();
		}

		return instance;
	}

	private synchronized void putTask(final String volumeId, final NotificationHandler handler)
	{
		tasksMap.put(volumeId, handler);
	}

	/**
	 * Chooses the action from the current and requested states. If the current state is COMPLETE,
	 * the volume is only re-downloaded when its cache level is low. A PAUSED request pauses a
	 * volume that can start. A QUEUED request re-enqueues a paused one. Any other case, including
	 * the null request from queueCloudLibrary, enqueues the volume only if it is runnable.
	 */
	private void resolveQueueRequest(final String volumeId, final String volumeTitle, final DownloadStatus type)
	{
		final DownloadStatus currentType = getState(volumeId);

		if (currentType.equals(DownloadStatus.COMPLETE))
		{
			// completed volumes below cache level 2 are downloaded again
			if (EpubCacheManager.getInstance().getCacheLevelForId(volumeId) < 2)
			{
				enqueue(volumeId, volumeTitle);
			}
		}
		else if (type == DownloadStatus.PAUSED && currentType.canStart())
		{
			pause(volumeId);
		}
		else if (type == DownloadStatus.QUEUED && currentType.isPaused())
		{
			enqueue(volumeId, volumeTitle);
		}
		else
		{
			if (currentType.isRunnable())
			{
				enqueue(volumeId, volumeTitle);
			}
		}
	}

	/**
	 * Callers hold the manager lock here, so the worker's synchronized callbacks wait until the
	 * Future has been stored under the id.
	 */
	private void submitTask(final String volumeId, final String volumeTitle, final int maxLevel)
	{
		final VolumeDownloadRunnable task = new VolumeDownloadRunnable(volumeId, volumeTitle, maxLevel);
		futures.put(volumeId, executor.submit(task));
	}

	/**
	 * Statuses for the whole batch are written in one repository update. Each volume is submitted
	 * at level 0, with an empty title when no entry exists, and the notifier is called once for
	 * the batch.
	 */
	private synchronized void enqueueAll(final List<String> volumeIds)
	{
		setStates(volumeIds, DownloadStatus.QUEUED);

		final BookStorage bStorage = ContentRepository.getInstance();

		for (final String volumeId : volumeIds)
		{
			final VolumeInfo item = bStorage.getEntry(volumeId);
			final String title = item != null ? item.getTitle() : "";
			submitTask(volumeId, title, 0);
		}

		DownloadNotifier.getInstance().onQueuedBatch(volumeIds);
	}

	/**
	 * Temp-file deletion is placed in an AsyncAction's background method instead of running on the
	 * calling thread.
	 */
	private void discard(final String volumeId)
	{
		cancelFuture(volumeId);

		new AsyncAction()
		{
			@Override
			protected void runInBackground()
			{
				EpubCacheManager.getInstance().deleteTempFiles(volumeId);
			}
		};
		forget(volumeId);
	}

	private void cancelFuture(final String volumeId)
	{
		final Future<?> future = futures.get(volumeId);
		if (future != null)
		{
			// Passing false never interrupts a job that has already started, so its later
			// callbacks still arrive at the manager.
			future.cancel(false);
		}
	}

	private void cancelAllFutures()
	{
		final Collection<Future<?>> col = futures.values();
		for (final Future<?> future : col)
		{
			future.cancel(false);
		}
	}

	/**
	 * Leaves states untouched, so the volume's last status stays cached after its job bookkeeping
	 * is gone.
	 */
	private void forget(final String volumeId)
	{
		futures.remove(volumeId);
		progressMap.remove(volumeId);
		tasksMap.remove(volumeId);
		waitingForConnection.remove(volumeId);
	}

	/**
	 * Also empties states, so the next getState call reads the repository again.
	 */
	private void clearAll()
	{
		futures.clear();
		progressMap.clear();
		tasksMap.clear();
		waitingForConnection.clear();
		states.clear();
	}

	/**
	 * Active and paused sets come from repository statuses, not from the in-memory maps.
	 */
	private List<String> getActiveIds()
	{
		return ContentRepository.getInstance()
				.getIdsForTypes(DownloadStatus.ACTIVE, DownloadStatus.QUEUED, DownloadStatus.WAITING_FOR_CONNECTION);
	}

	private List<String> getPausedIds()
	{
		return ContentRepository.getInstance().getIdsForTypes(DownloadStatus.PAUSED);
	}

	public synchronized DownloadJob getProgress(final String volumeId)
	{
		return progressMap.get(volumeId);
	}

	/**
	 * COMPLETE is set before notifying because onCompleted acts only when getState returns
	 * COMPLETE. forget then removes the Future, so the volume can be enqueued again.
	 */
	public synchronized void complete(final String volumeId, final int epubLevel)
	{
		setState(volumeId, DownloadStatus.COMPLETE);

		final NotificationHandler handler = tasksMap.get(volumeId);

		if (handler != null)
		{
			notifier.onCompleted(handler, epubLevel);
		}

		forget(volumeId);
	}

	public synchronized void putProgress(final String volumeId, final int progress, final int complete)
	{
		progressMap.put(volumeId, new DownloadJob(progress, complete));
	}

	/**
	 * NOT_IN_QUEUE deletes the cache entry instead of storing it, but the repository is written
	 * for every type.
	 */
	public synchronized void setState(final String volumeId, final DownloadStatus type)
	{
		if (type == DownloadStatus.NOT_IN_QUEUE)
		{
			states.remove(volumeId);
		}
		else
		{
			states.put(volumeId, type);
		}

		final BookStorage bStorage = ContentRepository.getInstance();

		bStorage.setDownloadStatus(volumeId, type);

	}

	public synchronized void enqueue(final String volumeId, final String volumeTitle)
	{
		enqueueWithLevel(volumeId, volumeTitle, 0);
	}

	/**
	 * A maxLevel of 0 lets the runnable choose the level. Repeated calls do nothing while a Future
	 * is recorded. The old state is read before it is overwritten, so the notifier receives true
	 * when a PAUSED volume resumes.
	 */
	public synchronized void enqueueWithLevel(final String volumeId, final String volumeTitle, final int maxLevel)
	{
		if (!isQueued(volumeId))
		{
			final DownloadStatus currentType = getState(volumeId);
			setState(volumeId, DownloadStatus.QUEUED);
			submitTask(volumeId, volumeTitle, maxLevel);
			DownloadNotifier.getInstance().onStateChanged(volumeId, currentType == DownloadStatus.PAUSED);
		}
	}

	public void removeAll(final List<String> volumeIds)
	{
		for (final String volumeId : volumeIds)
		{
			remove(volumeId);
		}
	}

	public synchronized void setStates(final List<String> volumeIds, final DownloadStatus type)
	{
		for (final String volumeId : volumeIds)
		{
			states.put(volumeId, type);
		}
		ContentRepository.getInstance().updateDownloadStatus(volumeIds, type);
	}

	/**
	 * Only ids still in WAITING_FOR_CONNECTION are taken out and resubmitted; ids whose status
	 * changed stay in the list. Matches are gathered into a separate list first so the loop does
	 * not modify the list it iterates.
	 */
	public synchronized void resumeWaiting()
	{
		if (waitingForConnection.size() == 0)
		{
			return;
		}

		final ArrayList<String> completed = new ArrayList<String>();

		for (final String volumeId : waitingForConnection)
		{
			if (getState(volumeId) == DownloadStatus.WAITING_FOR_CONNECTION)
			{
				completed.add(volumeId);
			}
		}

		waitingForConnection.removeAll(completed);
		enqueueAll(completed);
	}

	public synchronized void download(final String volumeId, final String volumeTitle)
	{
		enqueue(volumeId, volumeTitle);
	}

	public synchronized boolean isQueued(final String volumeId)
	{
		return futures.containsKey(volumeId);
	}

	/**
	 * The running job's handler gets setCompletionVisible(true). VolumeDownloadRunnable checks
	 * isCompletionVisible after fetching the volume and stops with onPaused.
	 */
	public synchronized void pauseAll()
	{
		final List<String> volumeIds = getActiveIds();

		setStates(volumeIds, DownloadStatus.PAUSED);

		for (final String volumeId : volumeIds)
		{
			final NotificationHandler handler = tasksMap.get(volumeId);

			if (handler != null)
			{
				handler.setCompletionVisible(true);
			}

			cancelFuture(volumeId);
			forget(volumeId);
		}
		DownloadNotifier.getInstance().onPausedBatch(volumeIds);
	}

	/**
	 * The id is added after forget, because forget removes it from waitingForConnection.
	 */
	public synchronized void waitForConnection(final String volumeId)
	{
		setState(volumeId, DownloadStatus.WAITING_FOR_CONNECTION);
		DownloadNotifier.getInstance().onStateChanged(volumeId, true);
		forget(volumeId);
		waitingForConnection.add(volumeId);
	}

	/**
	 * When the stop-downloads setting is on, a queue request becomes a PAUSED request.
	 */
	public synchronized void queueWithSettings(final String volumeId, final String title)
	{
		DownloadStatus state;

		if (SettingsImpl.getInstance().getStopDownloads())
		{
			state = DownloadStatus.PAUSED;
		}
		else
		{
			state = DownloadStatus.QUEUED;
		}

		resolveQueueRequest(volumeId, title, state);
	}

	public void resumeAll()
	{
		final List<String> volumeIds = getPausedIds();
		enqueueAll(volumeIds);
	}

	/**
	 * A handler exists only after the runnable has reached putTask. Before that, onQueued
	 * refreshes the summary and the listeners instead.
	 */
	public synchronized void pause(final String volumeId)
	{
		setState(volumeId, DownloadStatus.PAUSED);

		final NotificationHandler handler = tasksMap.get(volumeId);

		if (handler != null)
		{
			handler.setCompletionVisible(true);
			DownloadNotifier.getInstance().onPaused(handler);
		}
		else
		{
			DownloadNotifier.getInstance().onQueued(volumeId);
		}
		cancelFuture(volumeId);
		forget(volumeId);
	}

	/**
	 * setInProgressVisible(true) lets a runnable still fetching end with onCanceled. clearAll
	 * empties in-memory state only; repository statuses stay as they were.
	 */
	public synchronized void stopAll()
	{
		cancelAllFutures();

		for (final NotificationHandler handler : tasksMap.values())
		{
			handler.setInProgressVisible(true);
		}

		clearAll();
	}

	/**
	 * FAILED is set first because onFailed acts only when getState returns FAILED.
	 */
	public synchronized void fail(final String volumeId)
	{
		setState(volumeId, DownloadStatus.FAILED);
		final NotificationHandler handler = tasksMap.get(volumeId);

		if (handler != null)
		{
			notifier.onFailed(handler);
		}

		forget(volumeId);
	}

	public int getActiveCount()
	{
		return getActiveIds().size();
	}

	/**
	 * The NOT_IN_QUEUE status is stored and listeners are told before the Future is cancelled and
	 * the bookkeeping dropped.
	 */
	public synchronized void remove(final String volumeId)
	{
		setState(volumeId, DownloadStatus.NOT_IN_QUEUE);
		DownloadNotifier.getInstance().notifyListeners(volumeId);
		discard(volumeId);
	}

	public boolean hasPaused()
	{
		return getPausedIds().size() > 0;
	}

	/**
	 * Runs one volume download on the worker thread. It stops early when the user is not signed
	 * in, when there is no sync, when the volume cannot be fetched, or when the job was paused or
	 * stopped meanwhile. Otherwise it downloads the chosen EPUB slot and reports the outcome back
	 * to the manager.
	 */
	private static class VolumeDownloadRunnable implements Runnable
	{

		private String	volumeId;
		private String	title;
		private int		epubLevel;

		VolumeDownloadRunnable(final String id, final String title2, final int epubLevel2)
		{
			volumeId = id;
			title = title2;
			epubLevel = epubLevel2;
		}

		/**
		 * The chosen EPUB level is stored on the volume through setType before it is saved.
		 */
		private void saveWithLevel(final VolumeInfo book)
		{
			book.setType(epubLevel);
			ContentRepository.getInstance().saveVolume(book);
		}

		@Override
		public void run()
		{
			Log.d(TAG, "Downloading item with ID: " + volumeId + " title: " + title);
			try
			{
				android.os.Process.setThreadPriority(android.os.Process.myTid(),
						android.os.Process.THREAD_PRIORITY_LOWEST);

				final BookStorage bStorage = ContentRepository.getInstance();

				// Not being signed in stops every download, not just this one.
				if (bStorage.isNotSignedIn())
				{
					Log.e(TAG, "Trying to download while not signed in.");
					DownloadManager.getInstance().stopAll();
					return;
				}

				final RequestTemplates httpServerApi = HttpServerApi.getInstance();

				if (!httpServerApi.isSyncEnabled())
				{
					Log.e(TAG, "No Connectivity. Cannot download volume:" + volumeId);
					DownloadManager.getInstance().waitForConnection(volumeId);
					return;
				}

				// The handler is registered and ACTIVE is set before onStarted, because onStarted
				// only shows progress for an ACTIVE volume.
				final NotificationHandler notificationHandler = new NotificationHandler(volumeId, title,
						BookStorage.NotificationBarMode.UseNotificationBar);
				DownloadManager.getInstance().putTask(volumeId, notificationHandler);
				DownloadManager.getInstance().setState(volumeId, DownloadStatus.ACTIVE);
				DownloadNotifier.getInstance().onStarted(notificationHandler);

				final BookStorage bookStorage = ContentRepository.getInstance();
				VolumeInfo book = ContentRepository.getInstance().getEntry(volumeId);

				boolean onDevice = false;

				if (book != null)
				{
					// onDevice is true for origins that are not Kobo products, and deleteCacheDirs
					// receives it.
					book.setKeys((EPubDecryptKeysStringStorableHashmap) null);
					onDevice = !book.getContentOrigin().isKoboProduct();
				}

				final EpubCacheManager cacheManager = EpubCacheManager.getInstance();
				cacheManager.deleteCacheDirs(volumeId, onDevice);
				// Volumes that are unknown locally or have KOBO origin are fetched again from the
				// server; others keep the local entry.
				if (book == null || book.getContentOrigin() == ContentOrigin.KOBO)
				{
					book = bookStorage.fetchVolume(volumeId);
				}

				if (book == null)
				{
					Log.e(TAG, "Cannot retrieve volume:" + volumeId);
					DownloadManager.getInstance().waitForConnection(volumeId);
					return;
				}

				// These checks catch a stopAll or pauseAll that ran while the volume was being
				// fetched.
				if (notificationHandler.isInProgressVisible())
				{
					DownloadNotifier.getInstance().onCanceled(notificationHandler);
					return;
				}

				if (notificationHandler.isCompletionVisible())
				{
					DownloadNotifier.getInstance().onPaused(notificationHandler);
					return;
				}

				boolean canSave = false;

				// Level 0 means the cache manager picks the level from the volume itself.
				if (epubLevel == 0)
				{
					epubLevel = EpubCacheManager.getInstance().getVolumeLevel(book);
				}

				Log.d(TAG, "epubLevel: " + epubLevel);

				final VolumeInfo.EpubSlot data = book.getSlot(epubLevel);

				if (data != null && data.hasLocation())
				{
					int downloadLevel;

					// Only a newer revision is downloaded. Otherwise the level reported is 1 and
					// the volume is saved as it is.
					if (bookStorage.isNewerRevision(book, data.getType()))
					{

						final ContentReference ref = new ContentReference(book.getImageId(), NavigationTarget.Cover);
						ContentRepository.getInstance().loadCoverBitmap(ref, true);
						canSave = bookStorage.downloadEpub(new com.mirivio.samsung.android.download.DownloadTask(book, data,
								notificationHandler));
						downloadLevel = data.getSize();
					}
					else
					{
						Log.d(TAG, "Don't need to download volume:" + volumeId);
						downloadLevel = 1;
						canSave = true;
					}

					if (canSave)
					{
						saveWithLevel(book);

						if (book.getContentOrigin().isExternal())
						{

							final EpubCacheManager cManager = EpubCacheManager.getInstance();
							cManager.injectStyleHacks(book);
						}

						DownloadManager.getInstance().complete(volumeId, downloadLevel);
					}
				}
				else
				{
					Log.e(TAG, "Cannot retrieve EPubData:" + volumeId);
					DownloadManager.getInstance().fail(volumeId);
				}
			}
			catch (InsufficientSpaceException ex)
			{
				final Settings2 settings = SettingsImpl.getInstance();
				settings.setStopDownloads(true);
				DownloadManager.getInstance().pause(volumeId);
				DownloadManager.getInstance().pauseAll();
				final LibraryBase library = ActivitiesManager.instance.getLibrary();
				if (library != null)
				{
					UIHelper.INSTANCE.showNeutralDialog(library);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, String.format("Error downloading volume %s", volumeId), ex);
				DownloadManager.getInstance().pause(volumeId);
			}
		}
	}

	/**
	 * Falls back from the cache to the repository and then to NOT_IN_QUEUE, caching whatever it
	 * finds. An id unknown to both is cached as NOT_IN_QUEUE.
	 */
	public synchronized DownloadStatus getState(final String volumeId)
	{
		DownloadStatus state = states.get(volumeId);

		if (state == null)
		{
			state = ContentRepository.getInstance().getDownloadStatus(volumeId);

			if (state == null)
			{
				state = DownloadStatus.NOT_IN_QUEUE;
			}

			states.put(volumeId, state);
		}

		return state;
	}

	/**
	 * Passes a null requested type, so only the COMPLETE check and the runnable branch of
	 * resolveQueueRequest apply.
	 */
	public synchronized void queueCloudLibrary()
	{
		final LibraryLoadRequest request = new LibraryLoadRequest(ContentOriginFilter.IN_CLOUD_LIBRARY);

		final List<ContentItem2> items = ContentRepository.getInstance().getBooksFromSource(request);

		if (items != null)
		{
			for (ContentItem2 item : items)
			{
				resolveQueueRequest(item.getId(), item.getTitle(), null);
			}
		}

	}
}
