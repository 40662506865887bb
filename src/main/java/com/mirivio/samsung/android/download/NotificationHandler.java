/*
 * Holds the title and subtitle shown for one download, its notification-bar mode and two
 * visibility flags. The constructor takes any values, nulls included.
 */
package com.mirivio.samsung.android.download;

import com.mirivio.samsung.android.data.BookStorage;

public class NotificationHandler
{
   
   /**
    * Both flags start false and change only through their setters.
    */
   private boolean completionVisible, inProgressVisible;
   
   private String subtitle;
   
   private BookStorage.NotificationBarMode mode;
   
   private String title;
   
   public NotificationHandler(final String title, final String subtitle, final BookStorage.NotificationBarMode mode)
   {
      this.title = title;
      this.subtitle = subtitle;
      this.mode = mode;
   }
   
   public String getTitle()
   {
      return title;
   }
   
   public void setInProgressVisible(final boolean inProgressVisible)
   {
      this.inProgressVisible = inProgressVisible;
   }
   
   public String getSubtitle()
   {
      return subtitle;
   }
   
   public void setCompletionVisible(final boolean completionVisible)
   {
      this.completionVisible = completionVisible;
   }
   
   /**
    * True only for UseNotificationBar; any other mode, or null, gives false.
    */
   public boolean usesNotificationBar()
   {
      return mode == BookStorage.NotificationBarMode.UseNotificationBar;
   }
   
   public boolean isInProgressVisible()
   {
      return inProgressVisible;
   }
   
   public boolean isCompletionVisible()
   {
      return completionVisible;
   }
}
