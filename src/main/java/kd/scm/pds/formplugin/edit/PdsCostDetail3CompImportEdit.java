/*
 * Imports and exports the rows of a tree-structured cost-detail entry through Excel, encoding each
 * row's place in the tree as a dotted level string such as 1.2.1 in the seq column. On export,
 * setColumn picks the columns, and getRowVal builds each row's level from getEntryIDLevelMap plus
 * the paths already given to parent rows, so parents must be written before their children. On
 * import, getVal checks each level's format and that its parent level appeared on an earlier row.
 * afterImportOneRow gives each new row an id and links it to its parent's id through levelEntryID.
 * Existing rows are deleted before the new batch is written, and afterImport clears the per-import
 * maps, recalculates amounts row by row and expands the tree.
 */
package kd.scm.pds.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.costdetail.PdsCostDetailCalcEntryAmount;
import kd.scm.pds.common.edit.AbstractBillImportEdit;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCalculateUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsCompRegUtil;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class PdsCostDetail3CompImportEdit extends AbstractBillImportEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so the button state set here is the final one for the bound
        // page.
        initBtn();
    }


    /***
     * <p>描述: 根据父页面传入的实体标识控制导入按钮是否可见</p>
     */
    public void initBtn() {
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        // Without a parent page the import button keeps whatever visibility it already had.
        if (parentView == null) {
            return;
        }

        FormShowParameter showParameter = parentView.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        Object pEntityKey = customParams.get("pentitykey");
        String entityKey = "";
        if (null != pEntityKey) {
            entityKey = String.valueOf(pEntityKey);

        }
        Set<String> entityKeySet = PdsCostDetailUtils.allowSetCostDetailEntitys();
        // An absent pentitykey becomes the empty string, so the button is shown only when the
        // parent's entity key is in the allowed set.
        if (entityKeySet.contains(entityKey)) {
            view.setVisible(Boolean.TRUE, "importdata");
        } else {
            view.setVisible(Boolean.FALSE, "importdata");
        }
    }

    /**
     * @return String 设置批量导入数据导出的时候的excel的文件名称
     * @Description 设置批量导入数据导出的时候的excel的文件名称
     */
    public String getExportDataTitile() {
        // Returns null when there is no parent page; otherwise the name is a yyyyMMddHHmmss
        // timestamp, prefixed by the cleaned parent display name and the component title when a
        // title is registered.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        String parentEntityKey = parentView.getEntityId();
        String entityKey = getModel().getDataEntityType().getName();
        String fileName = DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
        String title = PdsCompRegUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
        if (null != title) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
            String parentName = type.getDisplayName().toString();
            // Matches spaces, the listed ASCII and full-width punctuation, and newline,
            // carriage-return and tab characters, so these do not end up in the file name.
            String regEx = "[ \\\\`~!@#$%^*+=|{}':;',\\[\\].<>/?~！@#￥%……*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";

            // 根据正则表达式 创建Pattern类
            Pattern p = Pattern.compile(regEx);
            // 根据参数正则表达式参数化Pattern类
            Matcher m = p.matcher(parentName);
            // The matcher keeps scanning the original text while replace swaps every occurrence of
            // each found character, so each one becomes "_".
            while (m.find()) {
                String group = m.group(0);
                parentName = parentName.replace(group, "_");
            }


            fileName = parentName + title + fileName;
        }
        return fileName;
    }

    public String getExportTplTitle() {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        // Unlike the data title, the template name keeps the parent display name as it is and ends
        // with the localized template word.
        String parentEntityKey = getView().getParentView().getEntityId();
        String entityKey = getModel().getDataEntityType().getName();
        String fileName = ResManager.loadKDString("模板", "PdsCostDetail3CompImportEdit_0", "scm-pds-formplugin",
                new Object[0]);
        String title = PdsCompRegUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
        if (null != title) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
            fileName = type.getDisplayName().toString() + title + fileName;
        }
        return fileName;
    }


    /**
     * @param excelData 设置单据头的配置的展示字段
     * @Description 设置单据头的配置的展示字段
     */
    @Override
    protected void setColumn(ExcelDataEntity excelData) {

        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return;
        }

        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);

        // Configured export fields come first; with none configured, the base class's default
        // columns are used instead.
        List<String> isExportProList = PdsCompConfigUtil.getPros(parentObj, entityKey, getEntryKey(), "isexport", true);

        if (isExportProList.size() == 0) {
            super.setColumn(excelData);
        } else {
            excelData.setColumnKeyList(isExportProList);
        }
        this.removeUnValidColumnKey(excelData);
        // Works on a copy so the level column can be put first and price columns dropped before
        // the list is stored back.
        isExportProList = new ArrayList<>(excelData.getColumnKeyList());
        isExportProList.add(0, this.getLevelKey());
        Object entryStatus = this.getModel().getValue("entrystatus");
        // Unless the entry status is B, unit prices and amounts are left out of the exported
        // columns.
        if (!"B".equals(String.valueOf(entryStatus))) {
            isExportProList.remove("price");
            isExportProList.remove("taxprice");
            isExportProList.remove("amount");
            isExportProList.remove("taxamount");
        }

        excelData.setColumnKeyList(isExportProList);

    }

    /**
     * @return Map<String, String>
     * @Description 设置自定义的字段标识列的标题
     */
    @Override
    public Map<String, String> getCustomColumnMap() {
        Map<String, String> columnMap = super.getCustomColumnMap();

        columnMap.put(this.getLevelKey(),
                ResManager.loadKDString("层级", "PdsCostDetail3CompImportEdit_1", "scm-pds-formplugin",
                        new Object[0]));
        return columnMap;
    }

    /**
     * @param commentMap 自定义模板的列标题的说明
     * @Description 自定义模板的列标题的说明
     */
    @Override
    protected void addComment(Map<String, String> commentMap) {
        super.addComment(commentMap);
        commentMap.put(this.getLevelKey(),
                ResManager.loadKDString(
                        "1)多级序号需严格按照一级参照:1,2,3...;二级1.1,1.2,2.1,3.1...;三级1.1.1,2.1.1...否则系统无法识别；\r\n"
                                + "2)如果导入的层级不对，请检查输入的层级是否是严格按照从上往下输入的；",
                        "PdsCostDetail3CompImportEdit_5",
                        "scm-pds-formplugin", new Object[0]));
        commentMap.put("price",
                ResManager.loadKDString("涉及多级成本明细导入时，用户只需要维护末级的未税/含税成本，依据系统公式进行逐级计算上级成本。",
                        "PdsCostDetail3CompImportEdit_6", "scm-pds-formplugin", new Object[0]));

        commentMap.put("taxprice",
                ResManager.loadKDString("涉及多级成本明细导入时，用户只需要维护末级的未税/含税成本，依据系统公式进行逐级计算上级成本。",
                        "PdsCostDetail3CompImportEdit_6", "scm-pds-formplugin", new Object[0]));
    }


    /* key值为对应的实际的ID  */
    private Map<String, String> tarEntryIdLevelMap = new HashMap<>(8);

    @Override
    public Object getRowVal(DynamicObject col, String column, int index) {
        Object val = "";
        if (this.getLevelKey().equals(column)) {
            // The levels are worked out afresh at the first row of each export.
            if (index == 0) {
                entryIdLevelMap.clear();
            }
            Map<Long, String> entryIdSeqMap = getEntryIDLevelMap();
            Long entryId = col.getLong("id");
            String currLevel = entryIdSeqMap.get(entryId);
            StringBuilder levelSb = new StringBuilder();
            Long pid = col.getLong("pid");
            // A child's path is its parent's path plus its own sibling number; if the parent was
            // not written earlier, the value stays empty and the empty string is stored for it.
            if (pid > 0) {
                String level = tarEntryIdLevelMap.get(String.valueOf(pid));
                if (null != level) {
                    val = levelSb.append(level).append(".").append(currLevel);
                }
            } else {
                val = levelSb.append(currLevel);
            }
            tarEntryIdLevelMap.put(String.valueOf(entryId), String.valueOf(val));
        } else if ("costitem".equals(column) || ("unit".equals(column))) {
            DynamicObject valObj = col.getDynamicObject(column);
            if (null == valObj) {
                val = "";
            } else {
                val = valObj.getString("number");
            }

        } else {
            val = super.getRowVal(col, column, index);
        }

        return val;
    }

    /**
     * Cache of each entry's own position among its siblings, without the parent prefix; getRowVal
     * clears it at row 0.
     */
    Map<Long, String> entryIdLevelMap = new HashMap<>(8);

    /**
     * @return Map<Long, String>
     * @Description 返回key 为分录ID  value为当前的分录的层级数
     */
    private Map<Long, String> getEntryIDLevelMap() {

        if (entryIdLevelMap.size() > 0) {
            return entryIdLevelMap;
        }


        // Example: rows A(top), B(child of A), C(child of A), D(top), E(child of D) give A=1, D=2,
        // B=1, C=2, E=1, which getRowVal turns into 1, 1.1, 1.2, 2, 2.1.
        DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());
        // Top-level rows are numbered first, in row order, starting at 1.
        int pSeq = 1;
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            Long pid = col.getLong("pid");
            if (pid == 0) {
                entryIdLevelMap.put(col.getLong("id"), String.valueOf(pSeq++));
            }
        }
        /* 记录同一父级下子级的下一个序号 */
        Map<Long, Integer> parentIdMaxSeqMap = new HashMap<>(8);
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            Long pid = col.getLong("pid");
            if (pid > 0) {
                // The first child seen for a parent gets 1, and the stored counter moves to the
                // next number.
                Integer maxSeq = (null == parentIdMaxSeqMap.get(pid)) ?
                        1 : parentIdMaxSeqMap.get(pid);
                parentIdMaxSeqMap.put(pid, maxSeq + 1);
                entryIdLevelMap.put(col.getLong("id"), String.valueOf(maxSeq));
            }
        }
        return entryIdLevelMap;
    }


    /**
     * Built on first call and reused afterwards, so later changes to the config id or entry status
     * are not picked up.
     */
    private Map<String, String> mustInputProMap = null;

    /**
     * <p>描述: 返回需要进行判空的字段</p>
     *
     * @return Map<String, String>
     */
    public Map<String, String> getMustInputProMap() {
        if (null == mustInputProMap) {
            mustInputProMap = new HashMap<String, String>(1);
            IDataModel model = getModel();
            Object compConfigId = model.getValue("compconfigid");
            // With a component config, required fields come from that config, minus the price
            // field that the tax type makes non-editable.
            if (null != compConfigId && String.valueOf(compConfigId).trim().length() > 0) {
                mustInputProMap = PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
                StringBuilder proKey = new StringBuilder();
                proKey.append(this.getEntryKey());
                proKey.append('.');
                proKey.append(getUnEditablePriceProByTaxType());
                mustInputProMap.remove(proKey.toString());
            } else {
                // Without a config, the level, description and unit are always required, and
                // quantity and both prices are required only when the entry status is B.
                mustInputProMap.put(getEntryKey() + "." + getLevelKey(),
                        ResManager.loadKDString("层级", "PdsCostDetail3CompImportEdit_1", "scm-pds-formplugin",
                                new Object[0]));
                List<String> mustProArr = new ArrayList<>();
                mustProArr.add("description");
                mustProArr.add("unit");
                Object entryStatus = this.getModel().getValue("entrystatus");
                StringBuilder proKey = new StringBuilder();
                if ("B".equals(String.valueOf(entryStatus))) {
                    proKey.append(this.getEntryKey());
                    proKey.append('.');
                    proKey.append(getUnEditablePriceProByTaxType());
                    mustProArr.add("qty");
                    mustProArr.add("price");
                    mustProArr.add("taxprice");
                }
                String desName = null;
                for (String mustPro : mustProArr) {
                    // The message label for each field is the display name of the field's control
                    // on this page.
                    desName = PdsMetadataUtil.getFieldDisplayName(getView().getControl(mustPro));
                    mustInputProMap.put(getEntryKey() + "." + mustPro, desName);
                }
                // When the status is not B, proKey is empty and nothing matching it was added, so
                // this removal changes nothing.
                mustInputProMap.remove(proKey.toString());
            }

        }
        return mustInputProMap;
    }

    private String getUnEditablePriceProByTaxType() {
        String taxType = getModel().getDataEntity().getString("taxtype");
        StringBuilder proKey = new StringBuilder();
        // Tax type 2 returns taxprice and any other value returns price; getMustInputProMap drops
        // the returned field from the required set.
        if ("2".equals(taxType)) {
            proKey.append("taxprice");
        } else {
            proKey.append("price");
        }
        return proKey.toString();
    }

    /**
     * Levels already read in the current import, used to check that every level's parent came
     * earlier; afterImport clears it.
     */
    public Map<String, String> levelMap = new HashMap<>(8);

    @Override
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        if (this.getLevelKey().equals(column)) {
            String reg = "^[0-9]+(\\.[0-9]+)*$";
            String level = String.valueOf(val);
            Pattern pattern = Pattern.compile(reg);
            Matcher match = pattern.matcher(level);
            // A bad format only adds a message; the level is still checked for a parent and
            // recorded below.
            if (!match.matches()) {
                msg.append(ResManager.loadKDString("层级不符合规范，请确认是否按照1.1.1的格式录入的，可参考表头字段的注释。",
                        "PdsCostDetail3CompImportEdit_4", "scm-pds-formplugin", new Object[0])).append("\n");
            }
            String parentLevel = getParentLevel(level);
            // Example: reading 2.1 before any row with level 2 adds the missing-parent message,
            // while top-level values such as 3 have no parent and pass.
            if (parentLevel.trim().length() > 0 && null == levelMap.get(parentLevel)) {
                msg.append(ResManager.loadKDString("当前层级没有上级，请检查录入的数据是否合法。",
                        "PdsCostDetail3CompImportEdit_7", "scm-pds-formplugin", new Object[0]));
            }

            levelMap.put(level, level);
        }
        return super.getVal(column, index, val, msg);
    }

    /**
     * Every row uses the header's currency, whatever the index.
     */
    public DynamicObject getCurrency(int index) {
        return getModel().getDataEntity().getDynamicObject("currencyid");
    }

    public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        // Returns null for every row, so no existing row index is offered for update.
        return null;
    }

    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        super.addUniqueColumn(uniqueColumnList);
        // The level column is added to the base class's unique columns.
        uniqueColumnList.add(this.getLevelKey());
    }

    @Override
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
        super.beforeBatchCreateNewEntry(ts, successCount);
        IFormView parentView = getView().getParentView();
        // When no row was imported, the existing entry rows are kept.
        if (parentView == null || successCount <= 0) {
            return;
        }
        // 删除全部数据
        getModel().deleteEntryData(getEntryKey());
    }

    /**
     * Maps each imported level string to the new entry id given to its row, so later child rows
     * can find their parent's id.
     */
    public Map<String, Long> levelEntryID = new HashMap<>(8);

    /**
     * <p>
     * 描述: 设置行的内码ID
     * </p>
     *
     * @param importDataMap
     * @param ts
     * @param rowIndex
     */
    @Override
    protected void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex, boolean isUpdate) {
        super.afterImportOneRow(importDataMap, ts, rowIndex, isUpdate);
        // Rows counted as updates keep their id and parent and get none of the settings below.
        if (isUpdate) {
            return;
        }
        String level = String.valueOf(importDataMap.get(this.getLevelKey()));
        DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());
        // A fresh id is set on the row and recorded under its level before the parent is looked
        // up, so rows are linked only to parents that appear earlier in the file.
        Long entryId = ORM.create().genLongId(cols.getDynamicObjectType());
        ts.set("id", entryId, rowIndex);
        levelEntryID.put(level, entryId);
        String parentLevel = getParentLevel(level);
        Long pId = levelEntryID.get(parentLevel);
        // A top-level row, or one whose parent level was never imported, is left without a pid.
        if (null != pId) {
            ts.set("pid", pId, rowIndex);
        }

        // Every new row takes the project and purchase list of the header.
        long projectId = getModel().getDataEntity().getLong("projectid.id");
        long purlistId = getModel().getDataEntity().getLong("purlistid.id");
        ts.set("project", projectId, rowIndex);
        ts.set("purlist", purlistId, rowIndex);

        Object unitPk = ts.get("unit", rowIndex);
        Object qty = ts.get("qty", rowIndex);
        // The quantity is rounded to the precision of its unit only when both values are present.
        if (Objects.nonNull(unitPk) && Objects.nonNull(qty)) {
            ts.set("qty", this.setQtyScaleByUnit(unitPk, (BigDecimal) qty), rowIndex);
        }
    }

    private BigDecimal setQtyScaleByUnit(Object unitPk, BigDecimal qty) {
        DynamicObject unitObj = BusinessDataServiceHelper.loadSingle(unitPk, "bd_measureunits");
        // If the unit record cannot be loaded, the quantity is kept unchanged.
        if (Objects.isNull(unitObj)) {
            return qty;
        }
        return PdsCalculateUtils.setScaleByUnit(unitObj, qty);
    }

    private String getParentLevel(String level) {
        String parentLevel = "";
        // Cuts off the last dotted part: 1.2.3 gives 1.2, while a single part such as 1 gives the
        // empty string.
        String[] levelArray = level.split("\\.");
        if (levelArray.length > 1) {
            parentLevel = level.substring(0, level.lastIndexOf("."));
        }
        return parentLevel;
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Each import checks and links its levels on its own.
        levelMap.clear();
        levelEntryID.clear();
        //逐行计算金额后全部树节点展开
        TreeEntryGrid treeGrid = this.getControl(getEntryKey());
        // Amounts are recalculated and the tree expanded only when the entry is shown as a tree
        // grid.
        if (null != treeGrid) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(getView());
            context.setEntityId(getEntryKey());
            context.setEntryEntityId("TreeEntryType");
            int rowCount = getModel().getEntryRowCount(getEntryKey());
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
                // Each row is selected before the cost-amount extension runs, so the extension
                // runs once per row in index order.
                treeGrid.selectRows(i, true);
                ExtPluginFactory.executeExtplugin(PdsCostDetailCalcEntryAmount.class.getSimpleName(), context, true);
            }
            // Expands every row index collected in the loop, so the whole imported tree is shown
            // open.
            treeGrid.expand(rows);
        }

    }

    /**
     * The level text is held in the seq field, which makes seq both the exported level column and
     * a unique column.
     */
    private String getLevelKey() {
        return "seq";
    }
}
