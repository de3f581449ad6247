// Stand-in for the host platform: a query over the in-memory store, ordered by one field.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, selectFields, filters)));
        // Sorts by text, so 10 precedes 9; a database sorts numbers by value.
        rows.sort(Comparator.comparing(row -> String.valueOf(row.get(orderBy))));
        return rows;
    }
}
