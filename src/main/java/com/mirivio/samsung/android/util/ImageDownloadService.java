/*
 * Loads cover images off the main thread and reports each result through the request's Handler.
 * requestImage answers a cache hit at once; otherwise enqueue adds the task to a shared static
 * queue and either wakes the worker thread or starts a new one. The worker drains the queue,
 * stores each loaded bitmap in ImageCache and sends a message with the image id, type, success
 * flag and key. After draining, it waits up to WAIT_TIMEOUT_MS for new work, then clears the
 * worker field and exits.
 */
package com.mirivio.samsung.android.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;

import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;

import java.util.LinkedList;

public class ImageDownloadService {
	
	public static final int DOWNLOAD_WHAT = 23482342;
	public static final String IMAGE_ID_KEY = "IMAGE_ID";
	public static final String IMAGE_TYPE_KEY = "IMAGE_TYPE";
	public static final String DOWNLOAD_SUCCESS_KEY = "DOWNLOAD_SUCCESSFUL";
	public static final String VOLUME_ID_KEY = "VOLUME_ID";
	private static ImageWorkerThread worker;
	private static LinkedList<TaskRequest> queue;
	private static final long WAIT_TIMEOUT_MS = 3000;
	
	public static ImageDownloadService INSTANCE = new ImageDownloadService();
	
	private static Object lock = new Object();
	
	private ImageDownloadService() {
		
	}
	
	/**
	 * Builds a DOWNLOAD_WHAT message whose bundle holds the content id, the type's display name,
	 * the success flag and the request key.
	 */
	private void sendResult(TaskRequest request, boolean result) {
	
		Message m = request.getHandler().obtainMessage();
		m.what = DOWNLOAD_WHAT;
		Bundle data = new Bundle();
		data.putString(IMAGE_ID_KEY, request.getRequest().getContentId());
		data.putString(IMAGE_TYPE_KEY, request.getRequest().getType().getDisplayName());
		data.putBoolean(DOWNLOAD_SUCCESS_KEY, result);
		data.putString(VOLUME_ID_KEY, request.getKey());		

		m.setData(data);
		request.getHandler().sendMessage(m);
		
	}
	
	/**
	 * The queue is created on first use. Under lock, a live worker is notified; otherwise a new
	 * thread is started, which also covers a worker that has already ended.
	 */
	private void enqueue(TaskRequest request) {
		if (this.queue == null) {
			this.queue = new LinkedList<TaskRequest>();
		}
		synchronized (this.queue) {
			this.queue.add(request);
		}
		synchronized (this.lock) {
			if ((this.worker != null) && (this.worker.isAlive())) {
				wakeWorker();
			} else {
				this.worker = new ImageWorkerThread();
				this.worker.start();
			}
		}
	}
	
	
	private void wakeWorker() {
		synchronized (this.lock) {
			this.lock.notify();
		}
	}
	
	
	
	
	public void requestImage(TaskRequest task) {		
		Bitmap res = ImageCache.getCover(task.getRequest());
		if (res != null) {
			sendResult(task, true);
		} else {
			enqueue(task);
		}
	}

	
	private class ImageWorkerThread extends Thread {
		
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// After each pass the thread waits for a notify or the timeout, and exits with the
			// worker field cleared once the queue is still empty.
			while (!queue.isEmpty()) {
				processQueue();
				synchronized (lock) {
					try {
						lock.wait(WAIT_TIMEOUT_MS);
					} catch (InterruptedException e) {
					}
					if (queue.isEmpty()) {
						worker = null;
						return;
					}
				}
			}
		}
		
		private void processQueue() {
			
			while (!queue.isEmpty()) {
				TaskRequest request = null;
				synchronized (queue) {
					request = queue.poll();
				}
			
				if (request != null) {
					// Success is reported only when a bitmap came back, and only then is it put in
					// ImageCache.
					Bitmap bmp = ContentRepository.getInstance().loadCoverBitmap(request.getRequest(), request.isEnabled());
					if (bmp != null) {
						ImageCache.putCover(request.getRequest(), bmp);
						sendResult(request, true);
					} else {
						sendResult(request, false);
					}
				}
			}
		}
		
	}
	
	

}
