/*
 * Writes image bytes to storage on one background thread, taking them from a shared queue. enqueue
 * adds an item under the queue's lock and then calls startWorker, which starts a Worker only when
 * none is alive. The worker drains the queue, saving each item through ContentRepository and
 * evicting its cover from ImageCache, and exits once the queue is empty. The static instance field
 * is the only way in, since the constructor is private.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;

import java.util.LinkedList;
import java.util.Queue;

public class ImageSaveQueue {

    private Queue<QueuedItem> pending = new LinkedList<QueuedItem>();

    private Worker worker;

    private ImageSaveQueue() {
        worker = new Worker();
    }

    public synchronized void startWorker() {
        if (worker == null || !worker.isAlive()) {
            // A terminated Thread cannot be started again, so a new Worker replaces it; one that
            // was created but never started is reused.
            if (worker == null || worker.getState() == Thread.State.TERMINATED) {
                worker = new Worker();
            }
            worker.start();
        }
    }

    public void enqueue(ContentReference item, byte[] data) {
        QueuedItem qi = new QueuedItem(item, data);
        synchronized (pending) {
            pending.add(qi);
        }
        startWorker();
    }

    // Saves queued images until the queue is empty, then ends
    private class Worker extends Thread {

        @Override
        public void run() {
            // setThreadPriority(int) applies to the calling thread, which is this worker.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean keepGoing = true;
            while (keepGoing) {
                QueuedItem qi;
                synchronized (ImageSaveQueue.this) {
                    synchronized (pending) {
                        keepGoing = (pending.size() > 0);
                        if (!keepGoing) {
                            // Clearing the field under the same lock startWorker takes means a
                            // later enqueue starts a fresh worker rather than relying on this
                            // exiting one.
                            if (worker == this) {
                                worker = null;
                            }
                            return;
                        }
                        qi = pending.remove();
                    }
                }

                if (qi != null && qi.key != null && qi.data != null && qi.data.length > 0) {
                    ContentRepository.getInstance().saveFileBytes(qi.key, qi.data);
                    // Done after the save so a cached bitmap does not outlive the bytes just
                    // written.
                    ImageCache.removeCover(qi.item);
                }
            }
        }
    }

    private class QueuedItem {

        public String key;
        public byte[] data;
        public ContentReference item;

        public QueuedItem(ContentReference item, byte[] data) {
            // The storage path is computed at enqueue time and used as the save key.
            this.key = (BitmapLoader.INSTANCE.getStoragePath(item));
            this.data = data;
            this.item = item;
        }
    }

    public static ImageSaveQueue instance = new ImageSaveQueue();

}
