package com.brameto.laguasbakbandmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

// Distinct request codes for the app's PendingIntents
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return lastCode.incrementAndGet();
    }
}
