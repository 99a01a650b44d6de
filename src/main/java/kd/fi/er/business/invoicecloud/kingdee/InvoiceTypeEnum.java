package kd.fi.er.business.invoicecloud.kingdee;

/**
 * Invoice types of the invoice cloud, by the number of the invoice type record.
 */
public enum InvoiceTypeEnum {
    /** 国际小票（境外发票）: its details (currency, amounts, parties, due date) are kept by the invoice cloud */
    key_30("30");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a null or unknown value.
     */
    public static InvoiceTypeEnum getByValue(String value) {
        for (InvoiceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
