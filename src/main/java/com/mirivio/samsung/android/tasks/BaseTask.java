package com.mirivio.samsung.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

/** BaseTask - Abstract class which logs exceptions thrown in the background
 * work of an AsyncTask.
 * 
 * also implements the ProgressTask interface which allows cancel and
 * progress publish operations.
 *
 * @param <TaskContext> - state shared with the task
 * @param <Params> - Params are arguments passed when the task is started. run() gets them.
 * @param <Progress> - Progresses are ..., well progress updates. They will be published while in run()
 * @param <Result> - Result are the product of run() they are handed to onPostExecute.
 */
public abstract class BaseTask<TaskContext,Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
        implements ProgressTask<Progress> {

    private static final String TAG = BaseTask.class.getSimpleName();

    /**
     * Set once at construction and shared with subclasses as their parameters.
     */
    protected TaskContext context;
    
    
    public BaseTask(TaskContext context) {
        this.context = context;
    }
    
    /**
     * Final, so subclasses put their work in run(). Runtime exceptions are logged and rethrown, so
     * AsyncTask still sees the failure.
     */
    @Override
    final protected Result doInBackground(Params... params) {
        // put nothing here. Go to run.
        try {
            return run(params);
        } catch (RuntimeException e) {
            // log and rethrow
            Log.e(TAG, "exception in doInBackground", e);
            throw e;
        }
    }
    
    // instead of overriding one override run
    protected abstract Result run(Params... params);
    

    /** publish - Alert the UI thread to something.
     * 
     * @param values
     */
    @Override
    public void publish(Progress... values){
        // publishProgress is protected in AsyncTask, so this public wrapper is what ProgressTask
        // holders call.
        publishProgress(values);
    }
}
