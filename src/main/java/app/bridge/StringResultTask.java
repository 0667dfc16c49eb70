/*
 * Hands a string result, the SHA-256 computed by AsyncLookupTask, to a result sink on the main
 * handler's thread.
 */
package app.bridge;

import channel.ResultSink;

public final class StringResultTask implements Runnable {

    /**
     * Only 0 is passed by AsyncLookupTask; both branches call success with the same value.
     */
    public final int kind;

    public final ResultSink callback;
    public final String value;

    public StringResultTask(ResultSink callback, String value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String value = this.value;
        ResultSink callback = this.callback;
        switch (kind) {
            case 0:
                callback.success(value);
                break;
            default:
                callback.success(value);
                break;
        }
    }
}
