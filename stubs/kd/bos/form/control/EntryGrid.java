// Stand-in for the host platform: the grid of an entry; it keeps the selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntryGrid extends Control {

    private final List<Integer> selectedRows = new ArrayList<>();

    public EntryGrid(String key) {
        super(key, new LocaleString(key));
    }

    public void selectRows(int row, boolean clearSelection) {
        if (clearSelection) {
            selectedRows.clear();
        }
        selectedRows.add(row);
    }

    public int[] getSelectRows() {
        return selectedRows.stream().mapToInt(Integer::intValue).toArray();
    }
}
