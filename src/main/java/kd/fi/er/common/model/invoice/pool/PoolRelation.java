package kd.fi.er.common.model.invoice.pool;

/** Which pool record was made for which invoice entry. */
public class PoolRelation {

    private final Long entryId;
    private final Long poolId;

    /**
     * An immutable pair in which either id may be null.
     */
    public PoolRelation(Long entryId, Long poolId) {
        this.entryId = entryId;
        this.poolId = poolId;
    }

    public Long getEntryId() { return entryId; }
    public Long getPoolId() { return poolId; }
}
