package kd.fi.er.business.invoicecloud.cache.model;

/**
 * An org's invoice cloud configuration (one er_invoicecloudcfg record): whether the invoice cloud is
 * enabled, the company tax numbers and firm names ("="-separated, paired by position) and the
 * address of the invoice cloud service.
 */
public class InvoiceCloudCfgBO {
    private Long orgId;
    private boolean enable;
    private String taxRegnum;
    private String firmname;
    private String address;

    public InvoiceCloudCfgBO(Long orgId, boolean enable, String taxRegnum, String firmname, String address) {
        this.orgId = orgId;
        this.enable = enable;
        this.taxRegnum = taxRegnum;
        this.firmname = firmname;
        this.address = address;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public String getAddress() {
        return address;
    }
}
