/*
 * Stores the header values of a billing pool record in the PoolFieldModel map under er_billingpool
 * field names. Reference setters go through putId, so a null or 0 id is stored as null; plain
 * values, lists, dates and flags are stored as given.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/** Header of a billing pool record: organisations, invoice identity and the bill it came from. */
public class PoolHeadModel extends PoolFieldModel {

    /**
     * Each id setter maps its id to one field: setCompanyId(0L) stores company = null, and
     * setCompanyId(5L) stores company = 5.
     */
    public void setApplierId(Long id) { putId("applier", id); }
    public void setGatherId(Long id) { putId("gather", id); }
    public void setCompanyId(Long id) { putId("company", id); }
    public void setCostDeptId(Long id) { putId("costdept", id); }
    public void setCostCompanyId(Long id) { putId("costcompany", id); }
    public void setValidateOrgId(Long id) { putId("validateorg", id); }
    public void setOrgId(Long id) { putId("org", id); }
    public void setInvoiceTypeId(Long id) { putId("invoicetype", id); }
    public void setBillPoolTypeId(Long id) { putId("billpooltype", id); }
    public void setBillTypeId(Long id) { putId("billtype", id); }
    public void setCountryId(Long id) { putId("country", id); }
    public void setProjectTypeId(Long id) { putId("projecttype", id); }
    public void setInvoiceCurrencyId(Long id) { putId("invoicecurrency", id); }
    public void setCurrencyId(Long id) { putId("currency", id); }
    /**
     * Project owners are a list of ids stored as given, without the zero check of putId.
     */
    public void setProjectower(List<Long> ids) { put("projectower", ids); }
    public void setCountryStr(String v) { put("countrystr", v); }
    public void setInvoiceNo(String v) { put("invoiceno", v); }
    public void setInvoiceCode(String v) { put("invoicecode", v); }
    public void setIsRed(String v) { put("isred", v); }
    /**
     * relbilltype and relbill record the source bill as text, unlike the numeric relbillid of a
     * relation row.
     */
    public void setRelBillType(String v) { put("relbilltype", v); }
    public void setRelBill(String v) { put("relbill", v); }
    public void setSerialNo(String v) { put("serialno", v); }
    public void setInvoiceFrom(String v) { put("invoicefrom", v); }
    public void setInvoiceStatus(String v) { put("invoicestatus", v); }
    /**
     * Dates are stored as passed, including their time part.
     */
    public void setInvoiceDate(Date v) { put("invoicedate", v); }
    public void setExpiryPayDate(Date v) { put("expirypaydate", v); }
    public void setBillCreateTime(Date v) { put("billcreatetime", v); }
    /**
     * Flags are stored as boxed booleans, so a flag that has been set is never null.
     */
    public void setOffset_invoice(boolean v) { put("offset_invoice", v); }
    public void setOffsetExpense(boolean v) { put("offsetexpense", v); }
    public void setMutilReimburse(boolean v) { put("ismutilreimburse", v); }
    /** Amount of the invoice already used when the record is made. */
    public void setOriUsedAmount(BigDecimal v) { put("usedamount", v); }
    /** Balance of the invoice when the record is made. */
    public void setOriBalanceAmount(BigDecimal v) { put("balanceamount", v); }
}
