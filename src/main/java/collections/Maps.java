package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

import tuples.Pair;

/** The map helpers the app calls, handing on to the Kotlin standard library. */
public final class Maps {
    private Maps() {
    }

    /** A map of the pairs, iterated in the pairs' order. */
    public static <K, V> Map<K, V> mapOf(Pair<K, V>[] pairs) {
        kotlin.Pair<K, V>[] entries = new kotlin.Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            entries[i] = new kotlin.Pair<>(pairs[i].first, pairs[i].second);
        }
        return MapsKt.mapOf(entries);
    }
}
