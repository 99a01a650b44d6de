/*
 * An immutable result that is built only through its two static factories. A success keeps the
 * relation list it is given and a null error message. A failure keeps the message with an empty
 * relation list.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.ArrayList;
import java.util.List;

/** Outcome of making pool records: success or the error, and the entry-to-record links. */
public class PoolResultModel {

    private final boolean success;
    private final String errorMsg;
    private final List<PoolRelation> poolRelation;

    private PoolResultModel(boolean success, String errorMsg, List<PoolRelation> poolRelation) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.poolRelation = poolRelation;
    }

    public static PoolResultModel success(List<PoolRelation> relations) {
        return new PoolResultModel(true, null, relations);
    }

    public static PoolResultModel fail(String errorMsg) {
        // A fresh empty list instead of null lets callers loop over the relations of a failed
        // result without a null check.
        return new PoolResultModel(false, errorMsg, new ArrayList<>());
    }

    public boolean getSuccess() { return success; }
    public String getErrorMsg() { return errorMsg; }
    public List<PoolRelation> getPoolRelation() { return poolRelation; }
}
