/*
 * Bill plug-in that moves one entry (entryentity unless overridden) to and from an xlsx sheet.
 * exporttpl and exportdata write a workbook with field keys in row 0 and titles in row 1, plus
 * data rows for exportdata, then offer it for download. importdata opens an upload dialog, and
 * afterUpload imports the file. Import converts and checks each row, writes matched existing rows
 * straight to the model, and collects new rows in a TableValueSetter that is created in one batch
 * at the end. Subclasses supply the titles and may override the hooks for columns, notes, unique
 * and required columns, currency and per-row handling.
 */
package kd.scm.pds.common.edit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * 分录批量引入引出：引出模板(exporttpl)、引出数据(exportdata)、引入数据(importdata)。
 * 工作簿第0行为字段标识，第1行为标题(带批注)，数据从第2行开始。
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn {

    /**
     * Index 2 is row 3 in the spreadsheet, because rows 0 and 1 hold the field keys and the
     * titles.
     */
    private static final int DATA_START_ROW = 2;

    public abstract String getExportTplTitle();

    public abstract String getExportDataTitile();

    /**
     * Every lookup of entry rows and of the entry type goes through this key.
     */
    public String getEntryKey() {
        return "entryentity";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these three keys is what routes their clicks to click below.
        addClickListeners("importdata", "exportdata", "exporttpl");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("exporttpl".equals(key)) {
            export(getExportTplTitle(), false);
        } else if ("exportdata".equals(key)) {
            export(getExportDataTitile(), true);
        } else if ("importdata".equals(key)) {
            // Only the dialog opens here. The import runs once the file arrives in afterUpload.
            getView().showUpload();
        }
    }

    @Override
    public void afterUpload(EventObject e) {
        super.afterUpload(e);
        // The event source is used as the path of the uploaded file.
        importData((String) e.getSource());
    }

    /**
     * 默认列：分录的字段，除id、seq、pid
     */
    protected void setColumn(ExcelDataEntity excelData) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : getEntryType().getProperties()) {
            String name = property.getName();
            // Properties with a null type are left out, as are id, seq and pid. The remaining
            // columns keep the entry type's property order.
            if (null != ((DynamicSimpleProperty) property).getType() && !Arrays.asList("id", "seq", "pid").contains(name)) {
                columns.add(name);
            }
        }
        excelData.setColumnKeyList(columns);
    }

    /**
     * 移除既不是分录字段也不是自定义列的列
     */
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
        List<String> columns = new ArrayList<>(excelData.getColumnKeyList());
        Map<String, String> customColumns = getCustomColumnMap();
        // Drops columns that are neither custom columns nor entry fields, keeping the order of the
        // rest.
        columns.removeIf(column -> !isValidColumn(column, customColumns));
        excelData.setColumnKeyList(columns);
    }

    private boolean isValidColumn(String column, Map<String, String> customColumns) {
        // A column counts as valid when it is a custom column or a property of the entry type.
        // Import ignores every other sheet column.
        return customColumns.containsKey(column) || null != getEntryType().findProperty(column);
    }

    /**
     * 自定义列：字段标识 -> 标题；自定义列不写入分录
     */
    public Map<String, String> getCustomColumnMap() {
        // The base version returns an empty map, so no custom columns exist. Each call builds a
        // fresh map.
        return new HashMap<>(4);
    }

    /**
     * 列标题的批注：字段标识 -> 批注
     */
    protected void addComment(Map<String, String> commentMap) {
    }

    /**
     * 引入时值不能重复的列
     */
    protected void addUniqueColumn(List<String> uniqueColumnList) {
    }

    /**
     * 必录列：分录.字段 -> 字段名称
     */
    public Map<String, String> getMustInputProMap() {
        return new HashMap<>(1);
    }

    /**
     * 单价、金额按其精度引入的币别；null时不处理精度
     */
    public DynamicObject getCurrency(int index) {
        return null;
    }

    /**
     * 引入行要更新的分录行，null时新增
     */
    public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        // By default the joined unique values are looked up among existing rows. A null result
        // makes importData add the row as new.
        return columnIndexMap.get(uniqueColumnVal);
    }

    /**
     * rowIndex is the new-row index in ts when isUpdate is false, and the model row index when it
     * is true. data still contains the custom columns.
     */
    protected void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex, boolean isUpdate) {
    }

    /**
     * Runs after the whole sheet is read and before any new row is created. successCount counts
     * both new and updated rows.
     */
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
    }

    protected void afterImport() {
    }

    /**
     * 引出的单元格值：基础资料取编码，其他取值，空值为""
     */
    public Object getRowVal(DynamicObject col, String column, int i) {
        // Columns that are not entry fields, such as custom columns, export as empty cells.
        if (null == getEntryType().findProperty(column)) {
            return "";
        }
        Object val = col.get(column);
        if (val instanceof DynamicObject) {
            // A basedata value exports its number, or its billno when its type has no number
            // field. This is the same key that getBasedataId searches on import.
            return ((DynamicObject) val).getString(getNumberKey(((DynamicObject) val).getDataEntityType()));
        }
        if (val instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            return ((BigDecimal) val).toPlainString();
        }
        return null == val ? "" : val;
    }

    /**
     * 引入的单元格值：自定义列为文本，基础资料按编码取id，数字列转数字(单价、金额按币别精度)
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        // Custom and unknown columns return the trimmed text even when it is empty. For entry
        // fields, an empty cell becomes null.
        String text = null == val ? "" : String.valueOf(val).trim();
        IDataEntityProperty property = getEntryType().findProperty(column);
        if (getCustomColumnMap().containsKey(column) || null == property) {
            return text;
        }
        if (text.isEmpty()) {
            return null;
        }
        String type = ((DynamicSimpleProperty) property).getType();
        try {
            // The choice follows the property's type string. Any type not listed stays as text.
            switch (type) {
                case "basedata":
                    return getBasedataId((BasedataProp) property, text, msg);
                case "integer":
                    return Integer.valueOf(text);
                case "decimal":
                    return new BigDecimal(text);
                case "price":
                case "amount":
                    DynamicObject currency = getCurrency(index);
                    String precisionKey = "price".equals(type) ? "priceprecision" : "amtprecision";
                    // With a currency whose amtprecision is 2, "12.345" in an amount column
                    // becomes 12.35. Price columns use priceprecision instead.
                    return null == currency ? new BigDecimal(text)
                            : new BigDecimal(text).setScale(currency.getInt(precisionKey), RoundingMode.HALF_UP);
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            msg.append(String.format(ResManager.loadKDString("%1$s不是数字：%2$s。", "AbstractBillImportEdit_0",
                    "scm-pds-common"), property.getDisplayName(), text));
            return null;
        }
    }

    private Object getBasedataId(BasedataProp property, String number, StringBuilder msg) {
        String entity = property.getBaseEntityId();
        // The basedata is looked up where its number (or billno) equals the cell text. If several
        // match, the first loaded is used.
        QFilter filter = new QFilter(getNumberKey(MetadataServiceHelper.getDataEntityType(entity)), "=", number);
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filter.toArray());
        if (found.length == 0) {
            msg.append(String.format(ResManager.loadKDString("%1$s编码不存在：%2$s。", "AbstractBillImportEdit_1",
                    "scm-pds-common"), property.getDisplayName(), number));
            return null;
        }
        return found[0].getPkValue();
    }

    /**
     * 基础资料的编码为number，单据的编码为billno
     */
    private static String getNumberKey(DynamicObjectType type) {
        // The key depends only on whether the type has a property named number.
        return null == type.findProperty("number") ? "billno" : "number";
    }

    private DynamicObjectType getEntryType() {
        return ((EntryProp) getModel().getDataEntityType().findProperty(getEntryKey())).getItemType();
    }

    private String getColumnTitle(String column, Map<String, String> customColumns) {
        // A custom column's title takes precedence over the entry field's display name.
        return customColumns.containsKey(column) ? customColumns.get(column)
                : getEntryType().findProperty(column).getDisplayName().toString();
    }

    private void export(String title, boolean withData) {
        ExcelDataEntity excelData = new ExcelDataEntity();
        setColumn(excelData);
        List<String> columns = excelData.getColumnKeyList();
        Map<String, String> customColumns = getCustomColumnMap();
        Map<String, String> comments = new HashMap<>(8);
        addComment(comments);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Row keyRow = sheet.createRow(0);
            Row titleRow = sheet.createRow(1);
            for (int j = 0; j < columns.size(); j++) {
                keyRow.createCell(j).setCellValue(columns.get(j));
                Cell titleCell = titleRow.createCell(j);
                titleCell.setCellValue(getColumnTitle(columns.get(j), customColumns));
                // The note box is anchored from column j, row 1 to column j+4, row 6. For example,
                // column 2 gets a box over columns 2 to 6.
                if (comments.containsKey(columns.get(j))) {
                    ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                    anchor.setCol1(j);
                    anchor.setRow1(1);
                    anchor.setCol2(j + 4);
                    anchor.setRow2(6);
                    Comment comment = drawing.createCellComment(anchor);
                    comment.setString(workbook.getCreationHelper().createRichTextString(comments.get(columns.get(j))));
                    titleCell.setCellComment(comment);
                }
            }
            DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
            // With withData false the loop never runs, leaving only the key and title rows, which
            // form the template.
            for (int i = 0; withData && i < rows.size(); i++) {
                Row row = sheet.createRow(DATA_START_ROW + i);
                for (int j = 0; j < columns.size(); j++) {
                    // Every value is written as a text cell. Import reads cells back through
                    // DataFormatter as text.
                    row.createCell(j).setCellValue(String.valueOf(getRowVal(rows.get(i), columns.get(j), i)));
                }
            }
            // The file is named after the title in java.io.tmpdir, so a later export with the same
            // title replaces it.
            File file = new File(System.getProperty("java.io.tmpdir"), title + ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            getView().download(file.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void importData(String path) {
        Map<String, String> customColumns = getCustomColumnMap();
        Map<String, String> mustInputs = getMustInputProMap();
        List<String> uniqueColumns = new ArrayList<>();
        addUniqueColumn(uniqueColumns);
        // Tracks the values seen per unique column within this sheet, so repeats between rows of
        // the file are caught.
        Map<String, Set<String>> uniqueValues = new HashMap<>(4);
        // Existing rows are indexed before anything is written, so update indexes refer to the
        // entry as it stood before the import.
        Map<String, Integer> existingRows = getExistingRowIndex(uniqueColumns);
        TableValueSetter ts = new TableValueSetter();
        StringBuilder errors = new StringBuilder();
        int newCount = 0;
        int successCount = 0;
        int failCount = 0;
        // DataFormatter returns each cell as the text Excel would display.
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new File(path))) {
            Sheet sheet = workbook.getSheetAt(0);
            List<String> columns = new ArrayList<>();
            // Columns are identified by the key in row 0, not by position, so a sheet with
            // reordered columns still maps correctly.
            for (int j = 0; j < sheet.getRow(0).getLastCellNum(); j++) {
                columns.add(formatter.formatCellValue(sheet.getRow(0).getCell(j)));
            }
            for (int i = DATA_START_ROW; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                Map<String, String> texts = new LinkedHashMap<>();
                // A null row produces an empty map, and allMatch on an empty stream is true, so
                // the next check skips the row.
                for (int j = 0; null != row && j < columns.size(); j++) {
                    if (isValidColumn(columns.get(j), customColumns)) {
                        texts.put(columns.get(j), formatter.formatCellValue(row.getCell(j)).trim());
                    }
                }
                // A row whose valid cells are all blank is skipped and counted as neither success
                // nor failure.
                if (texts.values().stream().allMatch(String::isEmpty)) {
                    continue;
                }
                StringBuilder msg = new StringBuilder();
                Map<String, Object> data = new LinkedHashMap<>();
                for (Map.Entry<String, String> text : texts.entrySet()) {
                    data.put(text.getKey(), getVal(text.getKey(), i, text.getValue(), msg));
                }
                checkRow(data, mustInputs, uniqueColumns, uniqueValues, msg);
                if (msg.length() > 0) {
                    failCount++;
                    errors.append(String.format(ResManager.loadKDString("第%1$s行：%2$s", "AbstractBillImportEdit_2",
                            "scm-pds-common"), i + 1, msg)).append('\n');
                    continue;
                }
                // The unique values are joined with "|" in uniqueColumns order, and null becomes
                // "null", the same way getExistingRowIndex builds its keys.
                String uniqueVal = uniqueColumns.stream().map(c -> String.valueOf(data.get(c))).collect(Collectors.joining("|"));
                Integer updateRow = getUpdateRowIndex(existingRows, uniqueVal, i);
                // New rows get consecutive indexes 0, 1, 2 in ts whatever their sheet row, while
                // updates keep the existing model index.
                int rowIndex = null == updateRow ? newCount++ : updateRow;
                for (Map.Entry<String, Object> value : data.entrySet()) {
                    // Custom columns are never written to the entry. They reach only
                    // afterImportOneRow.
                    if (customColumns.containsKey(value.getKey())) {
                        continue;
                    }
                    if (null == updateRow) {
                        ts.set(value.getKey(), value.getValue(), rowIndex);
                    } else {
                        // Updates go straight to the model, so they are applied before the batched
                        // new rows are created.
                        getModel().setValue(value.getKey(), value.getValue(), rowIndex);
                    }
                }
                afterImportOneRow(data, ts, rowIndex, null != updateRow);
                successCount++;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        beforeBatchCreateNewEntry(ts, successCount);
        if (newCount > 0) {
            // New rows are created in one batch call, and only if at least one was collected.
            getModel().batchCreateNewEntryRow(getEntryKey(), ts);
        }
        afterImport();
        String summary = String.format(ResManager.loadKDString("引入成功%1$s行，失败%2$s行。", "AbstractBillImportEdit_3",
                "scm-pds-common"), successCount, failCount);
        // When every row is accepted, a success notification shows the counts. Otherwise a tip
        // notification adds each failed row's message on its own line.
        if (failCount == 0) {
            getView().showSuccessNotification(summary);
        } else {
            getView().showTipNotification(summary + "\n" + errors);
        }
    }

    /**
     * 必录列为空、唯一列的值重复时记录错误
     */
    private void checkRow(Map<String, Object> data, Map<String, String> mustInputs, List<String> uniqueColumns,
            Map<String, Set<String>> uniqueValues, StringBuilder msg) {
        // Required keys have the form "entry.field". Only keys prefixed with this entry's key are
        // checked, using the part after the dot.
        String prefix = getEntryKey() + ".";
        for (Map.Entry<String, String> mustInput : mustInputs.entrySet()) {
            if (mustInput.getKey().startsWith(prefix)
                    && StringUtils.isBlank(data.get(mustInput.getKey().substring(prefix.length())))) {
                msg.append(String.format(ResManager.loadKDString("%s不能为空。", "AbstractBillImportEdit_4",
                        "scm-pds-common"), mustInput.getValue()));
            }
        }
        for (String column : uniqueColumns) {
            Object value = data.get(column);
            // Blank values are not tracked, so many rows may leave a unique column empty. The
            // first occurrence of a value passes and later ones fail. Values are recorded even
            // from rows that fail other checks.
            if (StringUtils.isNotBlank(value)
                    && !uniqueValues.computeIfAbsent(column, key -> new HashSet<>()).add(String.valueOf(value))) {
                msg.append(String.format(ResManager.loadKDString("%1$s重复：%2$s。", "AbstractBillImportEdit_5",
                        "scm-pds-common"), getColumnTitle(column, getCustomColumnMap()), value));
            }
        }
    }

    /**
     * 已有分录行：唯一列的值 -> 行号
     */
    private Map<String, Integer> getExistingRowIndex(List<String> uniqueColumns) {
        Map<String, Integer> rowIndex = new HashMap<>(16);
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Each existing row is keyed by its unique-column values joined with "|". Columns that
            // are not entry fields contribute "null". If two rows share a key, the later index
            // wins.
            rowIndex.put(uniqueColumns.stream().map(c -> String.valueOf(null == getEntryType().findProperty(c) ? null : row.get(c)))
                    .collect(Collectors.joining("|")), i);
        }
        return rowIndex;
    }
}
