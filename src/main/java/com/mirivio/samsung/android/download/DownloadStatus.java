/*
 * Lists the states of one download and groups them for queue checks. A status travels as its
 * ordinal, under STATUS_KEY next to CONTENT_ID_KEY.
 */
package com.mirivio.samsung.android.download;

public enum DownloadStatus
{
   NOT_IN_QUEUE,
   /**
    * Ordinals are the int form of a status, so reordering or inserting constants changes what
    * stored numbers mean.
    */
   ACTIVE, QUEUED, COMPLETE, FAILED, CANCELED, PAUSED, WAITING_FOR_CONNECTION;
   
   public static final String CONTENT_ID_KEY = "ContentID";
   
   public static final String STATUS_KEY = "DownloadStatus";
   
   /**
    * Scans the values by ordinal; anything out of range, such as -1 or 8, returns null.
    */
   public static DownloadStatus fromOrdinal(final int ordinal)
   {
      DownloadStatus result = null;
      
      for (DownloadStatus status : DownloadStatus.values())
      {
         if (status.ordinal() == ordinal)
         {
            result = status;
            break;
         }
      }
      
      return result;
   }
   
   // A null status is treated as NOT_IN_QUEUE
   public static int toOrdinal(final DownloadStatus status)
   {
      return (status == null ? NOT_IN_QUEUE : status).ordinal();
   }
   
   /**
    * The exact complement of isFinished. It also holds for the same four states as canStart:
    * NOT_IN_QUEUE, ACTIVE, QUEUED and WAITING_FOR_CONNECTION.
    */
   public boolean isRunnable()
   {
      return this != COMPLETE && this != CANCELED && this != PAUSED && this != FAILED;
   }
   
   public boolean isFinished()
   {
      return this == COMPLETE || this == CANCELED || this == PAUSED || this == FAILED;
   }
   
   public boolean isIdle()
   {
      return this == NOT_IN_QUEUE || this == COMPLETE;
   }
   
   public boolean isBusy()
   {
      return this == ACTIVE || this == QUEUED || this == WAITING_FOR_CONNECTION;
   }
   
   public boolean isPaused()
   {
      return this == PAUSED;
   }
   
   public boolean canStart()
   {
      return isBusy() || this == NOT_IN_QUEUE;
   }
   
   /**
    * Unlike isFinished, this leaves out CANCELED.
    */
   public boolean isStopped()
   {
      return this == PAUSED || this == COMPLETE || this == FAILED;
   }
   
}
