package com.garridor.id.generator.client.utils;

/**
 * Stand-in for the maker's id generator client, which cannot be had. Ids are the current
 * millisecond shifted left by 12 bits plus a sequence within that millisecond, so they are unique
 * and increasing across calls and threads, and across restarts as the clock moves on.
 */
public class GarridorId {

    private static final int SEQUENCE_BITS = 12;

    private static long last;

    public static synchronized long nextId(String bizTag) {
        long next = Math.max(System.currentTimeMillis() << SEQUENCE_BITS, last + 1);
        last = next;
        return next;
    }
}
