/*
 * Turns a DynamicObject or a raw value into a Long pk, and reads company parameters of the expense
 * application through SystemParamterUtil.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    /**
     * The pk of a DynamicObject, or of a raw pk value; null for null or blank.
     */
    public static Long getPk(Object dynamicObjectOrPk) {
        Object pk = dynamicObjectOrPk instanceof DynamicObject ? ((DynamicObject) dynamicObjectOrPk).getPkValue() : dynamicObjectOrPk;
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        // The text is trimmed first, so " 42 " gives 42 and "   " gives null; text that is not a
        // whole number throws NumberFormatException.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static Object getEMParameter(long companyId, String key) {
        return SystemParamterUtil.getParameter(companyId, key);
    }

    public static Object getExpenseAssumeShowTypes(Long companyId) {
        return SystemParamterUtil.getParameter(companyId, "expensesassumeshowtypes");
    }
}
