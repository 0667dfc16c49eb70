/*
 * Hands a map result to a result sink when run by the main handler, passing the map to success
 * exactly as the worker produced it.
 */
package app.bridge;

import java.util.Map;

import channel.ResultSink;

public final class MapResultTask implements Runnable {

    /**
     * Set to 0 for the call log, 1 for contacts and 2 for stat; every branch calls success in the
     * same way.
     */
    public final int kind;

    public final ResultSink callback;
    public final Map map;

    public MapResultTask(ResultSink callback, Map map, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.map = map;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Map map = this.map;
        ResultSink callback = this.callback;
        switch (kind) {
            case 0:
                callback.success(map);
                break;
            case 1:
                callback.success(map);
                break;
            default:
                callback.success(map);
                break;
        }
    }
}
