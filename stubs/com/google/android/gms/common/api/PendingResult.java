/*
 * Stand-in for Google Play services' PendingResult. The stand-in's results are known at once, so
 * await returns without waiting.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
