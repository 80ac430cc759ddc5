/*
 * Memoizes results per key behind soft references, so the collector may drop values under memory
 * pressure and the next request recomputes them; every access holds the cache's lock.
 */
package com.lanmeno.log.parser.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Values that are cheap to compute again, held as long as memory allows.
 */
public final class Cache<K, V> {

    private final String name;
    private final Map<K, SoftReference<V>> map = new HashMap<>();

    private Cache(String name) {
        this.name = name;
    }

    public static <K, V> Cache<K, V> create(String name) {
        return new Cache<>(name);
    }

    /**
     * A cleared reference reads as absent and its entry is replaced. A null result is stored but
     * still reads as absent, so it is recomputed on each call.
     */
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        final SoftReference<V> ref = map.get(key);
        V value = ref == null ? null : ref.get();
        if (value == null) {
            value = function.apply(key);
            map.put(key, new SoftReference<>(value));
        }
        return value;
    }

    @Override
    public String toString() {
        return "Cache " + name;
    }
}
