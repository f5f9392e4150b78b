/*
 * Runs an AsyncTask that reports back to an Activity and to optional listeners without keeping any
 * of them alive. The constructor wraps the activity, the result listener and the prepare listener
 * in weak references, and it keeps only the application context strongly. On the UI thread,
 * onPreExecute calls the prepare listener. Afterward, onPostExecute hands the result first to the
 * result listener and then to onTaskFinished, which subclasses override. Both listeners receive
 * the request code given at construction, so one listener can tell several tasks apart.
 */
package com.telnevia.b2s.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ActivityAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
    public static final int CODE_1000 = 1000;
    public static final int CODE_1001 = 1001;
    public static final int CODE_1002 = 1002;
    public static final int CODE_1003 = 1003;
    public static final int CODE_1004 = 1004;
    public static final int CODE_1005 = 1005;
    public static final int CODE_1006 = 1006;
    public static final int CODE_1007 = 1007;
    public static final int CODE_1008 = 1008;

    public static final int STATUS_IDLE = 0;

    public static final int STATUS_RUNNING = 1;

    /**
     * Weak references let a destroyed Activity or listener be garbage-collected while the task
     * still runs, so each get() may return null.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<OnResultListener> resultListenerRef;
    private WeakReference<OnPrepareListener> preListenerRef;

    private int requestCode;
    /**
     * Holds the application context rather than the Activity, so it can outlive the Activity
     * without keeping it in memory.
     */
    protected Context context;

    public interface OnResultListener {
        public void onResult(Object result, int requestCode);
    }

    public interface OnPrepareListener {
        public void onPrepare(int requestCode);
    }

    public ActivityAsyncTask(Activity activity) {
        this(activity, null, 0);
    }

    public ActivityAsyncTask(Activity activity,
                             OnResultListener resultListener, int requestCode) {
        this(activity, resultListener, requestCode, null);
    }

    public ActivityAsyncTask(Activity activity,
                             OnResultListener resultListener, int requestCode,
                             OnPrepareListener preListener) {
        // A null activity leaves both activityRef and context null, and getActivity then returns
        // null.
        if (activity != null) {
            this.context = activity.getApplicationContext();
            this.activityRef = new WeakReference<Activity>(activity);
        }
        if (resultListener != null) {
            this.resultListenerRef = new WeakReference<OnResultListener>(
                    resultListener);
        }
        if (preListener != null) {
            this.preListenerRef = new WeakReference<OnPrepareListener>(
                    preListener);
        }
        this.requestCode = requestCode;
    }

    /**
     * Returns null both when no activity was ever given and when the referenced one has been
     * collected.
     */
    protected Activity getActivity() {
        if (activityRef == null) {
            return null;
        } else {
            return activityRef.get();
        }
    }

    public void setContext(Context context) {
        // The context must be non-null because getApplicationContext is called on it directly.
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces only the activity reference, and context keeps whatever value it had before.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected void onPreExecute() {
        OnPrepareListener preListener = preListenerRef == null ? null : preListenerRef
                .get();

        if (preListener != null) {
            preListener.onPrepare(this.requestCode);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {

        Activity activity = getActivity();
        OnResultListener resultListener = resultListenerRef == null ? null
                : resultListenerRef.get();

        if (resultListener != null) {
            resultListener.onResult(result, this.requestCode);
        }

        // With no live activity, isFinishing is reported as false, so onTaskFinished must still
        // check activity for null.
        boolean isFinishing = activity == null ? false : activity.isFinishing();
        onTaskFinished(result, activity, isFinishing);
    }

    // 在此方法中可以访问result，并据此更新Activity
    protected void onTaskFinished(Result result, Activity activity,
                                  boolean isFinishing) {
    }
}
