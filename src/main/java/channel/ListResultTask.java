package channel;

import java.util.List;

/** Delivers a list result, such as the audio files found, on the main thread. */
public final class ListResultTask implements Runnable {

    /** Records which lookup produced the list; every kind answers it unchanged. */
    public final int kind;

    public final ResultSink callback;
    public final List list;

    public ListResultTask(int kind, ResultSink callback, List list) {
        this.kind = kind;
        this.callback = callback;
        this.list = list;
    }

    @Override
    public final void run() {
        // Hands over the list itself, not a copy, so the producer must not change it afterwards.
        this.callback.success(this.list);
    }
}
