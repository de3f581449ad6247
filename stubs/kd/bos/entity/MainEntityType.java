// Stand-in for the host platform: the entity type of a form or bill, with the plug-ins and
// controls its metadata lists.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;
    private final List<String> plugins;
    private final Map<String, List<String>> controls;

    public MainEntityType(String name, LocaleString displayName, List<String> plugins, Map<String, List<String>> controls) {
        super(name);
        this.displayName = displayName;
        this.plugins = plugins;
        this.controls = controls;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** Control key to its kind and caption. */
    public Map<String, List<String>> getControls() {
        return controls;
    }

    /** Copies the property list and each property, so the cached original never changes. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            copy.properties.add(((DynamicSimpleProperty) property).clone());
        }
        return copy;
    }
}
