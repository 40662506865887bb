/*
 * Tracks registered objects by id and periodically warns about those held longer than two minutes.
 * register and unregister update two maps keyed by the same id, and a Timer thread scans them
 * under the same lock. The first getInstance call creates the detector and starts the timer.
 */
package com.mirivio.samsung.android.util;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LeakDetector {

	static LeakDetector INSTANCE;
	private static final String TAG = LeakDetector.class.getSimpleName();

	private static final long LEAK_THRESHOLD_MILLIS = 1000 * 60 * 2;

	private HashMap<Long, String> classNamesById = new HashMap<Long, String>();
	private HashMap<Long, Date> registrationTimes = new HashMap<Long, Date>();
	private long lastId = 0;

	private Timer leakTimer;

	private LeakDetector() {
		leakTimer = new Timer();
		// Runs at once and then every 120,000 ms; each pass warns again for every entry still
		// registered past the cutoff.
		leakTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				Logger.global.log(Level.INFO, "Leak detector timer");

				synchronized (LeakDetector.this) {
				Iterator<Map.Entry<Long, Date>> it = registrationTimes.entrySet().iterator();
				Date cutoff = new Date();
				cutoff.setTime(cutoff.getTime() - LEAK_THRESHOLD_MILLIS);

				while (it.hasNext()) {
					Map.Entry<Long, Date> entry = it.next();
					if (entry.getValue().before(cutoff)) {
						String className = classNamesById.get(entry.getKey());
						Logger.global.log(Level.WARNING, "Leak warning: class " + className);
					}
				}
				}
			}
		}, 0, LEAK_THRESHOLD_MILLIS);
	}

	public static synchronized LeakDetector getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LeakDetector();
		}
		return INSTANCE;
	}

	public synchronized long register(Object object) {
		String clazz = object.getClass().toString();
		// Ids start at 1 and only grow, so an id is not reused.
		lastId++;
		classNamesById.put(lastId, clazz);
		registrationTimes.put(lastId, new Date());
		Log.e(TAG, "Registering object: " + clazz);
		return lastId;
	}

	public synchronized void unregister(long objectId) {
		// An unknown id logs null and changes nothing.
		Log.e(TAG, "Unregistering object: " + classNamesById.get(objectId));
		classNamesById.remove(objectId);
		registrationTimes.remove(objectId);
	}

}
