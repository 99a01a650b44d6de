/*
 * Two bill helpers. One walks the org tree upward from a department to the nearest accounting org.
 * The other adds a company-configured number of days to a payment or request date.
 */
package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.time.DateUtils;

/**
 * 单据公共服务
 */
public class CoreBaseBillServiceHelper {

    private CoreBaseBillServiceHelper() {
    }

    /**
     * 部门所属的核算组织：从部门起沿上级组织向上，第一个核算组织（isaccounting）
     *
     * @param onlyEnable true 时跳过已禁用的核算组织
     * @return 核算组织id，找不到时为null
     */
    public static Long getAccountOrgId(boolean onlyEnable, Long deptId) {
        // The visited set stops a cycle in the parent chain. A cycle ends the walk with null.
        Set<Long> visited = new HashSet<>();
        Long orgId = deptId;
        while (orgId != null && visited.add(orgId)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,enable,isaccounting,parent",
                    new QFilter[]{new QFilter("id", "=", orgId)});
            // A missing org ends the search with null instead of skipping to another org.
            if (org == null) {
                return null;
            }
            // The enable flag counts only as the text "1".
            if (org.getBoolean("isaccounting") && (!onlyEnable || "1".equals(org.getString("enable")))) {
                return orgId;
            }
            orgId = ErCommonUtils.getPk(org.get("parent"));
        }
        return null;
    }

    /**
     * 预计还款日期：付款日期（未付款时为申请日期）加上公司参数配置的天数
     */
    public static Date computeRepaymentDate(Date bizDate, Date payDate, long companyId) {
        Date base = payDate != null ? payDate : bizDate;
        // Neither date given: no repayment date.
        if (base == null) {
            return null;
        }
        return DateUtils.addDays(base, toDays(SystemParamterUtil.getExpectedRepaymentDate(companyId)));
    }

    /**
     * Negative numbers become 0. Text counts only when it is all digits after trimming, so " 15 "
     * gives 15, while "-3" and "1.5" give 0. A digit string beyond int range makes parseInt throw.
     */
    private static int toDays(Object value) {
        if (value instanceof Number) {
            return Math.max(((Number) value).intValue(), 0);
        }
        String text = value == null ? "" : value.toString().trim();
        return text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }
}
