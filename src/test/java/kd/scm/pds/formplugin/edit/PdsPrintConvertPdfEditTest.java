/*
 * Checks the pds_printconvertpdf dialog, which lists an entity's print templates and writes the
 * chosen ones as PDF attachments. createpdf writes them to the bill's attachment panel, and
 * createpdf2 writes them to an attachment field on one row of a component entry. Two templates are
 * saved once for pds_project, while each test saves a fresh project and opens its view. panelFiles
 * queries the attachment records bound to that project and panel, so counts show whether a rerun
 * added or replaced files.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PdsPrintConvertPdfEditTest {

    /**
     * These fields are static, so the two templates are saved once and shared by every test.
     */
    static final DynamicObject FORM = TestData.save("bos_formmeta", "number", "pds_project");
    static final DynamicObject TEMPLATE_A = TestData.save("bos_print_meta", "number", "T1", "name", "Print A", "formid", FORM);
    static final DynamicObject TEMPLATE_B = TestData.save("bos_print_meta", "number", "T2", "name", "Print B", "formid", FORM);
    final DynamicObject project = TestData.save("pds_project", "billno", "PRJ-PDF");
    final FormView bill = FormView.open("pds_project", TestData.params("pkid", project.getPkValue()), null);

    static FormView dialog(IFormView parent, String compKey, int currentRow) {
        // currentrow picks the component entry row that createpdf2 writes to, within the entry
        // named by entryname.
        return FormView.open("pds_printconvertpdf", TestData.params("entityname", "pds_project", "compkey", compKey,
                "currentrow", currentRow, "entryname", "entryentity"), parent);
    }

    DynamicObject[] panelFiles() {
        return BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter("interid", "=", project.getPkValue())
                .and("attachmentpanel", "=", "attachmentpanel").toArray());
    }

    @Test
    void createPdfAttachesToBillPanelAndRemembersChoice() throws IOException {
        FormView dialog = dialog(bill, "pds_project", 0);
        // The dialog shows one row per pds_project template, numbered from 1 in index.
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, dialog.getModel().getValue("index", 0));
        assertEquals("attachmentpanel", ((ComboEdit) dialog.getControl("billattach")).comboItems.get(0).getValue());
        // Only row 0 gets a panel, so only "Print A" is generated and named in the success
        // message.
        dialog.getModel().setValue("billattach", "attachmentpanel", 0);
        dialog.invokeOperation("createpdf");
        // The bill view refreshes its panel, and the dialog closes on success.
        assertEquals(Collections.singletonList("attachmentpanel"), bill.refreshed);
        assertEquals(Collections.singletonList("Print A 已生成pdf附件\n"), dialog.successes);
        assertTrue(dialog.closed);
        assertEquals(1, panelFiles().length);
        // The code opens the stored url as a local file and checks that the PDF has one page
        // carrying the bill number.
        try (PDDocument pdf = Loader.loadPDF(new File(panelFiles()[0].getString("url")))) {
            assertEquals(1, pdf.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(pdf).contains("billno: PRJ-PDF"));
        }
        FormView again = dialog(bill, "pds_project", 0);
        // A new dialog restores the panel chosen for row 0 and leaves row 1 empty.
        assertEquals("attachmentpanel", again.getModel().getValue("billattach", 0));
        assertEquals("", again.getModel().getValue("billattach", 1));
        again.invokeOperation("createpdf");
        // Generating the same template again still leaves one file on the panel.
        assertEquals(1, panelFiles().length);
    }

    @Test
    void createPdf2AddsFileToComponentRowOnce() {
        FormView comp = FormView.open("pds_comptpl", null, bill);
        TableValueSetter ts = new TableValueSetter();
        ts.set("packfilename", "", 0);
        ts.set("packfilename", "", 1);
        comp.getModel().batchCreateNewEntryRow("entryentity", ts);
        // Two runs against row 1 leave one attachment on it and one bd_attachment with its uid,
        // and set packfilename to the PDF name.
        for (int run = 0; run < 2; run++) {
            FormView dialog = dialog(comp, "pds_comptpl", 1);
            assertEquals("entryentity.attachment", ((ComboEdit) dialog.getControl("entryattach")).comboItems.get(0).getValue());
            dialog.getModel().setValue("entryattach", "entryentity.attachment", 0);
            dialog.invokeOperation("createpdf2");
            assertTrue(dialog.closed);
        }
        DynamicObject row = comp.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(1, row.getDynamicObjectCollection("attachment").size());
        assertEquals("Print A.pdf", row.getString("packfilename"));
        // Row 0 is left without attachments.
        assertEquals(0, comp.getModel().getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("attachment").size());
        String uid = row.getDynamicObjectCollection("attachment").get(0).getString("uid");
        assertEquals(1, BusinessDataServiceHelper.load("bd_attachment", "id", new QFilter("uid", "=", uid).toArray()).length);
        assertTrue(comp.refreshed.contains("entryentity"));
    }

    @Test
    void withoutPanelOrTemplateTheDialogSaysSo() {
        FormView dialog = dialog(bill, "pds_project", 0);
        // With no panel chosen, the dialog shows a tip and stays open; exit then closes it.
        dialog.getModel().setValue("billattach", "", 0);
        dialog.invokeOperation("createpdf");
        assertEquals(Collections.singletonList("请选择pdf附件上传的面板，再生成pdf附件。"), dialog.tips);
        assertFalse(dialog.closed);
        dialog.invokeOperation("exit");
        assertTrue(dialog.closed);
        FormView purlist = FormView.open("pds_purlist", null, null);
        // pds_purlist has no saved templates, so on open the create button is hidden, the panel
        // column is disabled and a tip is shown.
        FormView none = FormView.open("pds_printconvertpdf", TestData.params("entityname", "pds_purlist", "compkey", "pds_purlist"), purlist);
        assertEquals(Boolean.FALSE, none.visible.get("bar_createpdf"));
        assertEquals(Boolean.FALSE, none.enabled.get("billattach"));
        assertEquals(Collections.singletonList("该单据没有配置打印模板，不能生成pdf附件。"), none.tips);
    }
}
