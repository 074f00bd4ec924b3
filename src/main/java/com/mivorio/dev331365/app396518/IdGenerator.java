package com.mivorio.dev331365.app396518;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on every call, so no two share extras. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
