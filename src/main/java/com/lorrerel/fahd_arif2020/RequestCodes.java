/*
 * Hands out request codes from one atomic counter shared by the whole process, so concurrent
 * callers get distinct values; incrementAndGet wraps silently past Integer.MAX_VALUE.
 */
package com.lorrerel.fahd_arif2020;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. A reused code would hand back an older PendingIntent with its
 * old extras, and PendingIntents outlive the process, so the counter starts from the clock.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
