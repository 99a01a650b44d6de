/*
 * Plain holder that fastjson serialises as the billOperation part of an UpdateInvoiceStatusParam.
 * Its keys follow the getters, so isAsync and isWorkflow give the keys async and workflow.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * The bill operation behind an invoice status update (er_operation and the invoice cloud provider),
 * sent along so that the invoice cloud can relate the update to the operation.
 */
public class BillOperationInfo {
    /**
     * Primitive, so an unset id is sent as 0 rather than left out.
     */
    private long billId;
    private String billNumber;
    private String billMetadataNumber;
    /**
     * Typed as Object, so these are written as whatever value was set, number or string.
     */
    private Object icpId;
    private Object operationId;
    /**
     * Both flags default to false and are always sent.
     */
    private boolean async;
    private boolean workflow;
    /**
     * Boxed and separate from the request's own string orgId; while unset, it is left out of the
     * JSON.
     */
    private Long orgId;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public Object getIcpId() {
        return icpId;
    }

    public void setIcpId(Object icpId) {
        this.icpId = icpId;
    }

    public Object getOperationId() {
        return operationId;
    }

    public void setOperationId(Object operationId) {
        this.operationId = operationId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
