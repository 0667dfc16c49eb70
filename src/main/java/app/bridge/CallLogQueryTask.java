/*
 * Queries the call log on a worker thread for an entry around aroundMillis within windowMillis,
 * filtered by the direction chosen in MethodCallHandler. It posts either the resulting map or the
 * failure to the activity's main handler. A failure reaches the caller as call_log_failed, because
 * ErrorResultTask kind 0 maps to that code.
 */
package app.bridge;

import ai.altevel.altevel_call_sync.MainActivity;

import java.util.Map;

import channel.ResultSink;

public final class CallLogQueryTask implements Runnable {
    public final MainActivity activity;
    public final long aroundMillis;
    public final long windowMillis;
    /**
     * May be null when the caller gave no direction; it is passed on unchanged.
     */
    public final String direction;
    public final ResultSink callback;

    public CallLogQueryTask(MainActivity activity, long aroundMillis, long windowMillis, String direction, ResultSink callback) {
        this.activity = activity;
        this.aroundMillis = aroundMillis;
        this.windowMillis = windowMillis;
        this.direction = direction;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        long aroundMillis = this.aroundMillis;
        long windowMillis = this.windowMillis;
        String direction = this.direction;
        ResultSink callback = this.callback;
        try {
            Map entry = activity.queryCallLog(aroundMillis, windowMillis, direction);
            activity.mainHandler.post(new MapResultTask(callback, entry, 0));
        } catch (Exception e) {
            activity.mainHandler.post(new ErrorResultTask(callback, e, 0));
        }
    }
}
