package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class CommonServiceHelper {

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    public static void executeRedundancyField(DynamicObject bill) {
        throw new UnsupportedOperationException("executeRedundancyField: written by the trip developer");
    }

    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Long costCompanyId, Long srcCurrencyId, Long targetCurrencyId, Date rateDate) {
        throw new UnsupportedOperationException("getExchangeRateFromSysParams: written by the import developer");
    }
}
