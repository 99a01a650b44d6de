package kd.fi.er.business.invoicecloud.v2;

/** Where an invoice entry came from (the `invoicefrom` value of an invoice row). */
public enum InvoiceFrom {
    /** Collected from the invoice cloud. */
    InvoiceCloud("1"),
    /** Typed in by hand. */
    ManualAdd("2");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * This is an exact match on the stored value, so null or a padded value such as " 1" matches
     * neither constant.
     */
    public boolean equalsFrom(String invoiceFrom) {
        return value.equals(invoiceFrom);
    }
}
