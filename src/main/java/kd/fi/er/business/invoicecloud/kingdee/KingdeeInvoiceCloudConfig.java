package kd.fi.er.business.invoicecloud.kingdee;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

/**
 * The invoice cloud configuration per org, read from the er_invoicecloudcfg records.
 */
public class KingdeeInvoiceCloudConfig {

    public static final String ENTITY = "er_invoicecloudcfg";

    /**
     * The enabled configuration of the org, or null when the org has none (or it is switched off).
     */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        // Null or 0 returns null without querying.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject cfg = QueryServiceHelper.queryOne(ENTITY, "enable,taxregnum,firmname,address",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
        if (cfg == null || !cfg.getBoolean("enable")) {
            return null;
        }
        // A missing tax number or firm name becomes an empty string; the address is kept as it is,
        // possibly null.
        return new InvoiceCloudCfgBO(StringUtils.defaultString(cfg.getString("taxregnum")),
                StringUtils.defaultString(cfg.getString("firmname")), cfg.getString("address"));
    }

    /**
     * Each call queries the configuration again.
     */
    public static boolean isEnabled(Long orgId) {
        return getConfig(orgId) != null;
    }

    /**
     * The org's tax number(s), or null when the org has no enabled config or no tax number.
     */
    public static String getTaxRegNum(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        // Blank covers the empty string that getConfig substitutes for a missing tax number.
        if (config == null || StringUtils.isBlank(config.getTaxRegnum())) {
            return null;
        }
        return config.getTaxRegnum();
    }
}
