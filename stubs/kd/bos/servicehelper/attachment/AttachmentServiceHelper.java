// Stand-in for the host platform: the files of a bill's attachment panel, kept as bos_attachment
// rows (formid, interid, attachmentpanel and the file's name, url, uid, size, type).
package kd.bos.servicehelper.attachment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /** Attaches the files to the panel; with cover, a file replaces the panel's file of the same uid. */
    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments, boolean cover) {
        for (Map<String, Object> attachment : attachments) {
            QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pk)
                    .and("attachmentpanel", "=", panelKey).and("uid", "=", attachment.get("uid"));
            DynamicObject[] earlier = BusinessDataServiceHelper.load("bos_attachment", "id", filter.toArray());
            DynamicObject row = cover && earlier.length > 0 ? earlier[0] : BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("formid", formId);
            row.set("interid", pk);
            row.set("attachmentpanel", panelKey);
            attachment.forEach(row::set);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
