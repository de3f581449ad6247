/*
 * Lists the parent entities that may have a cost detail. The returned single-element set holds
 * only pds_purlist.
 */
package kd.scm.pds.common.util;

import java.util.Collections;
import java.util.Set;

/**
 * 费用明细工具
 */
public class PdsCostDetailUtils {

    /**
     * 允许设置费用明细的上级单据
     */
    public static Set<String> allowSetCostDetailEntitys() {
        return Collections.singleton("pds_purlist");
    }
}
