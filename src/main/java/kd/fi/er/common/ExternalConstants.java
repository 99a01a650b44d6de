package kd.fi.er.common;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Constants of the travel suppliers' interfaces.
 */
public class ExternalConstants {

    /** Ctrip business-type tokens that a statement number carries: flight, hotel, train, car. */
    public static final String[] CTRIP_BUSINESSTYPE = {"FLT", "HTL", "TRN", "CAR"};

    /**
     * DiDi API URLs by key: the path on the service address of the DIDI er_biz_info record, read
     * when a URL is asked for, so a changed address takes effect at once.
     */
    public static final Map<String, String> DIDIURLMAP = supplierUrls("DIDI", "authKey", "/river/Auth/authorize", "billConfirmKey", "/river/Bill/confirm");

    private static Map<String, String> supplierUrls(final String supplier, final String... keysAndPaths) {
        // The map is read-only. put throws UnsupportedOperationException, and get and containsKey
        // go through entrySet.
        return new AbstractMap<String, String>() {
            @Override
            public Set<Entry<String, String>> entrySet() {
                // Every lookup or iteration queries the supplier record again.
                DynamicObject info = QueryServiceHelper.queryOne("er_biz_info", "url", new QFilter[]{new QFilter("number", "=", supplier)});
                // Without a record the URLs are the bare paths. The trailing slash is removed so
                // each path joins with one slash.
                String base = info == null ? "" : StringUtils.removeEnd(StringUtils.trimToEmpty(info.getString("url")), "/");
                Map<String, String> urls = new LinkedHashMap<>();
                // Arguments alternate key, path. An odd trailing key has no path and is ignored.
                for (int i = 0; i + 1 < keysAndPaths.length; i += 2) {
                    urls.put(keysAndPaths[i], base + keysAndPaths[i + 1]);
                }
                return urls.entrySet();
            }
        };
    }
}
