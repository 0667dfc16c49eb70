package collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** The byte-array helpers the app calls, handing on to the Kotlin standard library. */
public final class Bytes {
    private Bytes() {
    }

    /**
     * Each byte transformed, joined by the separator. The mask marks, as Kotlin's default
     * arguments do, the parameters left at their defaults: bit 0 the separator (", "), bits 1 to 4
     * prefix, postfix, limit and truncation (never given here), bit 5 the transform (none).
     */
    public static String joinToString(byte[] bytes, CharSequence separator, Function1 transform, int mask) {
        return ArraysKt.joinToString(bytes, (mask & 1) != 0 ? ", " : separator, "", "", -1, "...",
                (mask & 32) != 0 ? null : transform);
    }
}
