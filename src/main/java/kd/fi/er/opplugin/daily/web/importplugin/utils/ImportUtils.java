/*
 * Static helpers for importing expense bills. They work on the raw import map of fastjson arrays
 * and objects, and on base data loaded through the business data cache. Project ownership is
 * derived from the expense entries. The cost department check returns a localized message, or null
 * when it passes. Organizations can be looked up by number, tested for a frozen structure row and
 * turned back into {id, number} references for the import map.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据导入公共处理
 */
public class ImportUtils {
    /** 费用承担部门可选范围参数：空/0 不限，1 申请人任职部门，2 申请人公司下的部门 */
    private static final String COSTDEPT_RANGE = "costdeptrange";
    /**
     * Key of a base-data number, used both to read the std_project numbers and to build the
     * {number} references.
     */
    private static final String NUMBER = "number";

    private ImportUtils() {
    }

    /**
     * 项目归属：单头未指定时，取费用明细中的项目（去重）
     */
    public static void setProjectOwer(Map<String, Object> data) {
        // An explicit non-empty projectower array wins. Any other value, including an empty array
        // or a non-array, is replaced below when the entries yield projects.
        Object given = data.get("projectower");
        if (given instanceof JSONArray && !((JSONArray) given).isEmpty()) {
            return;
        }
        Object entries = data.get("expenseentryentity");
        // Without an expense entry array there is nothing to derive the projects from, so the map
        // is left as it was.
        if (!(entries instanceof JSONArray)) {
            return;
        }
        // The LinkedHashSet drops duplicate numbers and keeps the order they were first seen in:
        // entries with projects P1, P2, P1 give [{number:P1},{number:P2}].
        Set<String> numbers = new LinkedHashSet<>();
        for (Object entry : (JSONArray) entries) {
            // An entry is skipped when it is not a JSON object, has no std_project, or has an
            // empty number.
            JSONObject project = entry instanceof JSONObject ? ((JSONObject) entry).getJSONObject("std_project") : null;
            if (project != null && StringUtils.isNotEmpty(project.getString(NUMBER))) {
                numbers.add(project.getString(NUMBER));
            }
        }
        // When no project is found projectower is left untouched, so an empty array given earlier
        // stays empty.
        if (numbers.isEmpty()) {
            return;
        }
        JSONArray projects = new JSONArray();
        for (String number : numbers) {
            // Each derived project becomes a reference that carries only its number.
            JSONObject project = new JSONObject();
            project.put(NUMBER, number);
            projects.add(project);
        }
        data.put("projectower", projects);
    }

    /**
     * 校验费用承担部门是否在可选范围内，不在范围内时返回提示信息
     */
    public static String checkCostDeptSelectInRange(Long applierId, Long companyId, Long costDeptId) {
        // A null costDeptId skips the lookup and counts as a missing department. A department that
        // is found must also have enable equal to the string "1".
        DynamicObject dept = costDeptId == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id,number,enable",
                new QFilter[]{new QFilter("id", "=", costDeptId)});
        if (dept == null || !"1".equals(dept.getString("enable"))) {
            return ResManager.loadKDString("费用承担部门不存在或已禁用。", "ImportUtils_0", "fi-er-opplugin");
        }
        // Without a company no parameter is read, so String.valueOf gives "null" and neither range
        // branch applies. Otherwise the value is compared in its string form, so 1 and "1" both
        // select the check against the applier's posts.
        Object range = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, COSTDEPT_RANGE);
        if ("1".equals(String.valueOf(range))) {
            // The applier's post entries are loaded. If no user is found, no post can match and
            // the check fails.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,entryentity.dpt",
                    new QFilter[]{new QFilter("id", "=", applierId)});
            boolean inPosts = user != null && user.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(post -> costDeptId.equals(ErCommonUtils.getPk(post.get("dpt"))));
            if (!inPosts) {
                return ResManager.loadKDString("费用承担部门不在申请人任职部门范围内。", "ImportUtils_1", "fi-er-opplugin");
            }
        } else if ("2".equals(String.valueOf(range)) && !companyId.equals(CoreBaseBillServiceHelper.getAccountOrgId(false, costDeptId))) {
            return ResManager.loadKDString("费用承担部门不属于申请人公司。", "ImportUtils_2", "fi-er-opplugin");
        }
        // null means the department passed; any other return value is the message to show.
        return null;
    }

    /**
     * 按编码取组织
     */
    public static DynamicObject getOrgByNumber(String orgNumber) {
        // An empty number returns null without querying.
        if (StringUtils.isEmpty(orgNumber)) {
            return null;
        }
        // enable is loaded but not checked here, so callers decide how to treat a disabled
        // organization.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,enable",
                new QFilter[]{new QFilter(NUMBER, "=", orgNumber)});
    }

    /**
     * 组织是否已封存（任一组织视图中封存即视为封存）
     */
    public static boolean orgFreeze(Long orgId) {
        if (orgId == null) {
            return false;
        }
        // Every structure row of the organization is loaded. One row with isfreeze true is enough,
        // and a null or empty result counts as not frozen.
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "id,isfreeze",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return rows != null && rows.values().stream().anyMatch(row -> row.getBoolean("isfreeze"));
    }

    /**
     * 组织转为导入数据格式 {id, number}
     */
    public static Object packageJsonObject(DynamicObject org) {
        // A null organization gives null, so the result of getOrgByNumber can be passed straight
        // in.
        if (org == null) {
            return null;
        }
        // The shape is the one the import map uses for base-data references: id is the pk and
        // number is the organization's number.
        JSONObject json = new JSONObject();
        json.put("id", org.getPkValue());
        json.put(NUMBER, org.getString(NUMBER));
        return json;
    }
}
