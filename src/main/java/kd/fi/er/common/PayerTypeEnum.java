package kd.fi.er.common;

/**
 * Payer types of the account entries; each value is the entity that holds the payer.
 */
public enum PayerTypeEnum {
    CASORG("bos_org"), PAYER("er_payeer"), CUSTOMER("bd_customer"), SUPPLIER("bd_supplier");

    private final String value;

    PayerTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The match is on the entity number held, not the constant name. "bd_customer" gives CUSTOMER,
     * and unknown or null gives null.
     */
    public static PayerTypeEnum getValue(String payerType) {
        for (PayerTypeEnum type : values()) {
            if (type.value.equals(payerType)) {
                return type;
            }
        }
        return null;
    }
}
