/*
 * Reads comparison-template settings. getPros filters the template linked from a parent object's
 * compconfig field. getMustInputValByCompConfig loads a pds_compconfig by id and maps its required
 * fields as "entry.field" to a display name, the key form that AbstractBillImportEdit.checkRow
 * checks.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 比价模板工具
 */
public class PdsCompConfigUtil {

    /**
     * 上级单据比价模板中，该组件该分录下标记flag为value的字段，按行顺序；没有比价模板时为空
     */
    public static List<String> getPros(DynamicObject parentObj, String compEntity, String entryKey, String flag, Object value) {
        List<String> pros = new ArrayList<>();
        DynamicObject compConfig = parentObj.getDynamicObject("compconfig");
        if (null == compConfig) {
            return pros;
        }
        for (DynamicObject row : compConfig.getDynamicObjectCollection("entryentity")) {
            // A row matches when component and entry key are equal and the value in the flag
            // column equals value. Through Objects.equals, a null value matches an unset flag,
            // while Boolean true does not equal the string "true".
            if (compEntity.equals(row.getString("compentity")) && entryKey.equals(row.getString("entrykey"))
                    && Objects.equals(value, row.get(flag))) {
                pros.add(row.getString("prokey"));
            }
        }
        return pros;
    }

    /**
     * 比价模板的必录字段：分录.字段 -> 字段名称
     */
    public static Map<String, String> getMustInputValByCompConfig(Object compConfigId) {
        Map<String, String> mustInputs = new HashMap<>(8);
        DynamicObject compConfig = BusinessDataServiceHelper.loadSingle(compConfigId, "pds_compconfig");
        if (null == compConfig) {
            return mustInputs;
        }
        for (DynamicObject row : compConfig.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("ismustinput")) {
                // If two rows share an entry key and field key, the later row's name replaces the
                // earlier one.
                mustInputs.put(row.getString("entrykey") + "." + row.getString("prokey"), row.getString("proname"));
            }
        }
        return mustInputs;
    }
}
