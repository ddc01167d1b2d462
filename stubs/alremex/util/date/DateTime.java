// Replacement for the alremex date utilities' DateTime (not served by any registry).
package alremex.util.date;

import java.time.Instant;

public final class DateTime {

    private DateTime() {
    }

    /**
     * @return the current time as UTC epoch milliseconds
     */
    public static long nowUTCInMillis() {
        return Instant.now().toEpochMilli();
    }
}
