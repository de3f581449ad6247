/*
 * Handles Excel import and export for a cost detail component page opened inside a parent bill.
 * After binding, the import button is shown only when the parent's pentitykey is one of the
 * entities allowed to set cost details. Export file names join the parent's display name, the
 * component title and a timestamp or template label. Columns come from the component config, and
 * price and amount columns are dropped unless entrystatus is "B". On import, existing rows are
 * cleared before batch creation. New rows get the header project and purchase list and a qty
 * scaled by unit. Afterwards, the amount-calculation extension plugin runs once per row.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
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

public class PdsCostDetail1CompImportEdit extends AbstractBillImportEdit {

	@Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	
    	this.initBtn();
    }
	
	/**
	 * 
	 * @description 设置按钮是否可见
	 *
	 */
	public void initBtn(){
		IFormView view=this.getView();
		
    	IFormView parentView = view.getParentView();
    	if(parentView==null){
    		return;
    	}
    	
    	FormShowParameter formShowParameter=parentView.getFormShowParameter();
		Map<String, Object> customParams=formShowParameter.getCustomParams();
    	// pentitykey is read from the parent's show parameters. When it is absent, an empty string
    	// is looked up in the allowed set instead.
    	Object  pEntityKey= customParams.get("pentitykey");
    	String entityKey = "";
    	if(null!=pEntityKey){
    		entityKey = String.valueOf(pEntityKey);
    	}
    	
    	Set<String> entityKeySet = PdsCostDetailUtils.allowSetCostDetailEntitys();
    	// 仅允许设置费用明细的上级单据显示导入按钮
    	if(entityKeySet.contains(entityKey)){
    		view.setVisible(Boolean.TRUE, "importdata");
    	}else{
    		view.setVisible(Boolean.FALSE, "importdata");
    	}
	}
	
    public String getExportDataTitile() {
    	IFormView parentView = this.getView().getParentView();
    	if(parentView == null) return null;
    	
    	String parentEntityKey = parentView.getEntityId();
        String entityKey = this.getModel().getDataEntityType().getName();
        // The fallback name is only the 14-digit timestamp; it is used as is when no component
        // title is registered for this parent and entity pair.
        String fileName = DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
        
        String title = PdsCompRegUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
        if(null != title) {
        	MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
        	String parentName = type.getDisplayName().toString();
        	// Matches spaces, backslash, ASCII and full-width punctuation, newline, carriage
        	// return and tab. Each match is replaced by an underscore, so for example "A/B（C）"
        	// becomes "A_B_C_" before it is prefixed to the title and timestamp.
        	String regEx="[ \\\\`~!@#$%^*+=|{}':;',\\[\\].<>/?~！@#￥%……*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
    		Pattern p = Pattern.compile(regEx);
    		Matcher m = p.matcher(parentName);
    		while(m.find()){
    			String group = m.group(0);
    			 parentName = parentName.replace(group, "_");
    		} 
        	fileName = parentName + title + fileName;
        }
        return fileName;
    }

    public String getExportTplTitle() {
    	IFormView parentView = this.getView().getParentView();
    	if(parentView == null) return null;
    	
        String parentEntityKey = this.getView().getParentView().getEntityId();
        String entityKey = this.getModel().getDataEntityType().getName();
        // The result is the parent display name, then the title, then this localized label. Unlike
        // the data export name, the parent name is used without character replacement.
        String fileName =  ResManager.loadKDString("模板","PdsCostDetail1CompImportEdit_0","scm-pds-formplugin", new Object[0]);
        
        String title = PdsCompRegUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
        if(null != title) {
        	MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
        	fileName = type.getDisplayName().toString() + title +fileName;
        }
        return fileName;
    }

    @Override
    protected void setColumn(ExcelDataEntity excelData) {
        IFormView parentView = this.getView().getParentView();
        if( null == parentView ) return;

        String entityKey = this.getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        // Gets the properties flagged "isexport" in the component config for this entry. When none
        // are flagged, the superclass's default column list is used.
        List<String> isExportProList  = PdsCompConfigUtil.getPros(parentObj, entityKey, this.getEntryKey(), "isexport", true);
        if( isExportProList.size() == 0 ){
            super.setColumn(excelData);
        } else {
            excelData.setColumnKeyList(isExportProList);
        }

        // 移除无效列
        removeUnValidColumnKey(excelData);

        // 非参考价条目不导入、导出价格列
        isExportProList = new ArrayList<>(excelData.getColumnKeyList());
        Object entryStatus = this.getModel().getValue("entrystatus");
        // 不等于参考价条目
        if( !"B".equals( String.valueOf(entryStatus) ) ){
            isExportProList.remove("price");
            isExportProList.remove("taxprice");
            isExportProList.remove("amount");
            isExportProList.remove("taxamount");
        }
        excelData.setColumnKeyList(isExportProList);
    }
    
    @Override
    public Object getRowVal(DynamicObject col, String column, int i) {
    	
    	Object val = null;
    	
    	// 对于单据不一致的特殊字段，此处需要显式处理
    	if("costitem".equals(column) || "unit".equals(column)){
    		// 费用项目、物料单位
        	DynamicObject valObj = col.getDynamicObject(column);
        	// Cost item and unit are exported by their "number" field, with an empty string when
        	// the reference is not set.
        	if(null == valObj){
        		val = "";
        	}else{
        		val = valObj.getString("number");
        	}
    	// 其他一般字段
    	}else{
    		val = super.getRowVal(col, column, i);
    	}
    	return val;
    	
    }

    
    
    
    
    /** 必录字段对应的名称 */
	private Map<String, String> mustInputProMap = null;

	/**
	 * @title 获取批量导入列表中必填项
	 * @return
	 */
	public Map<String, String> getMustInputProMap() {
        // Built once and then reused for this plugin instance, so later changes to compconfigid,
        // entrystatus or taxtype are not reflected.
        if(null == mustInputProMap){
        	mustInputProMap = new HashMap<String, String>(1);
			IDataModel model = this.getModel();
			// 比价模板id
			Object compConfigId = model.getValue("compconfigid");
			// With a config id, the required fields come from that config. The price field that
			// taxtype makes non-editable (entryKey.price or entryKey.taxprice) is then removed
			// from the map.
			if(null != compConfigId && String.valueOf(compConfigId).trim().length() > 0){
				mustInputProMap = PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
				
				// 参考价是不可编辑的(默认必录),所以此处需要显示去除
				StringBuilder proKey = new StringBuilder();
				proKey.append(this.getEntryKey()).append('.').append(getUnEditablePriceProByTaxType());
	           mustInputProMap.remove(proKey.toString());
			// 默认
			}else{
				List<String> mustProArr = new ArrayList<String>();
				mustProArr.add("description");
				mustProArr.add("unit");
				
				// 条目为参考价时，额外添加字段
				Object entryStatus = this.getModel().getValue("entrystatus");
				StringBuilder proKey = new StringBuilder();
				// Only entrystatus "B" fills proKey and adds qty, price and taxprice. For example,
				// with entry key E and taxtype "1", the final keys are E.description, E.unit,
				// E.qty and E.taxprice, because E.price is removed below.
				if("B".equals( String.valueOf(entryStatus) ) ){
					// 参考价是不可编辑的(默认必录),所以此处需要显示去除
					proKey.append(this.getEntryKey()).append('.').append(getUnEditablePriceProByTaxType());
					
					// 参考价额外添加：数量、单价、税单价
					mustProArr.add("qty");
					mustProArr.add("price");
					mustProArr.add("taxprice");
				}
				
				for(String mustPro:mustProArr){
					// Display names are taken from the controls on this view, so each field must
					// have a control here.
					String desName=PdsMetadataUtil.getFieldDisplayName(getView().getControl(mustPro));
					mustInputProMap.put(this.getEntryKey()+"."+mustPro, desName);
				}
				
				// 参考价是不可编辑的(默认必录),所以此处需要显示去除
				mustInputProMap.remove(proKey.toString());
			}
        }
    	return mustInputProMap;
	}

	/**
	 * @title 根据含税类型获取不可编辑的单价字段
	 * @return
	 */
	private String getUnEditablePriceProByTaxType() {
		String taxType = this.getModel().getDataEntity().getString("taxtype");
		
		StringBuilder proKey = new StringBuilder();
		// 不含税
		if("2".equals( taxType )){
			proKey.append("taxprice");
		// 含税
		}else{
			proKey.append("price");
		}
		return proKey.toString();
	}
    
    /**
     * The row index is ignored; every row uses the header's currencyid.
     */
    public DynamicObject getCurrency(int index) {
        return this.getModel().getDataEntity().getDynamicObject("currencyid");
    }
    
	public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        return null;
	}
    
	@Override
	protected void addUniqueColumn(List<String> uniqueColumnList) {
		super.addUniqueColumn(uniqueColumnList);
		// Adds description to the unique columns inherited from the superclass.
		uniqueColumnList.add("description");
	}
	
	@Override
	public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
		super.beforeBatchCreateNewEntry(ts, successCount);
		IFormView parentView = this.getView().getParentView();
		// When at least one row succeeded and a parent view exists, all current entry rows are
		// deleted first, so the import replaces the entry instead of appending to it.
		if(null != parentView && successCount > 0){
			this.getModel().deleteEntryData(this.getEntryKey());
		}
    	
	}
	
	
	@Override
	protected void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex,
			boolean isUpdate) {
		super.afterImportOneRow(importDataMap, ts, rowIndex, isUpdate);
		// Only newly created rows are stamped with the header project and purchase list ids. Qty
		// is rescaled only when both unit and qty are present in the row.
		if (!isUpdate) {
			long projectId = this.getModel().getDataEntity().getLong("projectid.id");
			long purlistId = this.getModel().getDataEntity().getLong("purlistid.id");
			ts.set("project", projectId, rowIndex);
			ts.set("purlist", purlistId, rowIndex);
			Object unitPk = ts.get("unit", rowIndex);
			Object qty = ts.get("qty", rowIndex);
			if (Objects.nonNull(unitPk) && Objects.nonNull(qty)) {
				ts.set("qty", setQtyScaleByUnit(unitPk, (BigDecimal) qty), rowIndex);
			}
		}
	}

	private BigDecimal setQtyScaleByUnit(Object unitPk, BigDecimal qty) {
		// The unit is loaded by pk from bd_measureunits. If it is not found, qty is returned
		// unchanged.
		DynamicObject unitObj = BusinessDataServiceHelper.loadSingle(unitPk, "bd_measureunits");
		if (Objects.isNull(unitObj)) {
			return qty;
		}
		return PdsCalculateUtils.setScaleByUnit(unitObj, qty);
	}
	
	@Override
	protected void afterImport() {
		super.afterImport();
		EntryGrid entryGrid = this.getControl(this.getEntryKey());
		if(null != entryGrid){
			ExtPluginContext context = new ExtPluginContext();
			context.setView(getView());
			context.setEntityId(this.getEntryKey());
			context.setEntryEntityId("entryentity");
			int rowCount = this.getModel().getEntryRowCount(this.getEntryKey());
			// Each row is selected in turn, and the PdsCostDetailCalcEntryAmount extension plugin
			// is executed with the same context, so it runs once per row with that row selected.
			for (int i = 0; i < rowCount; i++) {
				entryGrid.selectRows(i, true);
				ExtPluginFactory.executeExtplugin(PdsCostDetailCalcEntryAmount.class.getSimpleName(),
						context, true);
			}
		}
	}
	
}
