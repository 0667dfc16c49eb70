package arrays;

import java.util.Set;

import kotlin.collections.ArraysKt;

/** The array helpers the app calls, handing on to the Kotlin standard library. */
public final class Arrays {
    private Arrays() {
    }

    public static <T> Set<T> toSet(T[] elements) {
        return ArraysKt.toSet(elements);
    }
}
