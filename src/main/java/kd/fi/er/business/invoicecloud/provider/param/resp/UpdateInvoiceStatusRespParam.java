package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * Answer of the invoice cloud to a request: "0000" is success, any other code comes with a
 * description. An invoice cloud that cannot be reached gives the code DEAL_FAIL.
 */
public class UpdateInvoiceStatusRespParam {
    public static final String SUCCESS = "0000";
    public static final String DEAL_FAIL = "DEAL_FAIL";

    private String errcode;
    private String description;

    public UpdateInvoiceStatusRespParam(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    /**
     * The constant is compared first, so a null errcode is simply no success. DEAL_FAIL is no
     * success either.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(errcode);
    }

    public String getDescription() {
        return description;
    }
}
