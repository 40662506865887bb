package com.mirivio.samsung.android.bookmark;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.phone.ImReading;
import com.mirivio.samsung.android.screens.tablet.LibraryTablet;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.util.concurrent.ExecutorService;

public class BookmarkHelper
{
   public static BookmarkHelper instance = new BookmarkHelper();
   /**
    * The supported bookmark version
    */
   public static final String BOOKMARK_VERSION = "kobo.1.1";
   
   public static final int MSG_SUCCESS = 1111;
   
   public static final int MSG_FAILURE = 1112;
   
   /**
    * Adds the volume to the library, refreshes the reading and library screens from local
    * content, then queues a download. A cacheLevel of 0 means the cache manager picks the level.
    * The level actually queued is returned: passing 0 when the cached level is 2 queues and
    * returns 2.
    */
   private int syncVolume(final VolumeInfo volume, int cacheLevel)
   {
      ContentRepository.getInstance().addToLibrary(volume);
      ActivitiesManager.instance.notifyActivities(ImReading.class, ContentSource.FROM_LOCAL);
      ActivitiesManager.instance.notifyActivities(LibraryTablet.class, ContentSource.FROM_LOCAL);
      if (cacheLevel == 0)
      {
         cacheLevel = EpubCacheManager.getInstance().getVolumeLevel(volume);
      }
      DownloadManager.getInstance().enqueueWithLevel(volume.getId(),
                                                     volume.getTitle(), cacheLevel);
      return cacheLevel;
      
   }
   
   public void refreshLibrary()
   {
      new AsyncAction(){
         @Override
         protected void runInBackground()
         {
            ContentRepository.getInstance().invalidateConfiguration();
            ContentRepository.getInstance().sendUnsentBookmarks();
         }
      };
   }
   
   /**
    * The background step checks whether the repository supports a fresh bookmark for the volume.
    * If it does, it stores the volume with that bookmark. onPostExecute runs on the UI thread. On
    * success it queues the download at the request's download level.
    */
   private void syncInBackground(final SyncRequest request)
   {
      new AsyncTask<SyncRequest, Integer, SyncResult>(){
         @Override
         protected SyncResult doInBackground(final SyncRequest... params)
         {
            SyncResult result;
            // An empty params array gives a failure with an empty message, so no toast is shown.
            if (params.length > 0)
            {
               SyncRequest syncRequest = params[0];
               BookStorage repository = ContentRepository.getInstance();
               VolumeInfo volume = syncRequest.getVolume();
               Bookmark bookmark = new Bookmark(volume.getId());
               boolean supportsBookmark;
               supportsBookmark = repository.sendBookmark(bookmark);
               // The sent flag follows the capability check, so an unsupported bookmark is marked
               // as not sent.
               bookmark.setSentToServer(supportsBookmark);
               if (!supportsBookmark)
               {
                  String messageId;
                  // Without the capability the volume is not stored, and the message depends only
                  // on whether sync is enabled.
                  if (HttpServerApi.getInstance().isSyncEnabled())
                  {
                     messageId = syncRequest.getActivity().getString(R.string.N);
                  }
                  else
                  {
                     messageId = syncRequest.getActivity().getString(R.string.O);
                  }
                  result = new SyncResult(messageId, false);
               }
               else
               {
                  volume.setPosition(bookmark);
                  repository.saveReadingPosition(volume);
                  int messageId;
                  // Level 2 selects one success string and any other level the other one.
                  // showSyncMessage uses the same split on 2.
                  if (syncRequest.getDownloadLevel() == 2)
                  {
                     messageId = R.string.Q;
                  }
                  else
                  {
                     messageId = R.string.P;
                  }
                  String message = String.format(syncRequest.getActivity().getString(messageId),
                                                 syncRequest.getVolume().getTitle());
                  result = new SyncResult(message, true);
               }
            }
            else
            {
               result = new SyncResult("", false);
            }
            return result;
         }
         
         @Override
         protected void onPostExecute(final SyncResult syncResult)
         {
            if (syncResult.isSuccess())
            {
               VolumeInfo volume = request.getVolume();
               // The volume is added to the library and the screens notified before the download
               // is queued.
               ContentRepository.getInstance().addToLibrary(volume);
               ActivitiesManager.instance.notifyLocalContent();
               DownloadManager.getInstance().enqueueWithLevel(volume.getId(),
                                                              volume.getTitle(),
                                                              request.getDownloadLevel());
            }
            // The handler is optional; openVolumeWithoutHandler passes null.
            if (request.getHandler() != null)
            {
               int msgid = syncResult.isSuccess() ? MSG_SUCCESS : MSG_FAILURE;
               request.getHandler().sendEmptyMessage(msgid);
            }
            String message = syncResult.getMessage();
            // A null or empty message shows no toast.
            if (message != null && message.length() > 0)
            {
               UIHelper.INSTANCE.showToastWithDuration(message, Toast.LENGTH_LONG);
            }
         }
      }.execute(request);
   }
   
