/*
 * Prints a bill through a print template to PDF bytes, stores those bytes with the file service
 * and describes the stored file as a single attachment map. The panel variant then passes that
 * one-element list to the attachment service so the file lands in the bill's attachment panel. It
 * also passes cover through, so files stored earlier can be replaced.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentServiceHelper;
import kd.bos.servicehelper.file.FileServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;

/**
 * 打印报表工具
 */
public class PdsReportUtils {

    /**
     * 按打印模板生成单据的pdf，放进单据的附件面板；cover为true时替换该模板之前生成的文件
     */
    public static List<Map<String, Object>> createPanelAttachmentAndRebuildUrl(DynamicObject billObj, String prtTplId,
            String attachPanelKey, boolean cover) {
        // Building the map ignores the cover flag; only the upload below acts on it.
        List<Map<String, Object>> attachments = createFieldAttachmentAndRebuildUrl(billObj, prtTplId, attachPanelKey, cover);
        AttachmentServiceHelper.upload(billObj.getDataEntityType().getName(), billObj.getPkValue(), attachPanelKey,
                attachments, cover);
        return attachments;
    }

    /**
     * 按打印模板生成单据的pdf文件，返回附件参数：name、url、uid、size、type；uid代表单据和模板
     */
    public static List<Map<String, Object>> createFieldAttachmentAndRebuildUrl(DynamicObject billObj, String prtTplId,
            String attachPanelKey, boolean cover) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(prtTplId, "bos_print_meta");
        byte[] pdf = PrintServiceHelper.printToPdf(billObj, template);
        // The uid joins entity name, primary key and template id. For example, pds_project, 100
        // and 7 give "pds_project_100_7", so one bill printed with one template always gets the
        // same uid.
        String uid = billObj.getDataEntityType().getName() + "_" + billObj.getPkValue() + "_" + prtTplId;
        String fileName = template.getString("name") + ".pdf";
        Map<String, Object> attachment = new HashMap<>(8);
        attachment.put("name", fileName);
        // The stored path is the uid, a slash and the file name, so printing the same bill and
        // template again targets the same path.
        attachment.put("url", FileServiceHelper.upload(uid + "/" + fileName, pdf));
        attachment.put("uid", uid);
        attachment.put("size", pdf.length);
        attachment.put("type", "pdf");
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(attachment);
        return attachments;
    }
}
