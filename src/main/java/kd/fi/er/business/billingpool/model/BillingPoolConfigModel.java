package kd.fi.er.business.billingpool.model;

/** A cost company's billing pool configuration (a row of er_billingpoolconfig). */
public class BillingPoolConfigModel {

    private final Long id;
    /**
     * Raw rangofsync value; test it with PoolSyncRange.equalRange.
     */
    private final String rangOfSync;

    public BillingPoolConfigModel(Long id, String rangOfSync) {
        this.id = id;
        this.rangOfSync = rangOfSync;
    }

    public Long getId() { return id; }
    public String getRangOfSync() { return rangOfSync; }
}
