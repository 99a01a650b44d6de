package kd.fi.er.common.model.invoice.pool;

/** A row of a pool record's relation entry: the bill and invoice entry that use the invoice. */
public class PoolRelationModel extends PoolFieldModel {

    /**
     * The bill id text becomes a Long, and null stays null. Non-numeric text throws
     * NumberFormatException.
     */
    public void setRelBillId(String billId) { put("relbillid", billId == null ? null : Long.valueOf(billId)); }
    public void setRelbills(String billNo) { put("relbills", billNo); }
    public void setEntityId(String entity) { put("entityid", entity); }
    public void setRelEntryId(Long entryId) { put("relentryid", entryId); }

    public Long getRelEntryId() {
        // Only setRelEntryId stores this field, so the cast holds. The result is null when the
        // field was never set.
        return (Long) get("relentryid");
    }
}
