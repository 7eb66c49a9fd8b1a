// Stand-in for the host platform's operation options: named variables. The stand-in's operations
// (see OperationServiceHelper) read no option, so none is kept.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
