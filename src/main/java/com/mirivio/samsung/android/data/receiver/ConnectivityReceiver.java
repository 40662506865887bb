/*
 * Each connectivity broadcast reads the network state from AppUtils, logs it, and turns
 * HttpServerApi sync on or off to match. Only when connected does it start background work that
 * resumes waiting downloads and then invalidates the repository configuration.
 */
package com.mirivio.samsung.android.data.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectivityReceiver extends BroadcastReceiver
{
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean connected = AppUtils.isNetworkConnected(context);
        Logger.global.log(Level.INFO, "Connectivity change message received. Connected: " + String.valueOf(connected));
        HttpServerApi.getInstance().setSyncEnabled(connected);
        if (connected) {
            // Creating an AsyncAction is enough to run it, because its constructor calls execute,
            // so no reference is kept.
            new AsyncAction() {
                @Override
                protected void runInBackground() {
                    // If resumeWaiting throws, invalidateConfiguration is skipped; the error is
                    // logged and never leaves the background thread.
                    try {
                        DownloadManager.getInstance().resumeWaiting();
                        ContentRepository.getInstance().invalidateConfiguration();
                    } catch (Throwable e) {
                        Log.e(TAG, "Problem in ConnectivityReceiver", e);
                    }
                }
            };
        }
    }
}
