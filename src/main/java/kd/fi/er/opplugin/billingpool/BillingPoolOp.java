package kd.fi.er.opplugin.billingpool;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the operations of a billing-pool record (er_billingpool) share: filling its name and its
 * serial number before it is saved (after its checks, so it has an invoice type and number).
 */
public interface BillingPoolOp {

    /**
     * A blank name becomes the invoice type's name and the invoice number ("增值税专用发票 12345678").
     */
    default void genName(DynamicObject bill) {
        // A name already filled in is kept unchanged.
        if (StringUtils.isNotBlank(bill.getString("name"))) {
            return;
        }
        String invoiceNo = bill.getString("invoiceno");
        DynamicObject type = bill.getDynamicObject("invoicetype");
        String typeName = type == null ? null : type.getString("name");
        // Without a type name the name is the invoice number alone, with no leading space.
        bill.set("name", StringUtils.isBlank(typeName) ? invoiceNo : typeName + " " + invoiceNo);
    }

    /**
     * A blank serial number becomes the invoice's code and number, as the invoice cloud knows the
     * invoice. A serial number another pool record holds already gets a suffix ("_2", "_3", ...),
     * so serial numbers are unique.
     */
    default void genSerialNo(DynamicObject bill) {
        if (StringUtils.isNotBlank(bill.getString("serialno"))) {
            return;
        }
        // A missing code adds nothing: code 011 and number 123 give 011123.
        String base = StringUtils.defaultString(bill.getString("invoicecode")) + bill.getString("invoiceno");
        String serialNo = base;
        // Tries base, then base_2, base_3 and so on until one is free, with one existence query
        // per try.
        for (int i = 2; isSerialNoUsed(serialNo, bill.getPkValue()); i++) {
            serialNo = base + "_" + i;
        }
        bill.set("serialno", serialNo);
    }

    static boolean isSerialNoUsed(String serialNo, Object pk) {
        QFilter filter = new QFilter("serialno", "=", serialNo);
        // An unsaved record (a non-Long or 0 id) matches every holder. A saved one skips itself,
        // so saving it again keeps its number.
        if (pk instanceof Long && (Long) pk != 0L) {
            filter.and("id", "!=", pk);
        }
        return QueryServiceHelper.exists("er_billingpool", new QFilter[]{filter});
    }
}
