// Stand-in for the host platform's per-bill error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String title;
    private String message;
    private final Object pkValue;

    /**
     * The level is dropped in this stub, unlike the platform's class, which keeps it.
     */
    public OperateErrorInfo(String title, ErrorLevel level, Object pkValue) {
        this.title = title;
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
