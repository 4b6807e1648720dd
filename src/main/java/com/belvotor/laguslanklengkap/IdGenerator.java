package com.belvotor.laguslanklengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique in this process, e.g. request codes that keep PendingIntents apart.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
