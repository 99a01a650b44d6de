package kd.fi.er.business.trip.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field mapping between a trip request's trip rows (tripentry) and the rows of its change
 * history (tripchangehistoryentry).
 */
public class TripReqChangeUtil {

    /**
     * Insertion order is kept, so callers iterate the fields in the order listed below.
     */
    private static final Map<String, String> TRIP_HISTORY_MAPPING;

    static {
        // key: field of the history row; value: field of the trip row
        Map<String, String> mapping = new LinkedHashMap<>();
        // This is the only key written with its entry name as a prefix. The other history fields
        // are bare names.
        mapping.put("tripchangehistoryentry.seq", "seq");
        mapping.put("hisstartdate", "startdate");
        mapping.put("hisenddate", "enddate");
        mapping.put("hisfrom", "from");
        mapping.put("histo", "to");
        mapping.put("hisvehicle", "vehicle");
        mapping.put("histripreason", "tripreason");
        mapping.put("histripamount", "tripamount");
        mapping.put("histripaccappamount", "tripaccappamount");
        // multi-select base data: the fellow travellers (bos_user)
        mapping.put("hispeers", "peers");
        // The one map is shared by all callers. A put on it throws UnsupportedOperationException.
        TRIP_HISTORY_MAPPING = Collections.unmodifiableMap(mapping);
    }

    public static Map<String, String> getTriphistoryMappingresult() {
        return TRIP_HISTORY_MAPPING;
    }
}
