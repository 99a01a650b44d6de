package kd.fi.er.business.trip.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * Texts for the sync log's columns: the plain columns hold a shortened text, the "_tag" columns
 * the full one.
 */
public class TripSyncLogUtils {

    /** Length of the plain text columns of er_trip_log. */
    static final int SHORT_LENGTH = 255;

    /** The text cut to the plain column's length ("" for null). */
    public static String genErrorStr(String text) {
        // abbreviate keeps at most 255 characters and ends a cut text with "...". A text of 300
        // characters becomes its first 252 plus "...".
        return StringUtils.abbreviate(StringUtils.defaultString(text), SHORT_LENGTH);
    }

    /** A JSON text cut to the plain column's length ("" for null). */
    public static String genJsonStr(String json) {
        // The text is trimmed first, so surrounding whitespace does not use up the limit.
        return genErrorStr(StringUtils.trim(json));
    }

    /** The full JSON text for the large column ("" for null). */
    public static String genClobJsonStr(String json) {
        return StringUtils.defaultString(StringUtils.trim(json));
    }
}
