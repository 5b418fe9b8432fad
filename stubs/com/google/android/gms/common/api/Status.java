/*
 * Stand-in for Google Play services' Status: the outcome of a call, 0 on success.
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here; the real isSuccess also accepts negative codes.
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
