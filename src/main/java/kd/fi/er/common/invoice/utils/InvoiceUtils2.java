package kd.fi.er.common.invoice.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;

/** Reads a bill's invoice-expense relation rows (entry `invoiceexpenserel`). */
public class InvoiceUtils2 {

    public static final String RELATION_ENTRY = "invoiceexpenserel";

    private InvoiceUtils2() {
    }

    /**
     * Groups the bill's relation rows by the main view's entry id (the invoice entry for
     * VIEW_INVOICE, the expense entry for VIEW_EXPENSE); a bill without the entry gives an empty map.
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject bill, RelationMainView view) {
        // The groups keep the order in which their main ids first appear.
        Map<Long, InvoiceRelation> group = new LinkedHashMap<>();
        // A bill type without the relation entry gives an empty map instead of failing.
        if (bill.getDataEntityType().getProperty(RELATION_ENTRY) == null) {
            return group;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(RELATION_ENTRY);
        for (DynamicObject row : rows) {
            long invoiceId = row.getLong("invoiceid");
            long expenseId = row.getLong("expenseid");
            // A row missing either id is skipped and forms no group.
            if (invoiceId == 0L || expenseId == 0L) {
                continue;
            }
            // Rows (invoice 1, expense 5) and (1, 6) give {1: [5, 6]} for VIEW_INVOICE, and {5:
            // [1], 6: [1]} for VIEW_EXPENSE.
            Long mainId = view == RelationMainView.VIEW_INVOICE ? invoiceId : expenseId;
            Long otherId = view == RelationMainView.VIEW_INVOICE ? expenseId : invoiceId;
            group.computeIfAbsent(mainId, id -> new InvoiceRelation()).addOtherViewId(otherId);
        }
        return group;
    }
}
