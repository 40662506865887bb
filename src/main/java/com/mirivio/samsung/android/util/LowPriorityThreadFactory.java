/*
 * Hands out default-factory threads that lower their own Android priority before running each
 * task.
 */
package com.mirivio.samsung.android.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {
    
int threadPriority = 19;
	
	@Override
	public Thread newThread(final Runnable runnable) {
		return Executors.defaultThreadFactory().newThread(new Runnable() {
			@Override
			public void run() {
				// The one-argument form changes the calling thread, so it has to run inside the
				// new thread.
				android.os.Process.setThreadPriority(threadPriority);
				runnable.run();
			}
		});
	}
}
