// Stand-in for the host platform: a data object, its type and a value per property.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicSimpleProperty) property).defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A dotted path such as "template.id" walks through referenced objects; a null on the way gives null. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        property(name);
        return values.get(name);
    }

    /** Converts the value to the property's type; a reference also sets its "_id" property (0 when empty). */
    public void set(String name, Object value) {
        DynamicSimpleProperty property = property(name);
        Object converted = property.convert(value);
        values.put(name, converted);
        if (property instanceof BasedataProp && ((BasedataProp) property).getRefIdProp() != null) {
            values.put(((BasedataProp) property).getRefIdProp().getName(),
                    converted == null ? 0L : ((DynamicObject) converted).getPkValue());
        }
    }

    private DynamicSimpleProperty property(String name) {
        IDataEntityProperty property = type.findProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return (DynamicSimpleProperty) property;
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