   /**
    * Open a book, unless the volume has a position, in which case a message is shown.
    *
    * @param activity the activity that triggered the event
    * @param volume the volume to open
    * @param downloadLevel the download collection type
    *
    * @see BookmarkHelper#openVolumeWithoutHandler(android.app.Activity,
    * com.mirivio.samsung.android.model.VolumeInfo, int)
    */
   public void openVolume(final Activity activity, final VolumeInfo volume,
                          final int downloadLevel)
   {
      // Only volumes without a position are opened here; for the others a message is shown
      // instead.
      if (!volume.hasPosition())
      {
         openVolumeWithoutHandler(activity, volume, downloadLevel);
      }
      else
      {
         UIHelper.INSTANCE.showMessageResource(activity, R.string.if_);
      }
   }
   
   /**
    * Handles the actual opening of a book. Anonymous users are asked to log in first.
    *
    * @param activity The activity from which this book was requested
    * @param volume the volume we want to open
    * @param downloadLevel the download collection type
    * @param handler callback handler for asynchronous open operations
    */
   public void openVolumeChecked(final Activity activity, final VolumeInfo volume,
                                 final int downloadLevel, final Handler handler)
   {
      // Nothing happens at all while a demo user is present.
      if (!Application.hasDemoUser())
      {
         UserAccount userAccount = ContentRepository.getInstance().getCurrentUser();
         // A null or anonymous account leads to the login choice instead of opening the book.
         if (userAccount != null && !userAccount.isAnonymous())
         {
            SyncRequest request = new SyncRequest(activity, volume, downloadLevel, handler);
            // Without a position, the bookmark sync and the download are queued in the background.
            // With a position, a download is queued directly only when the cached level is lower
            // than the requested one. For example, cached 2 and requested 3 queues a download,
            // while cached 3 does nothing.
            if (!volume.hasPosition())
            {
               syncInBackground(request);
            }
            else if (EpubCacheManager.getInstance().getCacheLevelForId(volume.getId()) < downloadLevel)
            {
               DownloadManager.getInstance().enqueueWithLevel(volume.getId(),
                                                              request.getVolume().getTitle(),
                                                              request.getDownloadLevel());
            }
         }
         else
         {
            int requestCode;
            int messageResource;
            // Level 3 gets request code 902 and one message; every other level gets 901 and the
            // other message.
            if (downloadLevel == 3)
            {
               requestCode = 902;
               messageResource = R.string.eI;
            }
            else
            {
               requestCode = 901;
               messageResource = R.string.eK;
            }
            UIHelper.INSTANCE.showLoginChoice(activity,
                                              activity.getString(messageResource),
                                              volume.getId(), requestCode, handler);
         }
      }
   }
   
   /**
    * Result of a background sync: the message to toast, which may be empty, and a success flag.
    */
   private static class SyncResult
   {
      private String message;
      
      private boolean success;
      
      private SyncResult(final String message, final boolean success)
      {
         this.message = message;
         this.success = success;
      }
      
      public String getMessage()
      {
         return message;
      }
      
      public boolean isSuccess()
      {
         return success;
      }
   }
   
