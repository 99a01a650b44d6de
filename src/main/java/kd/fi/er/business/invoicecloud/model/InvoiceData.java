/*
 * Holds one invoice's entry in an UpdateInvoiceStatusParam. fastjson serialises it through its
 * getters, so each JSON key follows a getter name as spelled: getOutAount gives outAount, and
 * getIsOffset gives isOffset.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

/**
 * One invoice of an invoice status update, as the invoice cloud receives it.
 */
public class InvoiceData {
    private String serialNo;
    private boolean isOffset;
    /**
     * Null amounts stay null here; nothing in this class sets them to zero.
     */
    private BigDecimal offsetAmount;
    private String inOutReson;
    private String noDeductionReason;
    private BigDecimal outAount;
    private String invoiceFrom;
    private String invoiceType;
    /**
     * Boxed, so it may be absent; it is sent as a number, and while null fastjson's defaults leave
     * it out.
     */
    private Long invoiceOrgId;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Renaming this to the usual isOffset() would make fastjson send the key offset instead of
     * isOffset.
     */
    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getInOutReson() {
        return inOutReson;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    public String getNoDeductionReason() {
        return noDeductionReason;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    public BigDecimal getOutAount() {
        return outAount;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }
}
