/*
 * Delivers a worker failure to a result sink as a channel error. It turns the numeric kind into a
 * short error code and passes the exception message, which may be null, as the message with no
 * details.
 */
package app.bridge;

import channel.ResultSink;

public final class ErrorResultTask implements Runnable {

    /**
     * 0 is call_log_failed, 1 hash_failed, 2 list_failed, 3 contacts_failed and 4 stat_failed; any
     * other value, for example 5, reports copy_failed.
     */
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
        switch (kind) {
            case 0:
                callback.error("call_log_failed", cause.getMessage(), null);
                break;
            case 1:
                callback.error("hash_failed", cause.getMessage(), null);
                break;
            case 2:
                callback.error("list_failed", cause.getMessage(), null);
                break;
            case 3:
                callback.error("contacts_failed", cause.getMessage(), null);
                break;
            case 4:
                callback.error("stat_failed", cause.getMessage(), null);
                break;
            default:
                callback.error("copy_failed", cause.getMessage(), null);
                break;
        }
    }
}
