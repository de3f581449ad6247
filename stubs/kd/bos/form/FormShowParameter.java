// Stand-in for the host platform: what a page was opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private final Map<String, Object> customParams;

    public FormShowParameter(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }
}
