/*
 * String helpers that treat null and empty text alike.
 */
package jp.co.melvono.ads;

import android.text.TextUtils;

public final class StringUtils {
    static String nullIfEmpty(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        return input;
    }

    static String truncate(String input, int maximumLength) {
        // Null, empty text, a negative limit or a short enough string come back unchanged;
        // truncate("abcdef", 3) gives "abc".
        if (TextUtils.isEmpty(input) || maximumLength < 0 || input.length() <= maximumLength) {
            return input;
        }
        return input.substring(0, maximumLength);
    }
}
