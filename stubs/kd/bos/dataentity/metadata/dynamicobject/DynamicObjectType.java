// Stand-in for the host platform: an entity type, its name and its ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Cloneable {

    private final String name;
    protected List<IDataEntityProperty> properties = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}
