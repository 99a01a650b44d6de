/*
 * Stores the check results, change flag, sequence numbers, transfer-out reason and remarks of a
 * pooled invoice in the shared field map under er_billingpool names.
 */
package kd.fi.er.common.model.invoice.pool;

/** Check results, transfer-out reasons and remarks of a pooled invoice. */
public class PoolOtherModel extends PoolFieldModel {

    public void setIe_validaTest(String v) { put("ie_validatest", v); }
    public void setInvoiceIsChange(boolean v) { put("invoiceischange", v); }
    public void setSequenceNum(String v) { put("sequencenum", v); }
    public void setSequenceNumInfo(String v) { put("sequencenuminfo", v); }
    public void setValidateMessage(String v) { put("validatemessage", v); }
    /**
     * The text is taken as given; ReasonForTransferOut.getReason can turn a code into its reason
     * text.
     */
    public void setReasonForTransferOut(String v) { put("reasonfortransferout", v); }
    public void setNodeductionreason(String v) { put("nodeductionreason", v); }
    public void setRemark_invoice(String v) { put("remark_invoice", v); }
}
