package kd.fi.er.business.invoicecloud.cache.model;

/**
 * An org's enabled invoice cloud configuration (one er_invoicecloudcfg record): the company tax
 * numbers and firm names ("="-separated, paired by position) and the address of the invoice cloud
 * service.
 */
public class InvoiceCloudCfgBO {
    /**
     * getConfig passes empty strings for a missing tax number or firm name, but the address may
     * still be null.
     */
    private String taxRegnum;
    private String firmname;
    private String address;

    public InvoiceCloudCfgBO(String taxRegnum, String firmname, String address) {
        this.taxRegnum = taxRegnum;
        this.firmname = firmname;
        this.address = address;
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
