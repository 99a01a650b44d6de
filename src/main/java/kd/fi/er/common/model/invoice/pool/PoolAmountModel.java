/*
 * Collects the amount and tax values of a pooled invoice under their er_billingpool field names.
 * Each setter stores its value in the shared PoolFieldModel map and replaces any earlier value of
 * that field.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;

/** Amounts and taxes of a pooled invoice. */
public class PoolAmountModel extends PoolFieldModel {

    /**
     * Amounts are stored as given, so a null amount stays null rather than becoming zero.
     */
    public void setTotalAmount(BigDecimal v) { put("totalamount", v); }
    public void setAllTaxRate(String v) { put("alltaxrate", v); }
    public void setTaxDetails(String v) { put("taxdetails", v); }
    public void setTaxAmount_invoice(BigDecimal v) { put("taxamount_invoice", v); }
    public void setInvoiceNoTaxAmount(BigDecimal v) { put("invoicenotaxamount", v); }
    public void setOffsetAmount(BigDecimal v) { put("offsetamount", v); }
    public void setInOutAmount(BigDecimal v) { put("inoutamount", v); }
    public void setGatherTotalAmount(BigDecimal v) { put("gathertotalamount", v); }
    public void setGatherTaxAmount(BigDecimal v) { put("gathertaxamount", v); }
    public void setInsurancePremium(BigDecimal v) { put("insurancepremium", v); }
    public void setAirConstFee(BigDecimal v) { put("airconstfee", v); }
    public void setOtherTotalTaxAmount(BigDecimal v) { put("othertotaltaxamount", v); }
}
