/*
 * Builds PDF attachments of the parent bill from its print templates and writes them into the
 * parent's attachment panels or entry attachment fields. On open, setDefaultValue copies
 * "entityname", "compkey" and "currentrow" from the custom params and fills both target combos.
 * createEntry then lists one row per print template, prefilled from the "pds_print_pdf_set"
 * defaults keyed by entityname|compkey|template id. The "createpdf" and "createpdf2" operations
 * loop over the rows, push the changes to the parent view, and on success save changed choices
 * back as defaults.
 */
package kd.scm.pds.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsReportUtils;

/**
 * 单据转pdf附件插件
 */
public class PdsPrintConvertPdfEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        setDefaultValue();
    }

    private void setDefaultValue() {
        Map<String, Object> paramMap = PdsCommonUtils.getCustomParamMap(this.getView());
        if (null != paramMap && paramMap.size() > 0) {
            // Only copied when custom params exist. Every later step reads these three values back
            // from the model.
            this.getModel().setValue("entityname", paramMap.get("entityname"));
            this.getModel().setValue("compkey", paramMap.get("compkey"));
            this.getModel().setValue("currentrow", paramMap.get("currentrow"));
        }

        ComboEdit billAttach = (ComboEdit) this.getControl("billattach");
        // The bill attachment choices are the attachment panels of the form named by "compkey".
        // The entry attachment choices below are its entries.
        billAttach.setComboItems(PdsMetadataUtil.getComboItemFiled(this.getModel().getDataEntity().getString("compkey"), "attachmentpanelap"));

        ComboEdit entryAttach = (ComboEdit) this.getControl("entryattach");
        entryAttach.setComboItems(PdsMetadataUtil.getComboItemFiled(this.getModel().getDataEntity().getString("compkey"), "entryap"));
        createEntry(this.getModel().getDataEntity().getString("entityname"));
    }

    private void createEntry(String entityName) {
        QFilter qfilter = new QFilter("formid.number", "=", entityName);
        // Print templates are matched by the form number in "entityname".
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_print_meta", "id", qfilter.toArray(), "number");
        if (rows != null && rows.size() != 0) {
            IDataModel model = this.getView().getModel();
            // Existing rows are cleared so the list holds only the current templates.
            model.deleteEntryData("entryentity");
            TableValueSetter ts = new TableValueSetter();
            // A one-element array lets the lambda advance the row position.
            final int[] index = {0};
            Map<String, DynamicObject> defaultMap = getDefaultValueMap();
            rows.forEach(row -> {
                ts.set("template", row.getString("id"), index[0]);
                // "index" is 1-based, so the default targets the entry row after "currentrow".
                // setEntryAttachment turns it back into a 0-based row.
                ts.set("index",this.getModel().getDataEntity().getInt("currentrow")+1,index[0]);
                // This key matches getDefaultValueMap and saveDefaultValue. A saved default
                // prefills the row's two target choices.
                String key = this.getModel().getDataEntity().getString("entityname") + '|' + this.getModel().getDataEntity().getString("compkey") + '|' + row.getString("id");
                DynamicObject defaultObj = defaultMap.get(key);
                if (null != defaultObj) {
                    ts.set("billattach", defaultObj.get("billattach"), index[0]);
                    ts.set("entryattach", defaultObj.get("entryattach"), index[0]);
                }
                index[0]++;
            });
            model.batchCreateNewEntryRow("entryentity", ts);
        } else {
            // With no template, the PDF button is hidden and the choice columns are disabled for
            // all rows (-1).
            this.getView().setVisible(false, new String[]{"bar_createpdf"});
            this.getView().setEnable(false, -1, new String[]{"billattach", "entryattach","index"});
            this.getView().showTipNotification(ResManager.loadKDString("该单据没有配置打印模板，不能生成pdf附件。",
                    "PdsPrintConvertPdfEdit_2", "scm-pds-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "createpdf":
                // 生成单据附件面板的pdf附件
                createPanelAttachment();
                break;
            case "createpdf2":
                // 生成单据分录的pdf附件
                createEntryAttachment();
                break;
            case "exit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void createPanelAttachment() {
        StringBuilder sb = new StringBuilder();
        // The bill data and the attachment panels both belong to the direct parent view.
        DynamicObject billObj = this.getView().getParentView().getModel().getDataEntity();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        IFormView parentView = this.getView().getParentView();
        Set<String> updatePanelKeySet = new HashSet<>(8);
        // 循环分录，每一行单据附件生成一个pdf附件
        for (DynamicObject row : rows) {
            String prtTplId = row.getString("template.id");
            // 选择的面板key
            String attachPanelKey = row.getString("billattach");
            // A row counts only when it has both a template and a chosen panel.
            if (null != attachPanelKey && attachPanelKey.length() > 0 && prtTplId.length() > 0) {
                // 生成pdf附件
                PdsReportUtils.createPanelAttachmentAndRebuildUrl(billObj, prtTplId, attachPanelKey, true);
                sb.append(row.getString("template.name")).append(ResManager.loadKDString(" 已生成pdf附件\n",
                        "PdsPrintConvertPdfEdit_0", "scm-pds-formplugin"));
                updatePanelKeySet.add(attachPanelKey);
            }
        }
        // 刷新相关面板，重新绑定
        updatePanelKeySet.forEach(attachPanelKey -> {
            parentView.updateView(attachPanelKey);
        });
        // 将父页面的变更推送到前端
        this.getView().sendFormAction(parentView);
        afterCreateAttachment(sb);
    }

    private void createEntryAttachment() {
        StringBuilder sb = new StringBuilder();
        // 取父视图的父视图的单据数据
        DynamicObject billObj = this.getView().getParentView().getParentView().getModel().getDataEntity();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // 附件临时存放
        List<DynamicObject> attachObjs = new ArrayList<>(8);
        IFormView parentView = this.getView().getParentView();
        // 生成附件期间父页面模型处于初始化状态
        parentView.getModel().beginInit();
        // 循环分录，每一行单据分录生成一个pdf附件
        for (DynamicObject row : rows) {
            String prtTplId = row.getString("template.id");
            // 选择的分录key
            String entryAttachKey = row.getString("entryattach");
            // Rows without a template or a chosen entry field are skipped and add no message.
            if (null != entryAttachKey && entryAttachKey.length() != 0 && prtTplId.length() != 0) {
                // 生成一个pdf到attachment，然后创建一条attachment记录
                List<Map<String, Object>> attachments = PdsReportUtils.createFieldAttachmentAndRebuildUrl(billObj, prtTplId, null, true);
                // Each row writes only its own files.
                attachObjs.clear();
                for (Map<String, Object> attachment : attachments) {
                    DynamicObject attachObj = createAttachObj(attachment);
                    attachObjs.add(attachObj);
                }
                setEntryAttachment(attachObjs, row);
                sb.append(row.getString("template.name")).append(ResManager.loadKDString(" 已生成pdf附件\n",
                        "PdsPrintConvertPdfEdit_0", "scm-pds-formplugin"));
            }
        }
        // Ends the init state begun before the loop, before the parent entry is refreshed.
        parentView.getModel().endInit();
        // 刷新父页面的分录
        Map<String, Object> paramMap = PdsCommonUtils.getCustomParamMap(this.getView());
        // The refreshed control is named by the "entryname" custom param.
        parentView.updateView((String) paramMap.get("entryname"));
        // 将父页面的变更推送到前端
        this.getView().sendFormAction(parentView);
        afterCreateAttachment(sb);
    }


    /**
     * <p>根据包含attachment所有参数创建一个bd_attachmment数据<p>
     * @Param [attachment]
     **/
    protected DynamicObject createAttachObj(Map<String, Object> attachment) {
        // An attachment record already created for this uid is reused. Otherwise a new
        // "bd_attachment" object is built from the map.
        DynamicObject attachObj = AttachmentFieldServiceHelper.getAttCreatorByUID((String) attachment.get("uid"));
        if (null == attachObj) {
            attachObj = AttachmentUtils.createBdAttachment(attachment);
        }
        return attachObj;
    }

    /**
     * <p>根据回写配置，把附件数据回写到对应单据的分录中<p>
     * @Param [attachObjs, row]
     **/
    protected void setEntryAttachment(List<DynamicObject> attachObjs, DynamicObject row) {

        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String entryAttachKey = row.getString("entryattach");
        // The choice holds "entry.field": part 0 is the parent entry key and part 1 the attachment
        // field.
        String[] attachKeys = entryAttachKey.split("\\.");
        // 分录没有行时默认取第一行
        int maxIndex = parentView.getModel().getEntryRowCount(attachKeys[0]) - 1;
        if (maxIndex < 0) {
            maxIndex = 0;
        }
        // "index" is 1-based and clamped to the parent's rows. For example, with 3 rows, index 5
        // gives maxIndex 2, so row 2 is used. Index 0 or 1 gives row 0.
        int index = row.getInt("index") <= 1 ? 0 : row.getInt("index") - 1;
        // 如果设置的分录行索引过大，最大只能到实体分录的行数量
        if (index > maxIndex) {
            index = maxIndex;
        }
        DynamicObject entry = parentView.getModel().getEntryRowEntity(attachKeys[0], index);
        if (null == entry) {
            return;
        }
        // The row's existing ids are kept and the new ones are merged in, so earlier attachments
        // stay.
        Set<Long> idSet = MultiBasedataUtils.getBasedataIdSet(entry, attachKeys[1]);

        Set<Long> newIdSet = attachObjs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        IDataModel model = parentView.getModel();
        // The value is written only when at least one id is new. Re-adding the same files changes
        // nothing.
        if (idSet.addAll(newIdSet)) {
            // 主模型的setValue
            model.setValue(attachKeys[1], idSet.toArray(), index);
            String fileName = AttachmentUtils.getAttachFileName(attachObjs);
            // 存在打包文件名字段时一并设置
            IDataEntityProperty property = model.getProperty("packfilename");
            if (null != property) {
                model.setValue("packfilename", fileName, index);
            }
        }
    }

    private void afterCreateAttachment(StringBuilder sb) {
        // An empty message means no row was processed. The tip is shown, defaults are not saved
        // and the dialog stays open.
        if (sb.length() == 0) {
            // 生成提示信息
            this.getView().showTipNotification(ResManager.loadKDString("请选择pdf附件上传的面板，再生成pdf附件。",
                    "PdsPrintConvertPdfEdit_1", "scm-pds-formplugin"));
        } else {
            saveDefaultValue();
            // 生成提示信息
            this.getView().showSuccessNotification(sb.toString());
            // 关闭弹框
            this.getView().close();
        }
    }

    private Map<String, DynamicObject> getDefaultValueMap() {
        String entityName = this.getModel().getDataEntity().getString("entityname");
        String compKey = this.getModel().getDataEntity().getString("compkey");
        QFilter qfilter = new QFilter("entityname", "=", entityName);
        qfilter.and("compkey", "=", compKey);
        String selectFields = DynamicObjectUtil.getSelectfields("pds_print_pdf_set", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("pds_print_pdf_set", selectFields, qfilter.toArray());
        // groupingBy keeps the first record for each key, so duplicate saved defaults do not
        // throw.
        return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getString("entityname") + '|' + e.getString("compkey") + '|' + e.getString("template.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
    }

    private void saveDefaultValue() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows.size() == 0) {
            return;
        }
        String entityName = this.getModel().getDataEntity().getString("entityname");
        String compKey = this.getModel().getDataEntity().getString("compkey");
        List<DynamicObject> defaultList = new ArrayList<>(rows.size());
        Map<String, DynamicObject> defaultMap = getDefaultValueMap();
        for (DynamicObject row : rows) {
            String key = entityName + '|' + compKey + '|' + row.getString("template.id");
            DynamicObject defaultObj = defaultMap.get(key);
            if (null != defaultObj) {
                // Existing defaults whose two choices are unchanged are skipped, so only changed
                // or new rows are saved.
                if (defaultObj.getString("billattach").equals(row.getString("billattach")) && defaultObj.getString("entryattach").equals(row.getString("entryattach"))) {
                    continue;
                }
            } else {
                defaultObj = BusinessDataServiceHelper.newDynamicObject("pds_print_pdf_set");
                defaultObj.set("entityname", entityName);
                defaultObj.set("compkey", compKey);
                defaultObj.set("template", row.getString("template.id"));
            }
            defaultObj.set("billattach", row.get("billattach"));
            defaultObj.set("entryattach", row.get("entryattach"));
            defaultList.add(defaultObj);
        }
        PdsCommonUtils.saveDynamicObjects(defaultList);
    }
}
