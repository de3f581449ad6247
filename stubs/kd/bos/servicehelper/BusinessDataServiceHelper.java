// Stand-in for the host platform: reads the in-memory store and makes new objects.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /** The stored object of that pk (a Long, Integer or String), or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        String text = pk == null ? "" : pk.toString().trim();
        return text.isEmpty() ? null : SaveServiceHelper.getStored(entity).get(Long.valueOf(text));
    }

    /** The stored objects that pass every filter; all fields are loaded. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return SaveServiceHelper.getStored(entity).values().stream()
                .filter(obj -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
