/*
 * Resolves a base currency record by reading the basecurrency of one org and falling back to
 * another. The found id is then loaded from the currency cache with its number, name, precision
 * and enable flag.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 本位币服务：本位币取核算组织（费用承担公司）的本位币，未设置时取申请公司的本位币
 */
public class BaseCurrencyServiceHelper {

    private BaseCurrencyServiceHelper() {
    }

    public static DynamicObject getBaseCurrencyObject(Long companyId, Long costCompanyId) {
        Long currencyId = getBaseCurrencyId(costCompanyId);
        // Null from the cost company, because the id is null, the org is missing or no currency is
        // set, triggers the company lookup.
        if (currencyId == null) {
            currencyId = getBaseCurrencyId(companyId);
        }
        if (currencyId == null) {
            return null;
        }
        // The enable flag is loaded but not tested here.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name,amtprecision,enable",
                new QFilter[]{new QFilter("id", "=", currencyId)});
    }

    private static Long getBaseCurrencyId(Long orgId) {
        // A null org id short-circuits without a lookup.
        if (orgId == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,basecurrency",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : ErCommonUtils.getPk(org.get("basecurrency"));
    }
}
