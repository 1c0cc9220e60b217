package com.priritor.wardamusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents made with them match each other.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process.
     */
    static int next() {
        return NEXT.getAndIncrement();
    }
}
