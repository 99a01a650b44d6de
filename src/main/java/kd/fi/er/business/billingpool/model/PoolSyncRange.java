package kd.fi.er.business.billingpool.model;

/** Which invoices of a bill a cost company puts into the billing pool (`rangofsync` of its pool config). */
public enum PoolSyncRange {
    /** Every invoice. */
    ALL("1"),
    /** Only multi-reimbursable and manually added invoices. */
    MutilAndManual("2");

    private final String value;

    PoolSyncRange(String value) {
        this.value = value;
    }

    /**
     * Exact string match; null or any other value matches neither constant.
     */
    public boolean equalRange(String range) {
        return value.equals(range);
    }
}
