/*
 * Checked exception for location lookup failures that always carries one of LOCATION_DISABLED,
 * LOCATION_TIMEOUT or LOCATION_FAILED. Both constructors reject any other code with
 * IllegalArgumentException before storing it.
 */
package jp.co.melvono.ads;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

final class LocationException extends Exception {
    private static final Set<ErrorCode> validCodes;
    /**
     * Assigned only after validation, so it always holds one of the three location codes.
     */
    ErrorCode errorCode;

    static {
        validCodes = Collections.unmodifiableSet(EnumSet.of(ErrorCode.LOCATION_DISABLED, ErrorCode.LOCATION_TIMEOUT, ErrorCode.LOCATION_FAILED));
    }

    LocationException(ErrorCode errorCode, String message) {
        super(message);
        validateErrorCode(errorCode);
        this.errorCode = errorCode;
    }

    LocationException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        validateErrorCode(errorCode);
        this.errorCode = errorCode;
    }

    /**
     * A null code also fails, because an EnumSet never contains null.
     */
    private static void validateErrorCode(ErrorCode errorCode) {
        if (!validCodes.contains(errorCode)) {
            throw new IllegalArgumentException("Invalid error code: " + errorCode);
        }
    }
}
