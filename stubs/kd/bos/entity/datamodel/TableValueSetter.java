// Stand-in for the host platform: the values of new entry rows, set by key and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String key, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(key, value);
    }

    public Object get(String key, int row) {
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
