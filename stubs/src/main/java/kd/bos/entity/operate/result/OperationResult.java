// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The operation-wide message (an exception's message), or null. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Stub-only: the operation-wide message followed by every error info's message. */
    public List<String> getAllMessages() {
        List<String> all = new ArrayList<>();
        if (message != null) {
            all.add(message);
        }
        for (OperateErrorInfo info : errorInfos) {
            all.add(info.getMessage());
        }
        return all;
    }

    @Override
    public String toString() {
        return (success ? "success" : "fail") + " " + getAllMessages();
    }
}
