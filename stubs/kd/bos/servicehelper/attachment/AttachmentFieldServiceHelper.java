// Stand-in for the host platform: finds a stored bd_attachment by its uid.
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {

    public static DynamicObject getAttCreatorByUID(String uid) {
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_attachment", "id", new QFilter("uid", "=", uid).toArray());
        return found.length == 0 ? null : found[0];
    }
}
