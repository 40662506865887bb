/*
 * Runs Runnable subclasses on one shared executor thread made by LowPriorityThreadFactory, so
 * tasks run one at a time in submission order.
 */
package com.mirivio.samsung.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTask implements Runnable {
    
    private static final int POOL_SIZE = 1;
    
    static ExecutorService EXECUTOR = Executors.newFixedThreadPool(POOL_SIZE, new LowPriorityThreadFactory());
    
    public static enum SubmitMode {
        SubmitOnConstruction, SubmitManually
    }

    /**
     * With SubmitOnConstruction, run may start before the subclass constructor finishes, so
     * subclasses must not rely on their own fields being set by then.
     */
    public BackgroundTask(SubmitMode mode) {
        if (mode == SubmitMode.SubmitOnConstruction) {
            submitTask();
        }
    }
    
    public BackgroundTask() {
        this(SubmitMode.SubmitOnConstruction);
    }
    
    protected void submitTask() {
        EXECUTOR.submit(this);
    }

    @Override
    public abstract void run();

}
