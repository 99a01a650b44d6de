/*
 * Reads the enabled invoice types (enable = "1") and turns each row's id and number into an
 * InvoiceTypeModel. Each call runs a fresh query.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/** Reads the invoice types (entity er_invoicetype). */
public class InvoiceTypeUtils {

    public static final String INVOICE_TYPE = "er_invoicetype";

    private InvoiceTypeUtils() {
    }

    /** All enabled invoice types. */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        List<InvoiceTypeModel> models = new ArrayList<>();
        // The list keeps the order the query returns. When no type is enabled, the result is an
        // empty list, never null.
        for (DynamicObject type : QueryServiceHelper.query(INVOICE_TYPE, "id,number", new QFilter[]{new QFilter("enable", "=", "1")})) {
            models.add(new InvoiceTypeModel(type.getLong("id"), type.getString("number")));
        }
        return models;
    }
}
