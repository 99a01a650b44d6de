/*
 * Request helpers for expense bills. They cover the current user, the summary fields that a trip
 * bill header copies from its trip rows, and choosing an exchange rate from the rate table by org
 * priority and effective day.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.time.DateUtils;

public class CommonServiceHelper {

    /**
     * The user of the current request context.
     */
    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    public static void executeRedundancyField(DynamicObject bill) {
        // The trip request header repeats its trips: start and end of the whole journey, the
        // first trip's end date, destination and vehicle, the first departure and last arrival.
        java.util.List<DynamicObject> trips = new java.util.ArrayList<>(bill.getDynamicObjectCollection("tripentry"));
        // A sorted copy, so "first" and "last" follow seq while the bill's own collection order is
        // left untouched.
        trips.sort(java.util.Comparator.comparingInt((DynamicObject row) -> row.getInt("seq")));
        Date start = null;
        Date end = null;
        for (DynamicObject trip : trips) {
            Date tripStart = trip.getDate("startdate");
            Date tripEnd = trip.getDate("enddate");
            // Start and end are the minimum and maximum over all rows, whatever their seq.
            // Example: seq 1 runs day 5 to day 7 and seq 2 runs day 2 to day 4. This gives start
            // day 2, end day 7, and a first end date of day 7. Null dates are skipped.
            if (tripStart != null && (start == null || tripStart.before(start))) {
                start = tripStart;
            }
            if (tripEnd != null && (end == null || tripEnd.after(end))) {
                end = tripEnd;
            }
        }
        // With no trip rows, all seven header fields are set to null, clearing earlier values.
        DynamicObject first = trips.isEmpty() ? null : trips.get(0);
        DynamicObject last = trips.isEmpty() ? null : trips.get(trips.size() - 1);
        bill.set("rstartdate", start);
        bill.set("renddate", end);
        bill.set("rfirstenddate", first == null ? null : first.getDate("enddate"));
        bill.set("rvehicle", first == null ? null : first.getString("vehicle"));
        bill.set("rfrom", first == null ? null : first.getDynamicObject("from"));
        bill.set("rfirstto", first == null ? null : first.getDynamicObject("to"));
        bill.set("rto", last == null ? null : last.getDynamicObject("to"));
    }

    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Long costCompanyId, Long srcCurrencyId, Long targetCurrencyId, Date rateDate) {
        // Rate of the source currency into the target currency from the rate table (bd_exrate):
        // a row of the cost company wins over one of the company, which wins over a row for all
        // orgs; among those, the latest one in effect on the rate date. No row: an empty map.
        Map<String, Object> result = new HashMap<>();
        // Same currency returns rate 1 without a query. A null source id never takes this path.
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", "0");
            return result;
        }
        // Truncated to midnight so the effective and expiry dates compare by whole day. A null
        // rate date means today.
        Date day = DateUtils.truncate(rateDate == null ? new Date() : rateDate, Calendar.DATE);
        QFilter[] filters = {new QFilter("orgcur.id", "=", srcCurrencyId), new QFilter("cur.id", "=", targetCurrencyId),
                new QFilter("enable", "=", "1")};
        DynamicObject best = null;
        int bestRank = -1;
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_exrate", "org,excval,quotetype,effectdate,expirydate", filters)) {
            Date from = row.getDate("effectdate");
            Date to = row.getDate("expirydate");
            Long orgId = ErCommonUtils.getPk(row.get("org"));
            // Rank: an org that is null or 0 gives 0, the company gives 1, the cost company gives
            // 2, and any other org gives -1 (skipped). If the cost company and company are the
            // same, the row ranks 2.
            int rank = orgId == null || orgId == 0L ? 0 : orgId.equals(costCompanyId) ? 2 : orgId.equals(companyId) ? 1 : -1;
            // Both bounds are inclusive: a row effective or expiring on the day itself is kept. A
            // null bound is open.
            if (rank < 0 || (from != null && from.after(day)) || (to != null && to.before(day))) {
                continue;
            }
            // Higher rank wins. At equal rank a later effectdate wins, and a dated row replaces an
            // undated one. An undated row never replaces a row of equal rank.
            if (best == null || rank > bestRank || (rank == bestRank && from != null
                    && (best.getDate("effectdate") == null || from.after(best.getDate("effectdate"))))) {
                best = row;
                bestRank = rank;
            }
        }
        if (best != null) {
            result.put("exchangeRate", best.getBigDecimal("excval"));
            String quoteType = best.getString("quotetype");
            // A blank quote type becomes "0". excval is passed through even if null.
            result.put("quoteType", quoteType == null || quoteType.isEmpty() ? "0" : quoteType);
        }
        return result;
    }
}
