package kd.fi.er.business.billingpool.model;

/** A cost company's billing pool configuration (a row of er_billingpoolconfig). */
public class BillingPoolConfigModel {

    private final Long id;
    private final Long orgId;
    private final String rangOfSync;

    public BillingPoolConfigModel(Long id, Long orgId, String rangOfSync) {
        this.id = id;
        this.orgId = orgId;
        this.rangOfSync = rangOfSync;
    }

    public Long getId() { return id; }
    public Long getOrgId() { return orgId; }
    public String getRangOfSync() { return rangOfSync; }
}
