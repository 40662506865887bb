/*
 * Resets the shared download notifier whenever its broadcast arrives; the intent's contents are
 * not read.
 */
package com.mirivio.samsung.android.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class QueueReceiver extends BroadcastReceiver
{
   
   final DownloadNotifier manager;
   
   QueueReceiver(final DownloadNotifier manager)
   {
      this.manager = manager;
   }
   
   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      DownloadNotifier.getInstance().reset();
   }
   
}
