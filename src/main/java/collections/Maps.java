package collections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * Builds maps from {@code first to second} pairs.
 */
public final class Maps {
    private Maps() {
    }

    @SafeVarargs
    public static <K, V> HashMap<K, V> createHashMap(Pair<? extends K, ? extends V>... pairs) {
        return putAll(new HashMap<>(), pairs);
    }

    /**
     * Keeps the order in which the pairs are given.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> createMap(Pair<? extends K, ? extends V>... pairs) {
        return putAll(new LinkedHashMap<>(), pairs);
    }

    @SafeVarargs
    private static <K, V, M extends Map<K, V>> M putAll(M map, Pair<? extends K, ? extends V>... pairs) {
        for (Pair<? extends K, ? extends V> pair : pairs) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }
}
