/*
 * Small shared helpers: entity-key sets containing only pds_purlist, reads of custom parameters
 * from a view's show parameter, a null-to-default string conversion, and a single save call for a
 * list of objects.
 */
package kd.scm.pds.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源公共工具
 */
public class PdsCommonUtils {

    /**
     * 不是项目本身的单据：它们的项目在"project"字段里
     */
    public static Set<String> getNotProjectBill() {
        return Collections.singleton("pds_purlist");
    }

    public static Object getCustomParamsByMenu(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    public static Map<String, Object> getCustomParamMap(IFormView view) {
        return view.getFormShowParameter().getCustomParams();
    }

    public static String object2String(Object obj, String defaultValue) {
        // Only null takes the default. Any other value goes through String.valueOf, so the number
        // 5 gives "5".
        return null == obj ? defaultValue : String.valueOf(obj);
    }

    public static void saveDynamicObjects(List<DynamicObject> objs) {
        // All objects are saved in one call, and the returned saved objects are not used.
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }
}
