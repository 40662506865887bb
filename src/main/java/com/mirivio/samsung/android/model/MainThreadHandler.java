/*
 * Process-wide Handler singleton created when the class first loads. Its constructor throws
 * KoboException unless that happens on the main thread. Its overrides ignore handled and
 * dispatched messages and refuse sends by returning false.
 */
package com.mirivio.samsung.android.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirivio.samsung.android.KoboException;

public class MainThreadHandler extends Handler {

    public static MainThreadHandler instance = new MainThreadHandler();

    private MainThreadHandler() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new KoboException("Must be instantiated from UI/main thread!!");
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public void dispatchMessage(Message msg) {
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return false;
    }

}
