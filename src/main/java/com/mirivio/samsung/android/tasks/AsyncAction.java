package com.mirivio.samsung.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

/** AsyncAction - Abstract class which starts itself on construction and performs
 * a brief task in the background, then ceases. These functors are void return types
 * and have no arguments and do not allow intermediate results to be published.
 */
public abstract class AsyncAction extends AsyncTask<Void, Void, Void> {

    private static final String TAG = AsyncAction.class.getSimpleName();
    
    @Override
    protected Void doInBackground(Void... params) {
        // put nothing here. Go to runInBackground.
        runInBackground();
        return null;
    }
    
    protected abstract void runInBackground();
    
    /**
     * Creating an instance starts it, so it must not be executed again, because an AsyncTask runs
     * only once.
     */
    public AsyncAction(){
        try {
            execute();
        } catch (Exception e) {
            // Exceptions from starting are logged, not thrown.
            Log.e(TAG, "SimpleAsyncTask failed", e);
        }
    }
    
}
