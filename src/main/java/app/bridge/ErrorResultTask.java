package app.bridge;

import ai.altevel.altevel_call_sync.MainActivity;

import channel.ResultSink;

/**
 * Maps kind to the error code sent back: 0 call_log_failed, 1 hash_failed, 2 list_failed, 3
 * contacts_failed, 4 stat_failed, any other copy_failed.
 */
public final class ErrorResultTask implements Runnable {

    public final int kind;

    public final ResultSink callback;
    public final Exception error;

    public ErrorResultTask(ResultSink callback, Exception e, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = e;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Throwable cause = this.error;
        ResultSink callback = this.callback;
        // Only the exception message is forwarded, with no details, and it can be null.
        switch (kind) {
            case 0:
                int zero = MainActivity.ZERO;
                callback.error("call_log_failed", cause.getMessage(), null);
                break;
            case 1:
                int zero2 = MainActivity.ZERO;
                callback.error("hash_failed", cause.getMessage(), null);
                break;
            case 2:
                int zero3 = MainActivity.ZERO;
                callback.error("list_failed", cause.getMessage(), null);
                break;
            case 3:
                int zero4 = MainActivity.ZERO;
                callback.error("contacts_failed", cause.getMessage(), null);
                break;
            case 4:
                int zero5 = MainActivity.ZERO;
                callback.error("stat_failed", cause.getMessage(), null);
                break;
            default:
                int zero6 = MainActivity.ZERO;
                callback.error("copy_failed", cause.getMessage(), null);
                break;
        }
    }
}
