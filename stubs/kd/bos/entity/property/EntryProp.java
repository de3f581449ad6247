// Stand-in for the host platform: an entry (a table of rows) of a form; a tree entry's rows carry "pid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntryProp extends DynamicSimpleProperty {

    private final DynamicObjectType itemType;
    private final boolean tree;

    public EntryProp(String name, DynamicObjectType itemType, boolean tree) {
        super(name, null, new LocaleString(name));
        this.itemType = itemType;
        this.tree = tree;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isTree() {
        return tree;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(itemType);
    }
}
