package android.support.v4.media.session;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Closes a resource after use, as Kotlin's use block does. */
public final class b_2 {
    private b_2() {
    }

    /** Closes closeable; a failure while closing is added to cause when there is one, else thrown. */
    public static void h(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
