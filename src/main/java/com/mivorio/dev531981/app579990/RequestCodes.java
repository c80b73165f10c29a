package com.mivorio.dev531981.app579990;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one at each call, so that two PendingIntents for like
 * intents stay apart. They start from the clock, so a new process does not take up the codes of
 * PendingIntents an earlier one left with the system.
 */
public final class RequestCodes {

    /**
     * Seconds rather than milliseconds, so the starting value fits the int cast.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so callers on different threads never get the same code.
        return last.incrementAndGet();
    }
}
