/*
 * The caller supplies a function that turns each bill into one argument object per invoice entry.
 * For each entry that is not marked multi-reimbursable, the matching pool records are collected.
 * Each relation row belonging to another bill adds that bill's relbills text to the error message.
 * A pool record that is itself marked multi-reimbursable is skipped. Rows of the bill itself, with
 * the same id and entity name, are ignored, so submitting a bill again does not flag its own
 * invoice.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Refuses a bill whose invoice is already in the billing pool for another bill, unless the invoice
 * may be reimbursed several times (as the bill's entry or the pool record says).
 */
public class BillingPoolControlValidator extends AbstractValidator {

    /**
     * The fields loaded for each pool record: the multi-reimburse flag, and the relation entry
     * columns that the own-row test and the message read.
     */
    private static final String FIELDS = "id,invoiceno,invoicedate,ismutilreimburse,relbill,"
            + "relationentry.relbillid,relationentry.entityid,relationentry.relbills";

    /**
     * Called once per bill in validate; it decides which invoice entries get checked.
     */
    private final Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> argsBuilder;

    public BillingPoolControlValidator(Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> argsBuilder) {
        this.argsBuilder = argsBuilder;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // When the pk resolves to null, no row can match, so every relation row counts as
            // another bill's.
            Long billId = ErCommonUtils.getPk(bill.getPkValue());
            // The entity name keeps apart bills of different types that share the same id.
            String entity = bill.getDataEntityType().getName();
            for (BillingPoolControlValidatorArgs args : argsBuilder.apply(extendedDataEntity)) {
                if (args.isMutilReimburse()) {
                    continue;
                }
                for (DynamicObject pool : findPooled(args)) {
                    if (pool.getBoolean("ismutilreimburse")) {
                        continue;
                    }
                    Set<String> otherBills = new LinkedHashSet<>();
                    for (DynamicObject row : pool.getDynamicObjectCollection(BillingPoolUtils.RELATION_ENTRY)) {
                        boolean ownRow = billId != null && row.getLong("relbillid") == billId && entity.equals(row.getString("entityid"));
                        if (!ownRow) {
                            // The LinkedHashSet keeps each other bill's text once, in row order,
                            // so two rows of BX-1 show BX-1 once.
                            otherBills.add(row.getString("relbills"));
                        }
                    }
                    // One message is added per pool record that has rows of other bills, so an
                    // invoice found in two records can give two messages.
                    if (!otherBills.isEmpty()) {
                        String message = ResManager.loadKDString("发票%1$s已被单据%2$s报销，该发票不允许多次报销。",
                                "BillingPoolControlValidator_0", "fi-er-validator");
                        // Example: invoice 123 used by BX-1 and BX-2 gives the message with 123
                        // and BX-1,BX-2 filled in.
                        addErrorMessage(extendedDataEntity, String.format(message, args.getInvoiceNo(), String.join(",", otherBills)));
                    }
                }
            }
        }
    }

    /** Pool records of the same invoice (cost company, number and date) and the record the entry names. */
    private List<DynamicObject> findPooled(BillingPoolControlValidatorArgs args) {
        // Keying by pk means a record found by both queries is checked only once, and the
        // insertion order puts the results of the number query first.
        Map<Object, DynamicObject> pools = new LinkedHashMap<>();
        // The number query runs only when there is both an invoice number and an account org.
        // Otherwise only the billing id lookup can find records.
        if (StringUtils.isNotBlank(args.getInvoiceNo()) && args.getAccountOrg() != null) {
            QFilter filter = new QFilter("costcompany.id", "=", args.getAccountOrg());
            filter.and("invoiceno", "=", args.getInvoiceNo());
            for (DynamicObject pool : BusinessDataServiceHelper.load(BillingPoolConfigUtils.BILLING_POOL, FIELDS, new QFilter[]{filter})) {
                // Records with the same number but a different invoice day are dropped. A missing
                // date on either side counts as a match.
                if (sameDay(args.getInvoiceDate(), pool.getDate("invoicedate"))) {
                    pools.put(pool.getPkValue(), pool);
                }
            }
        }
        // A billing id of null or 0 means the entry names no pool record. A record found by id is
        // kept whatever its company or date.
        if (args.getBillingId() != null && args.getBillingId() != 0L) {
            QFilter filter = new QFilter("id", "=", args.getBillingId());
            for (DynamicObject pool : BusinessDataServiceHelper.load(BillingPoolConfigUtils.BILLING_POOL, FIELDS, new QFilter[]{filter})) {
                pools.put(pool.getPkValue(), pool);
            }
        }
        return new ArrayList<>(pools.values());
    }

    private static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) {
            return true;
        }
        // Only year, month and day are formatted, so two times on the same calendar day compare
        // equal.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(a).equals(day.format(b));
    }

    /** One invoice entry of a bill as the control sees it. */
    public static class BillingPoolControlValidatorArgs {

        private final Long accountOrg;
        private final Date invoiceDate;
        private final String invoiceNo;
        private final Long billingId;
        private final boolean mutilReimburse;

        /**
         * The values of one entry as the argsBuilder extracts them. accountOrg and invoiceNo drive
         * the number query, billingId names a pool record directly, and isMutilReimburse set to
         * true skips the entry entirely.
         */
        public BillingPoolControlValidatorArgs(Long accountOrg, Date invoiceDate, String invoiceNo, Long billingId, boolean isMutilReimburse) {
            this.accountOrg = accountOrg;
            this.invoiceDate = invoiceDate;
            this.invoiceNo = invoiceNo;
            this.billingId = billingId;
            this.mutilReimburse = isMutilReimburse;
        }

        public Long getAccountOrg() { return accountOrg; }
        public Date getInvoiceDate() { return invoiceDate; }
        public String getInvoiceNo() { return invoiceNo; }
        public Long getBillingId() { return billingId; }
        public boolean isMutilReimburse() { return mutilReimburse; }
    }
}