   /**
    * Inputs of one sync. downloadLevel is the one given to openVolumeChecked.
    */
   private static class SyncRequest
   {
      private Activity activity;
      
      private VolumeInfo volume;
      
      private int downloadLevel;
      
      private Handler handler;
      
      private SyncRequest(final Activity activity, final VolumeInfo volume, final int downloadLevel,
                          final Handler handler)
      {
         this.activity = activity;
         this.volume = volume;
         this.downloadLevel = downloadLevel;
         this.handler = handler;
      }
      
      public Activity getActivity()
      {
         return activity;
      }
      
      public VolumeInfo getVolume()
      {
         return volume;
      }
      
      public int getDownloadLevel()
      {
         return downloadLevel;
      }
      
      public Handler getHandler()
      {
         return handler;
      }
   }
   
   public void markPurchased(final String volumeId)
   {
      // Runs off the UI thread. It sets the volume to Purchased, saves it, then syncs it at
      // level 3. Any exception is only logged, and the caller gets no result or feedback.
      new AsyncTask<Void, Void, Void>(){
         @Override
         protected Void doInBackground(final Void... params)
         {
            try
            {
               VolumeInfo volume = ContentRepository.getInstance().fetchVolume(volumeId);
               volume.setMonetization(MonetizationState.Purchased);
               ContentRepository.getInstance().saveVolume(volume);
               BookmarkHelper.this.syncVolume(volume, 3);
            }
            catch (Exception e)
            {
               Log.e("BookmarkHelper", "Could not get the volume", e);
            }
            return null;
         }
      }.execute();
   }
   
   public void updateLocalBookmark(final ExecutorService executor, final VolumeInfo volume,
                                   final Bookmark bookmark, final long modified)
   {
      // A bookmark without an anchor is logged and dropped, and the volume is left unchanged.
      if (!bookmark.hasAnchor())
      {
         Log.e("BookmarkHelper.updateLocalBookmark",
               "The bookmark is not valid. Will not be saved.");
         return;
      }
      volume.setPosition(bookmark);
      volume.setLastModified(modified);
      // Bookmarks of content that did not come from the store are marked as already sent.
      if (!volume.getContentOrigin().isKobo())
      {
         bookmark.setSentToServer(true);
      }
      // When the executor is null or shut down, the repository call is skipped, but the volume in
      // memory is still updated.
      if (executor != null && !executor.isShutdown())
      {
         executor.submit(new Runnable(){
            @Override
            public void run()
            {
               ContentRepository.getInstance().saveVolume(volume);
            }
         });
      }
   }
   
   public void openVolumeWithoutHandler(final Activity activity, final VolumeInfo volume,
                                        final int downloadLevel)
   {
      openVolumeChecked(activity, volume, downloadLevel, null);
   }
   
   public void showSyncMessage(final String volumeId)
   {
      // Passing 0 lets syncVolume choose the cached level. A returned level of 2 selects one
      // message and any other level the other. On an exception the task returns null, so no toast
      // is shown.
      new AsyncTask<Void, Void, String>(){
         
         @Override
         protected String doInBackground(Void... params)
         {
            try
            {
               VolumeInfo volume = ContentRepository.getInstance().fetchVolume(volumeId);
               int cacheLevel = BookmarkHelper.this.syncVolume(volume, 0);
               int messageId;
               if (cacheLevel == 2)
               {
                  messageId = R.string.Q;
               }
               else
               {
                  messageId = R.string.P;
               }
               return String.format(Application.getAppContext().getString(messageId),
                                    volume.getTitle());
            }
            catch (Exception e)
            {
               Log.e("BookmarkHelper", "Could not get the volume", e);
            }
            return null;
         }
         
         @Override
         protected void onPostExecute(final String s)
         {
            if (s != null)
            {
               UIHelper.INSTANCE.showToastWithDuration(s, Toast.LENGTH_LONG);
            }
         }
      }.execute();
   }
   
   public boolean isBookmarkVersion(String version)
   {
      // Exact, case-sensitive match; a null version returns false.
      return BOOKMARK_VERSION.equals(version);
   }
}
