/*
 * Drives a component page that is opened inside a parent bill view. Before binding, it shows a
 * loading mask and registers a client callback whose arrival hides the mask. It also copies the
 * parent's org, project and bill number into this form's fields. After binding, it decrements a
 * per-page counter in the "pds" app cache and clears the dirty flag. On save or submit, it writes
 * the model's parentid into every row of each entry named by getEntryParentIdMap. The mask is also
 * hidden when that operation is already cancelled or returns a failed result.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 基础模板
 */
public class PdsCompTplEdit extends AbstractBillPlugIn {

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
		
    	IFormView parentView = this.getView().getParentView();
    	if(null == parentView) return;
    	
    	// 显示加载动画
    	this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "PdsCompTplEdit_0", "scm-pds-formplugin", new Object[0])));
    	
		// 注册客户端回调事件
		this.getView().addClientCallBack("dataLoadedCallBack");
    	
    	String pageId = parentView.getPageId();
    	// Re-fetches the parent view from the current session by its page id; if the session no
    	// longer holds that page, no main org is set.
    	parentView = SessionManager.getCurrent().getView(pageId);
    	 if(null == parentView) return;
    	
    	 // 设置主组织
    	 setMainOrg(parentView);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        IFormView parentView = this.getView().getParentView();
    	if(null == parentView) return;
        
		String pageId = parentView.getPageId();
    	parentView = SessionManager.getCurrent().getView(pageId);
    	if(null == parentView) return;
    	
    	// 明细关联页面组件id
		String compKey = this.getView().getEntityId();
		// The key joins the parent page id and this component's entity id. The counter is kept as
		// a String and is only decremented when an entry already exists, since this plugin never
		// creates one. There is no lower bound, so repeated binds can drive it below zero.
		String cacheKey = pageId + "_" + compKey + "_" + "unloadcompcount";
    	String unloadComp_count = this.getCache().get(cacheKey, String.class);
    	if(null != unloadComp_count){
    		Integer compCount = Integer.parseInt(unloadComp_count);
    		compCount = compCount - 1;
    		this.getCache().put(cacheKey, String.valueOf(compCount));
    	}
    	
    	// 重置数据修改标记
    	this.getModel().setDataChanged(false);
    }


	/**
	 *     设置主组织
	 * @param parentView
	 */
	private void setMainOrg(IFormView parentView) {
		DynamicObject obj = parentView.getModel().getDataEntity();
    	
		DynamicObject org = null;
    	// Any exception while reading "org" counts as no org, so a parent without that field
    	// leaves this form untouched.
    	try{
    		org = obj.getDynamicObject("org");
    	}catch(Exception e){
    		org = null;
    	}
    	if(null == org) return;
    	this.getModel().setValue("mainorg", org.getPkValue());
    	
    	// mainorg is already set here. If setting projectf7 throws, compbillno is skipped too, and
    	// the error is swallowed.
    	try{
    		this.getModel().setValue("projectf7", this.getProjectId(parentView, obj));
    		this.getModel().setValue("compbillno", obj.get("billno"));
    	}catch(Exception e){
    		return;
    	}
	}


	private Object getProjectId(IFormView parentView, DynamicObject obj) {
		// For parent entity ids listed by getNotProjectBill, the project comes from the parent's
		// "project" field, with 0L when it is empty or unreadable. For any other parent, the
		// parent itself is the project, so its own pk is returned.
		if(PdsCommonUtils.getNotProjectBill().contains(parentView.getEntityId())){
			DynamicObject projectObj = null;
			try{
				projectObj = obj.getDynamicObject("project");					
			}catch (Exception e) {
				projectObj = null;
			}
			if(null == projectObj){
				return 0L;
			}
			return projectObj.getPkValue();
		}
		return obj.getPkValue();
	}

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEvent) {
		super.beforeDoOperation(beforeDoOperationEvent);
		
		AbstractOperate operate = (AbstractOperate)beforeDoOperationEvent.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
	        case "save":
	        case "submit":
	        	setEntryParentId();
	        	// setEntryParentId never cancels, so this catches a cancel made earlier in the
	        	// chain and removes the mask that would otherwise stay up.
	        	if(beforeDoOperationEvent.isCancel()){
	        		this.getView().hideLoading();
	        	}
	        	break;
		}
	}

	protected void setEntryParentId() {
		IFormView parentView = this.getView().getParentView();
		if(null == parentView) return;
		
		// 获取分录父id行索引
    	Map<String, String> entry_parentIdMap = getEntryParentIdMap();
    	IDataModel model = this.getModel();
    	// The entry map is built before this check, but no row is touched unless the model's data
    	// is loaded.
    	if(!model.isDataLoaded()) return;
    	// 父id
    	Object parentIdVal = model.getDataEntity().getString("parentid");
    	
    	// Every row of an entry gets the same parentid value. An exception in one entry, such as
    	// an unknown entry key, is swallowed and the next entry is still processed.
    	for(Map.Entry<String,String> entry_parentIdEntry : entry_parentIdMap.entrySet()){
			try{
				// 分录id
				String entryKey = entry_parentIdEntry.getKey();
				DynamicObjectCollection cols = model.getEntryEntity(entryKey);
				
				// 父id字段
				String parentIdKey = entry_parentIdEntry.getValue();
				if(null == parentIdKey) continue;
				
				int rowCount = cols.size();
				for(int i = 0;i < rowCount;i++){
					model.setValue(parentIdKey, parentIdVal, i);
				}
			}catch(Exception e){
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		if(null == result) return;
		
		// Only a failed result hides the mask here; a successful one leaves it as it is.
		if(!result.isSuccess()){
			this.getView().hideLoading();
		}
	}

	/**
     * @title 获取分录父id行索引
     * @return
     *     eg：Map<分录key, 父id字段>
     * 
     */
	protected Map<String, String> getEntryParentIdMap() {
		// Subclasses override this to add entries. By default, only "entryentity" is mapped, to
		// its field "entryparentid".
		Map<String, String> entry_parentIdMap = new HashMap<String, String>(4);
		entry_parentIdMap.put("entryentity", "entryparentid");
    	return entry_parentIdMap;
	}

	public void clientCallBack(ClientCallBackEvent e) {
		// The name must match the one registered in beforeBindData.
		if("dataLoadedCallBack".equals(e.getName())){
			this.getView().hideLoading();
		}
	}

	public IAppCache getCache() {
		// The shared "pds" area holds the unloadcompcount counters read and written in
		// afterBindData.
		return AppCache.get("pds");
	}

}
