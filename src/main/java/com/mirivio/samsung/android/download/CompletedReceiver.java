/*
 * Handles the broadcast for completed downloads: it clears the notifier's completed count, then
 * opens the home screen. NEW_TASK is needed to start an activity from a receiver's context, and
 * CLEAR_TOP drops any activities above an existing home screen.
 */
package com.mirivio.samsung.android.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirivio.samsung.android.device.DeviceUiConfig;

class CompletedReceiver extends BroadcastReceiver
{
   final DownloadNotifier manager;
   
   CompletedReceiver(final DownloadNotifier manager)
   {
      this.manager = manager;
   }
   
   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      DownloadNotifier.getInstance().clearCompletedCount();
      Intent homeIntent = new Intent(context, DeviceUiConfig.instance.getHomeClass());
      homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(homeIntent);
   }
}
