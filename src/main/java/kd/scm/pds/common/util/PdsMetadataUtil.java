/*
 * Builds choice lists of attachment targets for a form from its cached entity metadata, and reads
 * a control's caption in the current locale. getComboItemFiled has two modes, chosen by the type
 * argument: it lists either the form's attachment panel controls or every attachment field found
 * inside the form's entry properties.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

/**
 * 元数据工具
 */
public class PdsMetadataUtil {

    public static String getFieldDisplayName(Control control) {
        return control.getCaption().getLocaleValue();
    }

    /**
     * 表单的附件面板("attachmentpanelap")，或各分录的附件字段("entryap"，值为 分录.字段)；没有表单时为空
     */
    public static List<ComboItem> getComboItemFiled(String formId, String type) {
        List<ComboItem> items = new ArrayList<>();
        // A blank form id returns an empty list and skips the metadata lookup.
        if (StringUtils.isBlank(formId)) {
            return items;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        if ("attachmentpanelap".equals(type)) {
            // Each control entry maps a control key to a list. The list's first element is
            // compared with the type and its second becomes the caption, so the item value is the
            // panel key.
            for (Map.Entry<String, List<String>> control : entityType.getControls().entrySet()) {
                if (type.equals(control.getValue().get(0))) {
                    items.add(new ComboItem(new LocaleString(control.getValue().get(1)), control.getKey()));
                }
            }
            return items;
        }
        // Any other type, null included, comes here. For example, an entry "entryentity" holding
        // the attachment field "attachment" gives the value "entryentity.attachment".
        for (IDataEntityProperty entry : entityType.getProperties()) {
            if (entry instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) entry).getItemType().getProperties()) {
                    if (field instanceof BasedataProp && "attachment".equals(((BasedataProp) field).getType())) {
                        items.add(new ComboItem(field.getDisplayName(), entry.getName() + "." + field.getName()));
                    }
                }
            }
        }
        return items;
    }
}
