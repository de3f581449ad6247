// Stand-in for the host platform: the database, in memory: entity name to pk to object.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    /** The stored objects of an entity, by pk, in the order they were first saved. */
    public static synchronized Map<Long, DynamicObject> getStored(String entity) {
        return STORE.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    /** Stores the objects; new objects and new entry rows get ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            giveId(obj);
            for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    ((DynamicObjectCollection) obj.get(property.getName())).forEach(SaveServiceHelper::giveId);
                }
            }
            getStored(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj);
        }
        return objs;
    }

    private static void giveId(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", ORM.create().genLongId(obj.getDataEntityType()));
        }
    }
}
