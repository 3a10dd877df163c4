/*
 * One static AtomicInteger, seeded from the clock, gives out consecutive ints to any thread.
 */
package com.mivorio.dev453956.app849486;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents outlive the process, so the sequence
 * must not start over at the same value in a new process: it starts at the low 32 bits of the
 * wall clock in milliseconds when the class is loaded and counts up by one per call. A later
 * process therefore starts past the codes of an earlier one unless that one handed out more codes
 * than milliseconds passed between the two starts.
 */
public final class UniqueIdGenerator {

    /**
     * The cast keeps the low 32 bits, so the first value may be negative.
     */
    private static final AtomicInteger nextValue = new AtomicInteger((int) System.currentTimeMillis());

    private UniqueIdGenerator() {
    }

    /**
     * Returns a value not returned before in this process (until the int range wraps around).
     * Safe to call from any thread.
     */
    public static int nextId() {
        // getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE and keeps counting.
        return nextValue.getAndIncrement();
    }
}
