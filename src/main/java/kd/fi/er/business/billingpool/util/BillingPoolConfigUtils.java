package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/** Reads the billing pool configuration per cost company (er_billingpoolconfig) and pool records. */
public class BillingPoolConfigUtils {

    public static final String POOL_CONFIG = "er_billingpoolconfig";
    public static final String BILLING_POOL = "er_billingpool";

    private BillingPoolConfigUtils() {
    }

    /** The enabled configurations of the cost company, oldest first; empty when it has none. */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long costCompanyId) {
        List<BillingPoolConfigModel> models = new ArrayList<>();
        // Null or 0 returns an empty list without querying.
        if (costCompanyId == null || costCompanyId == 0L) {
            return models;
        }
        QFilter filter = new QFilter("org.id", "=", costCompanyId);
        // enable is compared with the string "1".
        filter.and("enable", "=", "1");
        DynamicObject[] configs = BusinessDataServiceHelper.load(POOL_CONFIG, "id,rangofsync", new QFilter[]{filter});
        for (DynamicObject config : configs) {
            models.add(new BillingPoolConfigModel(config.getLong("id"), config.getString("rangofsync")));
        }
        // Sorted by id so that callers taking the first configuration get the same one whatever
        // order the load returns.
        models.sort((a, b) -> a.getId().compareTo(b.getId()));
        return models;
    }

    /** The pool records with these ids that still exist (an empty array for no ids). */
    public static DynamicObject[] queryBillingPoolByIds(List<Long> billingPoolIds) {
        if (billingPoolIds == null || billingPoolIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only these fields are loaded on the returned records.
        String fields = "id,serialno,offset_invoice,offsetamount,inoutamount,taxamount_invoice,reasonfortransferout,"
                + "nodeductionreason,invoicefrom,invoicetype,costcompany";
        // Ids with no record are simply absent, so the result can be shorter than the input list.
        return BusinessDataServiceHelper.load(BILLING_POOL, fields, new QFilter[]{new QFilter("id", "in", billingPoolIds)});
    }
}
