/*
 * Holds the ordered column keys used when an entry is exported to, or imported from, a sheet. The
 * setter replaces the list reference held by the object.
 */
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * excel导入导出的列
 */
public class ExcelDataEntity {

    private List<String> columnKeyList = new ArrayList<>();

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }
}
