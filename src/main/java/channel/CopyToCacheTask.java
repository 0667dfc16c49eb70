package channel;

import ai.altevel.altevel_call_sync.MainActivity;

import android.net.Uri;

import app.bridge.ErrorResultTask;
import app.bridge.StringResultTask;

/**
 * Copies a document into the cache on the worker thread and posts the copy's path, or the
 * failure as copy_failed, back through the activity's main-thread handler.
 */
public final class CopyToCacheTask implements Runnable {

    /** Records which call started the copy; every kind copies the same way. */
    public final int kind;

    public final MainActivity activity;
    public final String uri;
    public final String fileName;
    public final ResultSink callback;

    /**
     * kind comes last here but first in ListResultTask's constructor.
     */
    public CopyToCacheTask(MainActivity activity, String uri, String fileName, ResultSink callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        try {
            // Any exception from parsing or copying, including a document that cannot be opened,
            // becomes one error reply, so nothing escapes into the worker thread. Only the answer
            // is posted to the main handler.
            String path = activity.copyUriToCache(Uri.parse(this.uri), this.fileName);
            activity.mainHandler.post(new StringResultTask(this.callback, path, 1));
        } catch (Exception e) {
            // ErrorResultTask's other-kind branch is copy_failed.
            activity.mainHandler.post(new ErrorResultTask(this.callback, e, 5));
        }
    }
}
