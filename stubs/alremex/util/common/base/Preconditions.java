// Replacement for the alremex common utilities' Preconditions (not served by any registry):
// argument checks that throw NullPointerException for null and IllegalArgumentException for empty.
package alremex.util.common.base;

import java.util.Collection;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, null);
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static String checkNotEmpty(String value) {
        return checkNotEmpty(value, null);
    }

    public static String checkNotEmpty(String value, String message) {
        if (checkNotNull(value, message).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T extends Collection<?>> T checkNotEmpty(T collection) {
        return checkNotEmpty(collection, null);
    }

    public static <T extends Collection<?>> T checkNotEmpty(T collection, String message) {
        if (checkNotNull(collection, message).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return collection;
    }
}
