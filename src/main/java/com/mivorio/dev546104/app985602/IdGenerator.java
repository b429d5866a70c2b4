/*
 * A single process-wide counter returns 1, 2, 3 and so on, and stays atomic across threads.
 */
package com.mivorio.dev546104.app985602;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that no two PendingIntents are taken for one.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
