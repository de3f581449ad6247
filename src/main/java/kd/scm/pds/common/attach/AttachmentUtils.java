/*
 * Saves a bd_attachment built from a map of field values, and joins the names of attachment
 * objects into one comma-separated string.
 */
package kd.scm.pds.common.attach;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件工具
 */
public class AttachmentUtils {

    /**
     * 按附件参数(name、url、uid、size、type)保存一条bd_attachment
     */
    public static DynamicObject createBdAttachment(Map<String, Object> attachment) {
        DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        // Each map key is set as the field of the same name, so keys must be bd_attachment fields.
        // The first element of the save result is returned.
        attachment.forEach(attachObj::set);
        return SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
    }

    public static String getAttachFileName(List<DynamicObject> attachObjs) {
        // An empty list yields an empty string.
        return attachObjs.stream().map(obj -> obj.getString("name")).collect(Collectors.joining(","));
    }
}
