/*
 * Checked exception for network failures, limited to the four network error codes. Both
 * constructors validate the code before storing it, so a wrong code fails with
 * IllegalArgumentException at construction.
 */
package jp.co.melvono.ads;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

final class NetworkException extends Exception {
    private static final Set<ErrorCode> validCodes;
    final ErrorCode errorCode;

    static {
        validCodes = Collections.unmodifiableSet(
            EnumSet.of(ErrorCode.NETWORK_TIMEOUT, ErrorCode.NETWORK_PROBLEM_ERROR, ErrorCode.NETWORK_RETRIABLE_ERROR, ErrorCode.NETWORK_UNRETRIABLE)
        );
    }

    /**
     * Carries no message and no cause, so getMessage returns null and callers must rely on
     * errorCode.
     */
    NetworkException(ErrorCode errorCode) {
        validateErrorCode(errorCode);
        this.errorCode = errorCode;
    }

    NetworkException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        validateErrorCode(errorCode);
        this.errorCode = errorCode;
    }

    /**
     * A null code fails as well, since an EnumSet never contains null.
     */
    private static void validateErrorCode(ErrorCode errorCode) {
        if (!validCodes.contains(errorCode)) {
            throw new IllegalArgumentException("Invalid error code: " + errorCode);
        }
    }
}
