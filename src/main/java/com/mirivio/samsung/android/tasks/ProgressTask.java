package com.mirivio.samsung.android.tasks;

/**
 * Lets helpers check cancellation and publish progress without access to AsyncTask's protected
 * methods.
 */
public interface ProgressTask<Progress> {

    /** identifies if the task has been cancelled.
     * 
     * @return true if the task is in a cancelled state.
     */
    boolean isCancelled();
    
    /** publish - Alert the UI thread to something.
     * 
     * @param values
     */
    void publish(Progress... values);
}
