/*
 * Collects the id of every object in a multi-select basedata field of a row into a set. Duplicate
 * ids appear once and order is not kept.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多选基础资料工具
 */
public class MultiBasedataUtils {

    /**
     * 多选基础资料(如附件)字段中的id
     */
    public static Set<Long> getBasedataIdSet(DynamicObject row, String key) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject obj : row.getDynamicObjectCollection(key)) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }
}
