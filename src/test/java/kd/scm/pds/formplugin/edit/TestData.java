/*
 * Helpers for the form tests. They save entities from key/value pairs, build custom-parameter
 * maps, and write or read single-sheet xlsx files.
 */
package kd.scm.pds.formplugin.edit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saved data, custom parameters and workbooks for the tests. */
final class TestData {

    /**
     * keyValues alternate field name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The first
     * saved object is returned.
     */
    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    static Map<String, Object> params(Object... keyValues) {
        // A repeated key keeps its last value.
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** A workbook with the keys in row 0, a title row, and the rows from row 2. */
    static String xlsx(String[] keys, String[]... rows) throws IOException {
        File file = File.createTempFile("import", ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Row 1 repeats the keys as the title row, so data rows start at index 2, which the
            // forms report as row 3.
            String[][] all = new String[rows.length + 2][];
            all[0] = keys;
            all[1] = keys;
            System.arraycopy(rows, 0, all, 2, rows.length);
            for (int i = 0; i < all.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < all[i].length; j++) {
                    // Every cell is written as a string, so numbers such as "2.345" reach the
                    // import as text.
                    row.createCell(j).setCellValue(all[i][j]);
                }
            }
            workbook.write(out);
        }
        // importRows hands this temporary file path to FormView.upload.
        return file.getPath();
    }

    static Sheet read(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path); Workbook workbook = new XSSFWorkbook(in)) {
            // Only the first sheet is returned.
            return workbook.getSheetAt(0);
        }
    }
}
