package kd.fi.er.business.trip.util;

import java.math.BigDecimal;

/**
 * Value helpers of the trip integration.
 */
public class TripClassUtil {

    /** The amount, or zero for none. */
    public static BigDecimal getDefaultBigDecimal(BigDecimal value) {
        // Null becomes zero, so callers can add amounts without null checks.
        return value == null ? BigDecimal.ZERO : value;
    }
}
