/*
 * Lets the user edit one custom parameter value in a popup and hands the result back to the parent
 * view. afterCreateNewData reads the custom params "visible", "value", "title", "basedatainfo" and
 * "comboinfo", shows the matching field, and stores the field key as "param_tag" in the page
 * cache. For base data, getEntityType and setEntityType retarget the "basedatavalue" property to
 * the requested base entity. They get the entity number from "basedatainfo" or from
 * "baseentitynumber" in the page cache. On confirm, click reads "param_tag" and returns a map
 * shaped by the field type.
 */
package kd.scm.pds.formplugin.edit;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.constant.SrcCommonConstant;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description :单据自定义参数编辑页面
 **/
public class PdsParamPluginEdit extends AbstractFormPlugin {
    /**
     * Written to only when cloning the original entity type throws.
     */
    private static Log log = LogFactory.getLog(PdsParamPluginEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"confirm", "cancel", "paramvalue"});

    }

    @Override
    public void click(EventObject evt) {
        // The key is lower-cased so it matches the lowercase literals below.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("cancel".equals(key)) {
            this.getView().close();
        }
        if ("confirm".equals(key)) {
            // Written by afterCreateNewData. It names the single visible field whose value is
            // returned.
            String paramTag = this.getPageCache().get("param_tag");
            Map<String, Object> returnData = new HashMap<>(4);
            // Every confirmed result echoes the "fieldname" custom param, so the parent knows
            // which parameter was edited.
            returnData.put("fieldname", PdsCommonUtils.getCustomParamsByMenu(this.getView(), "fieldname"));
            // With no tag, the result carries an empty "paramvalue" instead of a "returnData" map.
            if (StringUtils.isBlank(paramTag)) {
                returnData.put("paramvalue", "");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }
            if ("basedatavalue".equals(paramTag)) {
                Map<String, Object> dataMap = new HashMap<>(16);
                BasedataProp basedataProp = (BasedataProp) this.getModel().getProperty(paramTag);
                // The reference id property that setEntityType names "basedatavalue_id".
                Object pkId = this.getModel().getValue("basedatavalue_id");
                String baseEntityId = basedataProp.getBaseEntityId();
                HashMap<String, Object> basedataValueMap = new HashMap<>();
                basedataValueMap.put("number", baseEntityId);
                // An unset base data field reports id 0 or blank, so only a real id triggers the
                // load and the name lookup; otherwise only the entity number is returned.
                if (StringUtils.isNotBlank(pkId) && !"0".equals(String.valueOf(pkId))) {
                    basedataValueMap.put("id", pkId);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, baseEntityId);
                    // The display text comes from the base entity's name property. A null name
                    // becomes an empty string.
                    Object nameValue = dynamicObject.get(((BasedataEntityType) dynamicObject.getDataEntityType()).getNameProperty());
                    String nameStr = nameValue != null ? nameValue.toString() : "";
                    dataMap.put("defaultvalue", nameStr);
                }
                dataMap.put("basedatavalue", basedataValueMap);
                dataMap.put("type", "basedata");
                returnData.put("returnData", dataMap);
                // Drops the entity number cached by afterCreateNewData, which getEntityType
                // otherwise reads.
                this.getPageCache().remove("baseentitynumber");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }
            // "defaultvalue" keeps the stored combo value and "combovalue" its caption. The
            // caption is looked up in the item list cached in afterCreateNewData. For example,
            // value "A" with item {value "A", caption "Yes"} returns "Yes".
            if ("combotype".equals(paramTag)) {
                Map<String, Object> dataMap = new HashMap<>(16);
                String combotype = this.getModel().getDataEntity().getString("combotype");
                dataMap.put("defaultvalue", combotype);
                dataMap.put("type", "combovalue");
                String comboInfo = this.getPageCache().get("comboinfo");
                List<ComboItem> comboInfos = SerializationUtils.fromJsonStringToList(comboInfo, ComboItem.class);
                dataMap.put("combovalue", downValueConversionKey(comboInfos, combotype));
                returnData.put("returnData", dataMap);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }
            if ("booleantype".equals(paramTag)) {
                Map<String, Object> dataMap = new HashMap<>(16);
                // Only the stored value "1" maps to TRUE. Any other value maps to FALSE.
                String paramDefValue = StringUtils.equals("1", (String) this.getModel().getValue("booleantype")) ? SrcCommonConstant.TRUE : SrcCommonConstant.FALSE;
                dataMap.put("type", "boolean");
                dataMap.put("defaultvalue", paramDefValue);
                returnData.put("returnData", dataMap);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }
            Map<String, Object> dataMap = new HashMap<>(4);
            String paramDefValue = "";
            // The remaining field types are all returned as type "text" with a string value.
            switch (paramTag) {
                case "datetype":
                    // An empty date returns an empty text.
                    Date date = (Date) this.getModel().getValue("datetype");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    paramDefValue = date == null ? "" : simpleDateFormat.format(date);
                    break;
                case "datetimetype":
                    Date datetimetype = (Date) this.getModel().getValue("datetimetype");
                    // For example, a value on 5 March 2024 at 14:07:09 becomes "2024-03-05
                    // 14:07:09"; an empty value returns an empty text.
                    SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    paramDefValue = datetimetype == null ? "" : simpleDateFormatTime.format(datetimetype);
                    break;
                case "timetype":
                    // An empty duration returns an empty text.
                    Integer timetype = (Integer) this.getModel().getValue("timetype");
                    paramDefValue = timetype == null ? "" : this.formatDuration(timetype);
                    break;
                case "decimaltype":
                    // Strips trailing zeros and avoids exponent notation, e.g. 12.500 becomes
                    // "12.5" and 1E+2 becomes "100"; an empty value returns an empty text.
                    BigDecimal decimaltype = this.getModel().getDataEntity().getBigDecimal("decimaltype");
                    paramDefValue = decimaltype == null ? "" : decimaltype.stripTrailingZeros().toPlainString();
                    break;
                // Any other tag returns the string form of the field's value.
                default:
                    paramDefValue = String.valueOf(this.getModel().getValue(paramTag));
            }
            dataMap.put("type", "text");
            dataMap.put("defaultvalue", paramDefValue);
            returnData.put("returnData", dataMap);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // When the form was opened for base data, the entity number comes from "basedatainfo" →
        // "basedatavalue" → "number".
        String basedataInfo = (String) this.getView().getFormShowParameter().getCustomParam("basedatainfo");
        if (StringUtils.isNotBlank(basedataInfo)) {
            Map basedataInfoMap = SerializationUtils.fromJsonString(basedataInfo, Map.class);
            Object basedataDef = basedataInfoMap.get("basedatavalue");
            if (basedataDef != null) {
                Map basedataDefMap = (Map) basedataDef;
                String baseentity = (String) basedataDefMap.get("number");
                this.setEntityType(e, baseentity);
            }
        }
        // This runs after the custom-param check. When both sources hold a number, the page-cache
        // entity number is applied last and wins.
        String baseentity = this.getPageCache().get("baseentitynumber");
        this.setEntityType(e, baseentity);

    }

    /**
     * Blank numbers leave the event untouched. Otherwise the event gets a copy of the form type
     * whose "basedatavalue" points at the given base entity.
     */
    private void setEntityType(GetEntityTypeEventArgs e, String baseentity) {
        if (StringUtils.isNotBlank(baseentity)) {
            MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseentity);
            MainEntityType mainType = null;
            try {
                // Changes go to a copy, not to the original type the event supplied.
                mainType = (MainEntityType) e.getOriginalEntityType().clone();
            } catch (CloneNotSupportedException ex) {
                log.error(ex.getMessage());
            }
            BasedataProp baseProp = (BasedataProp) mainType.findProperty("basedatavalue");
            baseProp.setComplexType(baseType);
            baseProp.setBaseEntityId(baseType.getName());
            // The old reference id property is removed and rebuilt from the retargeted base data
            // property, so it matches the new base entity.
            DynamicSimpleProperty refIdProp =  (DynamicSimpleProperty) mainType.findProperty(baseProp.getRefIdProp().getName());
            mainType.getProperties().remove(refIdProp);
            refIdProp = baseProp.createRefIDProp();
            refIdProp.setPrimaryKey(false);
            // Without an alias the id is not stored. With one, the id shares the base data field's
            // alias and table group.
            if (StringUtils.isBlank(baseProp.getAlias())) {
                refIdProp.setDbIgnore(true);
            } else {
                refIdProp.setAlias(baseProp.getAlias());
                refIdProp.setTableGroup(baseProp.getTableGroup());
            }
            // This name is the one click reads through getValue("basedatavalue_id").
            refIdProp.setName(baseProp.getName() + "_id");
            mainType.addProperty(refIdProp);
            baseProp.setRefIdPropName(baseProp.getName() + "_id");
            baseProp.setRefIdProp(refIdProp);
            e.setNewEntityType(mainType);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String value = (String) parameter.getCustomParam("value");
        // Without a "visible" param the combo field is shown.
        String visibleType = PdsCommonUtils.object2String(parameter.getCustomParam("visible"), "combotype");
        String title=(String) parameter.getCustomParam("title");
        // The caption is changed only when a title is passed, and only on the field being shown.
        if(null!=title){
            FieldEdit fieldEdit=(FieldEdit)this.getView().getControl(visibleType);
            fieldEdit.setCaption(new LocaleString(title));
        }
        // click reads this tag to decide how to build the return data.
        this.getPageCache().put("param_tag", visibleType);
        switch (visibleType) {
            case "basedatavalue":
                String basedataInfo = (String) parameter.getCustomParam("basedatainfo");
                if (StringUtils.isNotBlank(basedataInfo)) {
                    Map<String, Object> basedataMap = SerializationUtils.fromJsonString(basedataInfo, Map.class);
                    Object basedataValueObj = basedataMap.get("basedatavalue");
                    if (basedataValueObj != null) {
                        Map basedataValueMap = (Map) basedataValueObj;
                        String basedataValueNumber = (String) basedataValueMap.get("number");
                        // Cached so getEntityType can rebuild the form type with this base entity,
                        // and cleared again on confirm.
                        this.getPageCache().put("baseentitynumber", basedataValueNumber);
                        try {
                            // The id is applied first. A failure is logged and the form still
                            // opens.
                            this.getModel().setValue("basedatavalue", basedataValueMap.get("id"));
                        } catch (Exception e1) {
                            BizLog.log(e1.getMessage());
                        }
                        // The control's property is also pointed at the same base entity, as
                        // setEntityType does for the model.
                        bindBaseDataType("basedatavalue", basedataValueNumber);
                    }
                }
                break;
            case "combotype":
                ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(visibleType);
                if (null != fieldsCombo) {
                    String comboInfo = (String) parameter.getCustomParam("comboinfo");
                    if (StringUtils.isNotBlank(comboInfo)) {
                        // Cached so click can turn the chosen value back into its caption.
                        this.getPageCache().put("comboinfo", comboInfo);
                        List comboInfos = SerializationUtils.fromJsonStringToList(comboInfo, ComboItem.class);
                        // Items are set before the value so the value can match one of them.
                        fieldsCombo.setComboItems(comboInfos);
                    }
                }
                this.getModel().setValue(visibleType, value);
                break;
            default:
                this.getModel().setValue(visibleType, value);
                break;
        }
        // Only the field named by the tag is made visible.
        this.getView().setVisible(Boolean.TRUE, new String[]{visibleType});
    }

    /**
     * A blank entity number leaves the control's property unchanged.
     */
    private void bindBaseDataType(String key, String value) {
        BasedataEdit basedatavalue = (BasedataEdit) this.getView().getControl(key);
        BasedataProp basedataProp = (BasedataProp) basedatavalue.getProperty();
        if (StringUtils.isNotBlank(value)) {
            basedataProp.setBaseEntityId(value);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(value);
            basedataProp.setComplexType(dataEntityType);
        }
    }

    private String formatDuration(int duration) {
        // Zero seconds returns the fixed text "00:00:00".
        if (duration == 0)
            return "00:00:00";

        // Splits seconds into hours, minutes and seconds, each padded to two digits. For example,
        // 3725 gives 1, 2 and 5, so "01:02:05".
        return String.format("%02d:%2$02d:%3$02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
    }

    /**
     * <p>通过合法值查询显示值<p>
     * @Param [comboItems,value]
     **/
    private String downValueConversionKey(List<ComboItem> comboItems, String value) {
        // The first item whose value equals the given value wins. With no match, an empty string
        // is returned.
        String result = "";
        for (ComboItem comboItem : comboItems) {
            if (StringUtils.equals(value, comboItem.getValue())) {
                result = comboItem.getCaption().getLocaleValue();
                break;
            }
        }
        return result;
    }


}
