/*
 * Keeps the billing-pool records in step with one bill's use of their invoices. execWriteOff takes
 * the bill, entity and operation from the first argument, groups the per-entry arguments by pool
 * record id, and loads every record that already holds rows of the bill plus every record an
 * argument names. writeOff then rewrites each record's rows for that bill in memory and recomputes
 * its used and balance amounts. All records are saved together, and only after every one has
 * passed the total check.
 */
package kd.fi.er.business.billingpool.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;

/** Write-off of pooled invoices: what a bill uses of each pool record. */
public class BillingPoolAPI {

    /** Operation types after which the bill no longer holds its pooled invoices. */
    private static final Set<String> RELEASE_TYPES = new HashSet<>(Arrays.asList("unsubmit", "delete", "unaudit"));

    /**
     * Both loads ask for the same fields: the amounts writeOff reads and sets, the invoice-level
     * fields it copies, and every relation-row field it matches on or fills.
     */
    private static final String FIELDS = "id,invoiceno,totalamount,usedamount,balanceamount,offsetamount,inoutamount,offset_invoice,"
            + "reasonfortransferout,nodeductionreason,relationentry.relbillid,relationentry.entityid,relationentry.relentryid,"
            + "relationentry.relbills,relationentry.reimburseamount,relationentry.issmallreim";

    private BillingPoolAPI() {
    }

    /**
     * Writes one bill's use of the pool: each argument with a billing id sets the amount its
     * invoice entry takes from that record; the bill's relation rows that no argument names any more
     * (or all of them, for a release operation or a bill-level argument) are removed. Each touched
     * record's used and balance amounts are recomputed; using more than an invoice's total fails.
     */
    public static void execWriteOff(List<BillingWrtieBackArgs> args) {
        // Null or empty input does nothing; no record is loaded or saved.
        if (args == null || args.isEmpty()) {
            return;
        }
        // Bill id, entity and operation type are read from the first argument only; the other
        // arguments' values for them are not read.
        BillingWrtieBackArgs first = args.get(0);
        Long billId = first.getTid();
        String entity = first.getEntityType();
        // On a release every argument is skipped, so each held record gets an empty entry map and
        // loses all of the bill's rows.
        boolean release = RELEASE_TYPES.contains(first.getOperateType());
        // Pool record id → (bill entry id → argument); a null or zero billing id is left out, and
        // a repeated entry id on one record keeps the later argument.
        Map<Long, Map<Long, BillingWrtieBackArgs>> argsByPool = new LinkedHashMap<>();
        for (BillingWrtieBackArgs arg : args) {
            if (!release && arg.getBillingid() != null && arg.getBillingid() != 0L) {
                argsByPool.computeIfAbsent(arg.getBillingid(), id -> new LinkedHashMap<>()).put(arg.gettEntryid(), arg);
            }
        }
        // Keyed by primary key, so a record that is both held and named is written once; the
        // second load's object replaces the first.
        Map<Object, DynamicObject> pools = new LinkedHashMap<>();
        // Held records are loaded even when no argument names them, so their stale rows can be
        // removed.
        QFilter held = new QFilter("relationentry.relbillid", "=", billId);
        held.and("relationentry.entityid", "=", entity);
        for (DynamicObject pool : BusinessDataServiceHelper.load(BillingPoolConfigUtils.BILLING_POOL, FIELDS, new QFilter[]{held})) {
            pools.put(pool.getPkValue(), pool);
        }
        if (!argsByPool.isEmpty()) {
            QFilter named = new QFilter("id", "in", new ArrayList<>(argsByPool.keySet()));
            for (DynamicObject pool : BusinessDataServiceHelper.load(BillingPoolConfigUtils.BILLING_POOL, FIELDS, new QFilter[]{named})) {
                pools.put(pool.getPkValue(), pool);
            }
        }
        for (DynamicObject pool : pools.values()) {
            // A held record that no argument names gets an empty map, which makes writeOff drop
            // all of this bill's rows from it.
            Map<Long, BillingWrtieBackArgs> entryArgs = argsByPool.getOrDefault(pool.getPkValue(), new LinkedHashMap<>());
            writeOff(pool, billId, entity, entryArgs);
        }
        if (!pools.isEmpty()) {
            SaveServiceHelper.save(pools.values().toArray(new DynamicObject[0]));
        }
    }

    private static void writeOff(DynamicObject pool, Long billId, String entity, Map<Long, BillingWrtieBackArgs> entryArgs) {
        DynamicObjectCollection rows = pool.getDynamicObjectCollection(BillingPoolUtils.RELATION_ENTRY);
        // Rows of other bills stay; this bill's rows whose entry id no argument names are dropped
        // first, so their amounts leave the sum below.
        rows.removeIf(row -> isOfBill(row, billId, entity) && !entryArgs.containsKey(row.getLong("relentryid")));
        for (BillingWrtieBackArgs arg : entryArgs.values()) {
            DynamicObject row = null;
            for (DynamicObject candidate : rows) {
                // When several rows match, the last one is used; an argument with a null entry id
                // never matches and gets a new row.
                if (isOfBill(candidate, billId, entity) && arg.gettEntryid() != null && candidate.getLong("relentryid") == arg.gettEntryid()) {
                    row = candidate;
                }
            }
            if (row == null) {
                row = rows.addNew();
                row.set("relbillid", billId);
                row.set("entityid", entity);
                row.set("relentryid", arg.gettEntryid());
            }
            row.set("relbills", arg.getBillno());
            row.set("reimburseamount", nz(arg.getPoolreimburseamount()));
            row.set("issmallreim", arg.isSmallReimburse());
            // These are copied from every argument in turn, so with several entries on one record
            // the last argument's values remain; null amounts become zero.
            pool.set("offsetamount", nz(arg.getOffsetamount()));
            pool.set("inoutamount", nz(arg.getInoutamount()));
            pool.set("offset_invoice", arg.isOffset_invoice());
            pool.set("reasonfortransferout", arg.getReasonfortransferout());
            pool.set("nodeductionreason", arg.getNodeductionreason());
        }
        // The sum covers the rows of every bill: a total of 100 with rows of 30 and 50 gives used
        // 80 and balance 20.
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            used = used.add(nz(row.getBigDecimal("reimburseamount")));
        }
        BigDecimal total = nz(pool.getBigDecimal("totalamount"));
        // Adding a row of 30 to that example gives 110 > 100 and throws before any save; a sum
        // equal to the total passes. The message prints 80.00 as 80.
        if (used.compareTo(total) > 0) {
            throw new KDBizException(String.format("发票%s的报销金额合计%s超过发票金额%s。", pool.getString("invoiceno"),
                    used.stripTrailingZeros().toPlainString(), total.stripTrailingZeros().toPlainString()));
        }
        pool.set("usedamount", used);
        pool.set("balanceamount", total.subtract(used));
    }

    private static boolean isOfBill(DynamicObject row, Long billId, String entity) {
        // A null bill id or entity matches no row, so no row is removed and every argument adds a
        // new row.
        return billId != null && row.getLong("relbillid") == billId && entity != null && entity.equals(row.getString("entityid"));
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
