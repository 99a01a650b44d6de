/*
 * Carries one bill operation's data for a single pool record and bill entry, in the form
 * BillingPoolAPI.execWriteOff reads it. Each setter returns the object so that calls can be
 * chained, and each field keeps its default (null, or false for flags) until it is set.
 */
package kd.fi.er.business.billingpool.model;

import java.math.BigDecimal;

/**
 * What a bill tells the billing pool about one pooled invoice entry (or, with no billing id, about
 * the whole bill) when one of its operations runs.
 */
public class BillingWrtieBackArgs {

    /**
     * Pool record id; execWriteOff ignores an argument whose value is null or zero.
     */
    private Long billingid;
    private Long currency;
    /**
     * Amount this bill entry takes from the invoice; it is stored on the relation row, and null
     * counts as zero.
     */
    private BigDecimal poolreimburseamount;
    private BigDecimal offsetamount;
    private BigDecimal inoutamount;
    private String billno;
    /**
     * Together with tid, this identifies the bill whose relation rows are matched; execWriteOff
     * reads it, tid and operateType from the first argument only.
     */
    private String entityType;
    /**
     * unsubmit, delete or unaudit makes execWriteOff drop the bill's rows and ignore every billing
     * id.
     */
    private String operateType;
    private Long tid;
    /**
     * Bill entry id; it keys the bill's relation row within a pool record.
     */
    private Long tEntryid;
    private Long creator;
    /**
     * Like offsetamount, inoutamount and the two reason fields, this is written onto the pool
     * record itself, not onto the relation row.
     */
    private boolean offset_invoice;
    private boolean mutilreimburse;
    private boolean smallReimburse;
    private boolean excessreim;
    private Long accountOrg;
    private String reasonfortransferout;
    private String nodeductionreason;

    public BillingWrtieBackArgs setBillingid(Long v) { billingid = v; return this; }
    public BillingWrtieBackArgs setCurrency(Long v) { currency = v; return this; }
    public BillingWrtieBackArgs setPoolreimburseamount(BigDecimal v) { poolreimburseamount = v; return this; }
    public BillingWrtieBackArgs setOffsetamount(BigDecimal v) { offsetamount = v; return this; }
    public BillingWrtieBackArgs setInoutamount(BigDecimal v) { inoutamount = v; return this; }
    public BillingWrtieBackArgs setBillno(String v) { billno = v; return this; }
    public BillingWrtieBackArgs setEntityType(String v) { entityType = v; return this; }
    public BillingWrtieBackArgs setOperateType(String v) { operateType = v; return this; }
    public BillingWrtieBackArgs setTid(Long v) { tid = v; return this; }
    public BillingWrtieBackArgs settEntryid(Long v) { tEntryid = v; return this; }
    /**
     * Takes a primitive long, so it cannot set null; the value is boxed into the field.
     */
    public BillingWrtieBackArgs setCreator(long v) { creator = v; return this; }
    public BillingWrtieBackArgs setOffset_invoice(boolean v) { offset_invoice = v; return this; }
    public BillingWrtieBackArgs setMutilreimburse(boolean v) { mutilreimburse = v; return this; }
    public BillingWrtieBackArgs setSmallReimburse(boolean v) { smallReimburse = v; return this; }
    public BillingWrtieBackArgs setExcessreim(boolean v) { excessreim = v; return this; }
    public BillingWrtieBackArgs setAccountOrg(Long v) { accountOrg = v; return this; }
    public BillingWrtieBackArgs setReasonfortransferout(String v) { reasonfortransferout = v; return this; }
    public BillingWrtieBackArgs setNodeductionreason(String v) { nodeductionreason = v; return this; }

    public Long getBillingid() { return billingid; }
    public BigDecimal getPoolreimburseamount() { return poolreimburseamount; }
    public BigDecimal getOffsetamount() { return offsetamount; }
    public BigDecimal getInoutamount() { return inoutamount; }
    public String getBillno() { return billno; }
    public String getEntityType() { return entityType; }
    public String getOperateType() { return operateType; }
    public Long getTid() { return tid; }
    public Long gettEntryid() { return tEntryid; }
    public boolean isOffset_invoice() { return offset_invoice; }
    public boolean isSmallReimburse() { return smallReimburse; }
    public String getReasonfortransferout() { return reasonfortransferout; }
    public String getNodeductionreason() { return nodeductionreason; }
}
