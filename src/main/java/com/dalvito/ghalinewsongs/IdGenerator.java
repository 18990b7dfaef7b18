package com.dalvito.ghalinewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other for the life of the process.
 */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
