package com.garridor.migration.infrastructure.vo.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Builder;

/**
 * A Redis key built from its most specific part, the key value, and the parts that name its
 * namespace, most specific first: build(12, "progress", "migrate") gives "migrate:progress:12".
 * A suffix is appended last, as in "migrate:progress:12:lock".
 */
@Builder(toBuilder = true)
public class RedisKey<T> {
    private final T key;
    private final List<String> parts;
    private final String suffix;

    public static <T> RedisKey<T> build(T key, String... parts) {
        return RedisKey.<T>builder().key(key).parts(Arrays.asList(parts)).build();
    }

    public String key() {
        List<String> names = new ArrayList<>(parts == null ? Collections.emptyList() : parts);
        Collections.reverse(names);
        names.add(String.valueOf(key));
        if (suffix != null) {
            names.add(suffix);
        }
        return String.join(":", names);
    }

    @Override
    public String toString() {
        return key();
    }
}
