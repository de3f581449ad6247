/*
 * Builds a comma-separated list of an entity's field names from its cached metadata, in property
 * order, for use as a select-fields argument. Entry properties are included only on request.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    /**
     * 实体的字段，逗号分隔；withEntries为true时包含分录
     */
    public static String getSelectfields(String entity, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Every non-entry property is always kept. Entry properties are kept only when
            // withEntries is true.
            if (withEntries || !(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
