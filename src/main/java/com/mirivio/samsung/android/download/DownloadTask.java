/*
 * Holds one download job: the volume, the EPUB slot to fetch, its notification settings and a
 * progress value. The constructor throws IllegalArgumentException for a null volume, a null slot
 * or slot location, or a null handler. Because of that check, these three getters never return
 * null.
 */
package com.mirivio.samsung.android.download;

import com.mirivio.samsung.android.model.VolumeInfo;

public class DownloadTask
{
   
   private VolumeInfo volume;
   
   private VolumeInfo.EpubSlot url;
   
   private NotificationHandler notificationHandler;
   
   /**
    * Starts at 0. setProgress stores any int with no range check.
    */
   private int progress;
   
   public DownloadTask(final VolumeInfo volume, final VolumeInfo.EpubSlot url, final NotificationHandler notificationHandler)
   {
      if (volume == null)
      {
         throw new IllegalArgumentException("Downloaded volume can't be null");
      }
      if (url == null || url.getLocation() == null)
      {
         throw new IllegalArgumentException("URL to download can't be null");
      }
      if (notificationHandler == null)
      {
         throw new IllegalArgumentException("Notification handler for the download can't be null");
      }
      this.volume = volume;
      this.url = url;
      this.notificationHandler = notificationHandler;
   }
   
   public VolumeInfo getVolume()
   {
      return volume;
   }
   
   public void setProgress(final int progress)
   {
      this.progress = progress;
   }
   
   public VolumeInfo.EpubSlot getDownloadUrl()
   {
      return url;
   }
   
   public NotificationHandler getNotificationHandler()
   {
      return notificationHandler;
   }
   
   public int getProgress()
   {
      return progress;
   }
   
}
