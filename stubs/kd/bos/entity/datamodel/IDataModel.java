// Stand-in for the host platform: the data model of a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String key);

    int getEntryRowCount(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    void deleteEntryData(String key);

    int[] batchCreateNewEntryRow(String key, TableValueSetter setter);

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
