/*
 * Sent whole by InvoiceService.updateInvoiceStatus through JSON.toJSONString, so the getters
 * define the JSON keys, and the nested company list, invoices, operation and cover are serialised
 * the same way. Ids, status and flags are all strings here. Of these, the service reads back only
 * orgId, which it parses as a Long to find the config, and status, which it logs. CoverData
 * provides a filter that shortens the cover text when a request is logged.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

import com.alibaba.fastjson.serializer.ValueFilter;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;

/**
 * Request of the invoice cloud's invoice status update: the bill, its company (tax numbers and
 * names), the target status, the invoices and, for some operations, the bill's cover (a PDF).
 */
public class UpdateInvoiceStatusParam {
    /**
     * Each element holds a tax number and a company name, written under the keys taxNo and
     * companyName.
     */
    private List<CompanyInfo> companyInfo;
    private String billType;
    private String billNo;
    private String billId;
    private String entityId;
    private String viewPage;
    /**
     * Must hold a decimal Long or be null: null leads to a NO_CONFIG reply, and any other text to
     * a NumberFormatException in the service.
     */
    private String orgId;
    /**
     * Written to the service's log line together with the bill's primary key.
     */
    private String status;
    private String billUser;
    private String verifyFlag;
    private String appId;
    private String attachmentFids;
    /**
     * Null fields of each invoice are left out of the JSON under fastjson's defaults.
     */
    private List<InvoiceData> invoiceData;
    private BillOperationInfo billOperation;
    /**
     * Optional; while it is null, fastjson's defaults leave the key out.
     */
    private CoverData coverData;

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }

    public CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }

    /**
     * Set only through the constructor; fastjson still writes both values through the getters.
     */
    public static class CompanyInfo {
        private String taxNo;
        private String companyName;

        public CompanyInfo(String taxNo, String companyName) {
            this.taxNo = taxNo;
            this.companyName = companyName;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public String getCompanyName() {
            return companyName;
        }
    }

    /**
     * The cover's base64 text with its coveType and coveNo labels, sent inside the request.
     */
    public static class CoverData {
        /** For logging a request: the cover's base64 content is replaced by its length. */
        public static final ValueFilter valueFilter = (object, name, value) ->
                object instanceof CoverData && "base64".equals(name) && value != null
                        ? "<" + value.toString().length() + " base64 chars>" : value;

        /**
         * valueFilter changes only a serialisation that is given the filter, and the plain
         * toJSONString in updateInvoiceStatus sends this text in full. With the filter, 1000
         * characters print as <1000 base64 chars>, and a null value stays null.
         */
        private String base64;
        private String coveType;
        private String coveNo;

        public String getBase64() {
            return base64;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public String getCoveType() {
            return coveType;
        }

        public void setCoveType(String coveType) {
            this.coveType = coveType;
        }

        public String getCoveNo() {
            return coveNo;
        }

        public void setCoveNo(String coveNo) {
            this.coveNo = coveNo;
        }
    }
}
