package kd.fi.er.business.utils;

/**
 * Which kind of expense bill an entity is, by its entity number.
 */
public class ErEntityTypeUtils {

    /**
     * Each check is an exact, case-sensitive match on the entity number, and null gives false.
     */
    public static boolean isPublicReimburseBill(String entityId) {
        return "er_publicreimbursebill".equals(entityId);
    }

    public static boolean isDailyReimburseBill(String entityId) {
        return "er_dailyreimbursebill".equals(entityId);
    }

    public static boolean isExpenseRecordBill(String entityId) {
        return "er_expenserecord".equals(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return "er_tripreimbursebill".equals(entityId);
    }
}
