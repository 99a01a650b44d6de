package kd.fi.er.business.invoicecloud.kingdee;

/**
 * Reimbursement status of an invoice in the invoice cloud.
 */
public enum InvoiceStatusEnum {
    unused(0),
    saved(1),
    submitted(2);

    /**
     * The code is getValue(), not the ordinal.
     */
    private final int value;

    InvoiceStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
