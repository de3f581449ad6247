// Stand-in for the host platform: the model every page has, over one data object.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOf(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = true;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getEntryRowEntity(entryOf(key), row).set(key, value);
        dataChanged = true;
    }

    /** The header or entry field of that key, or null. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.findProperty(key);
        String entryKey = entryOf(key);
        return property != null || entryKey == null ? property : ((EntryProp) type.findProperty(entryKey)).getItemType().findProperty(key);
    }

    private String entryOf(String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().findProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        dataChanged = true;
    }

    /** Adds a row per setter row; an id or pid the setter holds is kept, the other rows get new ids. */
    @Override
    public int[] batchCreateNewEntryRow(String key, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int[] created = new int[setter.getCount()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                if (value.getValue() != null) {
                    row.set(value.getKey(), value.getValue());
                }
            }
            if (row.getLong("id") == 0) {
                row.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
            }
            rows.add(row);
            row.set("seq", rows.size());
            created[i] = rows.size() - 1;
        }
        dataChanged = true;
        return created;
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** This model fires no change events, so there is nothing to hold back while initializing. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
