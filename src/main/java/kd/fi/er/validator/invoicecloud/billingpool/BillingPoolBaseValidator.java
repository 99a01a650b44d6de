/*
 * The records of the batch are checked in order. The first missing required field is reported and
 * ends that record's checks. Duplicates are found from two sources. A key map built while walking
 * the batch catches two records of the same invoice saved together. A query on er_billingpool
 * catches a record already stored, leaving out the record's own id so that re-saving it does not
 * clash.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of a billing-pool record before it is saved: it has a cost company, an invoice type and an
 * invoice number, and its invoice is not in the pool yet. An invoice is identified by the fields its
 * type's unique condition names (comma-separated, by default invoice code and number).
 */
public class BillingPoolBaseValidator extends AbstractValidator {

    /**
     * Used when the invoice type's uniquecondition is blank.
     */
    private static final String DEFAULT_UNIQUE_CONDITION = "invoicecode,invoiceno";

    @Override
    public void validate() {
        // Maps each key of type id and field values to the billno of the latest batch record that
        // had it. The previous value returned by put names the record that clashes.
        Map<String, String> keysInBatch = new HashMap<>();
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject invoiceType = bill.getDynamicObject("invoicetype");
            // The checks run in this order: cost company, then invoice type, then invoice number.
            // Only the first one missing is reported.
            if (bill.getDynamicObject("costcompany") == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写费用承担公司。", "BillingPoolBaseValidator_0", "fi-er-opplugin"));
                continue;
            }
            if (invoiceType == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写发票类型。", "BillingPoolBaseValidator_1", "fi-er-opplugin"));
                continue;
            }
            if (StringUtils.isBlank(bill.getString("invoiceno"))) {
                addErrorMessage(entity, ResManager.loadKDString("请填写发票号码。", "BillingPoolBaseValidator_2", "fi-er-opplugin"));
                continue;
            }
            // Example: with a blank condition and type id 7, a bill with code 0440 and number 123
            // gives the filters invoicetype.id=7, invoicecode=0440 and invoiceno=123, and the key
            // 7|0440|123. Field names are trimmed, and null values become an empty string.
            String condition = StringUtils.defaultIfBlank(invoiceType.getString("uniquecondition"), DEFAULT_UNIQUE_CONDITION);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("invoicetype.id", "=", invoiceType.getPkValue()));
            StringBuilder key = new StringBuilder(String.valueOf(invoiceType.getPkValue()));
            for (String field : StringUtils.split(condition, ',')) {
                String value = StringUtils.defaultString(bill.getString(field.trim()));
                filters.add(new QFilter(field.trim(), "=", value));
                key.append('|').append(value);
            }
            Object pk = bill.getPkValue();
            // A new record has no Long pk, or a pk of 0, so no exclusion is added. A saved record
            // excludes itself from the query.
            if (pk instanceof Long && (Long) pk != 0L) {
                filters.add(new QFilter("id", "!=", pk));
            }
            String invoiceNo = bill.getString("invoiceno");
            // The key is registered even when the record turns out to be a duplicate, so a third
            // record with the same key reports the second.
            String sameInBatch = keysInBatch.put(key.toString(), bill.getString("billno"));
            DynamicObjectCollection pooled = QueryServiceHelper.query("er_billingpool", "id,billno", filters.toArray(new QFilter[0]));
            // A clash within the batch is named first. Otherwise the billno of the first pooled
            // record is shown, with a blank billno shown as empty.
            if (sameInBatch != null || !pooled.isEmpty()) {
                String other = sameInBatch != null ? sameInBatch : pooled.get(0).getString("billno");
                addErrorMessage(entity, String.format(ResManager.loadKDString("发票%1$s已在发票池中（%2$s）。", "BillingPoolBaseValidator_3", "fi-er-opplugin"),
                        invoiceNo, StringUtils.defaultString(other)));
            }
        }
    }
}
