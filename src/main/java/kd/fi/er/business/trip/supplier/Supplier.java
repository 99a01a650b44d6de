package kd.fi.er.business.trip.supplier;

/**
 * The travel suppliers: the value is the supplier's number on checking bills (server) and in
 * its er_biz_info settings record.
 */
public enum Supplier {
    /**
     * Each value equals its constant's name, so name() and getValue() give the same text.
     */
    XIECHENG("XIECHENG"),
    CHAILVYIHAO("CHAILVYIHAO"),
    DIDI("DIDI");

    private final String value;

    Supplier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
