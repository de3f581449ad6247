/*
 * Returns the title registered in pds_compreg for a component under a business entity, matching
 * both bizobject and compentity. When several match, the first loaded title is used, and no match
 * gives null.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件注册工具
 */
public class PdsCompRegUtil {

    /**
     * 业务单据下组件的注册标题，没有注册时为null
     */
    public static String getCompTitleByBidComp(String bizEntity, String compEntity) {
        QFilter filter = new QFilter("bizobject", "=", bizEntity).and("compentity", "=", compEntity);
        DynamicObject[] regs = BusinessDataServiceHelper.load("pds_compreg", "title", filter.toArray());
        return regs.length == 0 ? null : regs[0].getString("title");
    }
}
