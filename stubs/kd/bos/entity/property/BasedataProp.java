// Stand-in for the host platform: a reference to base data ("basedata"), or to many
// bd_attachment records ("attachment"). A pk, or an array of pks, is loaded from the store.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicSimpleProperty {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String type, LocaleString displayName, String baseEntityId) {
        super(name, type, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getName() + "_id", null, getDisplayName());
    }

    @Override
    public Object defaultValue() {
        return convert(null);
    }

    @Override
    public Object convert(Object value) {
        if (!"attachment".equals(getType())) {
            return value == null || value instanceof DynamicObject ? value : BusinessDataServiceHelper.loadSingle(value, baseEntityId);
        }
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(baseEntityId));
        for (Object pk : value == null ? new Object[0] : (Object[]) value) {
            rows.add(BusinessDataServiceHelper.loadSingle(pk, baseEntityId));
        }
        return rows;
    }
}
