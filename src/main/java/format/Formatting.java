package format;

import kotlin.jvm.internal.Intrinsics;

/** The formatting helpers the app calls, handing on to the Kotlin standard library. */
public final class Formatting {
    private Formatting() {
    }

    /** The two joined. */
    public static String concat(String first, Object second) {
        return Intrinsics.stringPlus(first, second);
    }
}
