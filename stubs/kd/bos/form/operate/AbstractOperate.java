// Stand-in for the host platform: an operation of a form, named by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
