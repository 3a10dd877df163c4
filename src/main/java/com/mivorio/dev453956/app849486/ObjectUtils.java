/*
 * Provides null-safe equality, which Playlist uses to compare ids and uris that may be null.
 */
package com.mivorio.dev453956.app849486;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: true for the same instance, for two nulls, or when a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
