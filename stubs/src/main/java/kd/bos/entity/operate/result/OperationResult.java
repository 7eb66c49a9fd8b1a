// Stand-in for the host platform's operation result: success pks and error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(String msg) {
        errors.add(() -> msg);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The summary message; the stand-in's operations give none (their errors carry the messages). */
    public String getMessage() {
        return "";
    }
}
