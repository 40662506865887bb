/*
 * Keeps weak references to registered activities so they can still be garbage collected, and sends
 * content-source change notices to all of them or only to those of one class. Each pass over the
 * set removes references whose activity has been cleared. It also remembers the last registered
 * viewer and returns the first library screen it finds. onUserActive and onUserIdle share
 * timestamps to group user activity into analytics sessions: a session starts when activity
 * follows five or more seconds of idleness, and a delayed check ends the session if no activity
 * arrives within five seconds of going idle.
 */
package com.mirivio.samsung.android;

import android.os.Handler;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.util.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton used to manage reactions to data change events for any Activity classes that support the
 * IKoboActivity interface
 */
@SuppressWarnings("rawtypes")
public class ActivitiesManager {
    /**
     * Created eagerly when the class loads, so the Handler field below is bound to the looper of
     * the thread that loads it.
     */
    public static ActivitiesManager instance = new ActivitiesManager();
    private WeakReference<EPubViewerBase> viewerRef;
    private long lastActive = 0;
    private long lastIdle = 0;
    private long lastSessionEnd = 0;
    private static final int TIMEOUT_MS = 5000;

    /**
     * Duplicate registrations are not merged, because WeakReference uses identity equality. Adding
     * the same activity twice stores two entries, and that activity is then notified twice.
     */
    private HashSet<WeakReference<IKoboActivity>> activities = new HashSet<WeakReference<IKoboActivity>>();
    private Handler handler = new Handler();

    private ActivitiesManager() {
    }

    /**
     * Iterates over an array snapshot, so removing cleared references inside the loop does not
     * disturb the set's iterator.
     */
    private synchronized <T extends IKoboActivity> ArrayList<T> getActivities(Class<T> clazz) {
        ArrayList<T> instances = new ArrayList<T>();
        for (WeakReference<IKoboActivity> reference : activities.toArray(new WeakReference[0])) {
            if (reference.get() != null) {
                if (clazz.isInstance(reference.get())) {
                    instances.add((T) reference.get());
                }
            } else {
                activities.remove(reference);
            }
        }
        return instances;
    }

    private synchronized void notifySource(ContentSource source) {
        for (WeakReference<IKoboActivity> reference : activities.toArray(new WeakReference[0])) {
            if (reference.get() != null) {
                reference.get().onContentSourceChanged(source);
            } else {
                activities.remove(reference);
            }
        }
    }
    
    public void notifyRemoteContent() {
        notifySource(ContentSource.FROM_REMOTE);
    }
    
    public void notifyLocalContent() {
        notifySource(ContentSource.FROM_LOCAL);
    }
    
    /**
     * Works like notifySource, but only activities that are instances of clazz, including its
     * subclasses, receive the change. Cleared references are removed whatever their type.
     */
    public synchronized <T extends IKoboActivity> void notifyActivities(Class<T> clazz, ContentSource source) {
        for (WeakReference<IKoboActivity> reference : activities.toArray(new WeakReference[0])) {
            if (reference.get() != null) {
                if (clazz.isInstance(reference.get())) {
                    reference.get().onContentSourceChanged(source);
                }
            } else {
                activities.remove(reference);
            }
        }
    }
    
    public synchronized boolean register(IKoboActivity activity) {
        return activities.add(new WeakReference<IKoboActivity>(activity));
    }
    
    public synchronized boolean registerViewer(EPubViewerBase viewer) {
        // Only the latest viewer is remembered here; an earlier viewer stays in the activity set
        // and is still notified.
        viewerRef = new WeakReference<EPubViewerBase>(viewer);
        return register(viewer);
    }

    public void finishViewers() {
        for (EPubViewerBase reader : getActivities(EPubViewerBase.class)) {
            reader.finish();
        }
    }

    public LibraryBase getLibrary() {
        List<LibraryBase> libraries = getActivities(LibraryBase.class);
        // HashSet order is unspecified, so when several libraries are live, which one is returned
        // is not defined. Returns null when none is registered.
        return (libraries.size() > 0) ? libraries.get(0) : null;
    }
    
    public EPubViewerBase getViewer() {
        return (viewerRef == null) ? null : viewerRef.get();
    }

    public void refreshLibrary() {
        LibraryBase library = getLibrary();
        if (library != null) {
            library.cancelPopulate();
            library.reloadFromRemote();
        }
    }

    public void onUserActive() {
        // The first call always starts a session, because lastIdle is still zero. Example: going
        // idle at 1000 ms and active again at 4000 ms is a 3000 ms gap, so the session continues.
        // Becoming active at 7000 ms instead is a 6000 ms gap, which starts a new session and
        // records its start in lastSessionEnd.
        lastActive  = System.currentTimeMillis();
        // check for timeout
        if (lastActive - lastIdle >= TIMEOUT_MS) {
            // If there is no session start the session
            lastSessionEnd = System.currentTimeMillis();
            AnalyticsTracker.getInstance().reportAppStarted();
        }
        
        
    }

    public void onUserIdle() {
        lastIdle = System.currentTimeMillis();
        final long idleStart = lastIdle;
        
        // Post a delayed event that will force a timed-out session to be recorded.
        handler.postDelayed(new Runnable () {
            public void run(){
                // The test is strictly greater, so activity in the same millisecond as the idle
                // call also keeps the session open. Session length runs from the last recorded
                // start or end: a start at 2000 ms and idle at 9000 ms reports 7000 ms and adds it
                // to the stored cumulative time.
                if (idleStart > lastActive) {
                    long sessionLength = (idleStart - lastSessionEnd);
                    // If there is no more activity since idle started, end the session
                    AnalyticsTracker.getInstance().reportAppStopped(sessionLength);
                    long cumulativeTime = SettingsImpl.getInstance().getCumulativeTime();
                    SettingsImpl.getInstance().setCumulativeTime(cumulativeTime + sessionLength);
                    lastSessionEnd = idleStart;
                }
            }
        }, TIMEOUT_MS);
    }
}
