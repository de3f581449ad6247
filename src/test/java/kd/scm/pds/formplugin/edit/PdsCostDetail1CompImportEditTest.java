/*
 * Exercises the import and export buttons of the pds_costdetail1 cost detail component, opened
 * under a saved purlist. open builds the parent and child views and seeds currency, project,
 * purlist and entry status. importRows clicks importdata and uploads a workbook built by
 * TestData.xlsx, while cell and keys read downloaded sheets back. The expected numbers follow the
 * unit and currency precisions saved in the static fields. Row numbers in messages count sheet
 * rows from one, so the first data row is row 3.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PdsCostDetail1CompImportEditTest {

    /**
     * These are the import column keys: taxprice is supplied, and price, amount and taxamount are
     * derived from it.
     */
    static final String[] KEYS = {"description", "unit", "qty", "taxrate", "taxprice"};
    /**
     * KG keeps two decimals and PCS none, which decides how imported quantities round. CNY gives
     * four decimals to prices and two to amounts.
     */
    static final DynamicObject KG = TestData.save("bd_measureunits", "number", "KG", "precision", 2);
    static final DynamicObject PCS = TestData.save("bd_measureunits", "number", "PCS", "precision", 0);
    static final DynamicObject CNY = TestData.save("bd_currency", "number", "CNY", "priceprecision", 4, "amtprecision", 2);
    /**
     * Instance fields are saved again for each test, while the static units and currency are saved
     * once.
     */
    final DynamicObject project = TestData.save("pds_project", "billno", "PRJ");
    final DynamicObject purlist = TestData.save("pds_purlist", "billno", "PL", "project", project);

    /** The cost detail under the saved purlist, opened with that parent key. */
    FormView open(String form, Object parentKey, String entryStatus) {
        // The parent key arrives as "pentitykey". Only "pds_purlist" there shows the import
        // button, as importButtonHiddenUnderOtherParents checks.
        FormView bill = FormView.open("pds_purlist", TestData.params("pkid", purlist.getPkValue(), "pentitykey", parentKey), null);
        FormView comp = FormView.open(form, null, bill);
        IDataModel model = comp.getModel();
        model.setValue("entrystatus", entryStatus);
        model.setValue("currencyid", CNY.getPkValue());
        model.setValue("projectid", project.getPkValue());
        model.setValue("purlistid", purlist.getPkValue());
        return comp;
    }

    static void importRows(FormView comp, String[] keys, String[]... rows) throws IOException {
        comp.click("importdata");
        comp.upload(TestData.xlsx(keys, rows));
    }

    static String cell(Sheet sheet, int row, int column) {
        // DataFormatter renders the cell as displayed text, so numbers are compared as strings.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(column));
    }

    static String keys(Sheet sheet) {
        StringBuilder keys = new StringBuilder();
        // Joins row 0 with a comma after each key, for example "description,unit,".
        sheet.getRow(0).forEach(cell -> keys.append(cell.getStringCellValue()).append(','));
        return keys.toString();
    }

    @Test
    void importReplacesRowsAndCalculatesAmounts() throws IOException {
        FormView comp = open("pds_costdetail1", "pds_purlist", "B");
        assertEquals(Boolean.TRUE, comp.visible.get("importdata"));
        TableValueSetter old = new TableValueSetter();
        old.set("description", "old", 0);
        // This earlier row is gone after the import, so importing replaces rows rather than
        // appending.
        comp.getModel().batchCreateNewEntryRow("entryentity", old);
        importRows(comp, KEYS, new String[]{"a", "KG", "2.345", "13", "113"}, new String[]{"b", "PCS", "3.6", "0", "10"},
                new String[]{"c", "KG", "1", "6", "10.6"});
        DynamicObjectCollection rows = comp.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals("a", first.getString("description"));
        assertSame(project, first.get("project"));
        assertSame(purlist, first.get("purlist"));
        // For row a, 2.345 KG rounds to 2.35 and price is 113 / 1.13 = 100.0000. That gives amount
        // 2.35 × 100 = 235.00 and taxamount 2.35 × 113 = 265.55.
        assertEquals(new BigDecimal("2.35"), first.get("qty"));
        assertEquals(new BigDecimal("100.0000"), first.get("price"));
        assertEquals(new BigDecimal("235.00"), first.get("amount"));
        assertEquals(new BigDecimal("265.55"), first.get("taxamount"));
        // For row b, 3.6 PCS rounds to 4, and at 0% tax 4 × 10 = 40.00. For row c, the price is
        // 10.6 / 1.06 = 10.0000.
        assertEquals(new BigDecimal("4"), rows.get(1).get("qty"));
        assertEquals(new BigDecimal("40.00"), rows.get(1).get("amount"));
        assertEquals(new BigDecimal("10.0000"), rows.get(2).get("price"));
        assertEquals(Collections.singletonList("引入成功3行，失败0行。"), comp.successes);
    }

    @Test
    void importButtonHiddenUnderOtherParents() {
        assertEquals(Boolean.FALSE, open("pds_costdetail1", null, "B").visible.get("importdata"));
        assertEquals(Boolean.FALSE, open("pds_costdetail1", "pds_project", "B").visible.get("importdata"));
    }

    @Test
    void exportsNamedByRegisteredTitleWithPriceColumnsOnlyForReferencePrice() throws IOException {
        // The registration store is cleared before and after this test, so the title saved here
        // cannot rename files in other tests.
        SaveServiceHelper.getStored("pds_compreg").clear();
        FormView comp = open("pds_costdetail1", "pds_purlist", "A");
        DynamicObject costItem = TestData.save("pds_costitem", "number", "CI1");
        TableValueSetter ts = new TableValueSetter();
        ts.set("costitem", costItem.getPkValue(), 0);
        ts.set("unit", KG.getPkValue(), 0);
        comp.getModel().batchCreateNewEntryRow("entryentity", ts);
        // The first template and data export run with no registration and entry status "A". The
        // second pair runs after registering the title and switching to "B".
        comp.click("exporttpl");
        comp.click("exportdata");
        TestData.save("pds_compreg", "bizobject", "pds_purlist", "compentity", "pds_costdetail1", "title", "费用");
        comp.getModel().setValue("entrystatus", "B");
        comp.click("exporttpl");
        comp.click("exportdata");
        SaveServiceHelper.getStored("pds_compreg").clear();
        // Without a title, the template is "模板.xlsx" and the data file is a 14-digit stamp. Once
        // registered, both names gain the prefix "采购清单费用", which ends with the title.
        assertTrue(comp.downloads.get(0).endsWith("/模板.xlsx"));
        assertTrue(comp.downloads.get(1).matches(".*/\\d{14}\\.xlsx"));
        assertTrue(comp.downloads.get(2).endsWith("/采购清单费用模板.xlsx"));
        assertTrue(comp.downloads.get(3).matches(".*/采购清单费用\\d{14}\\.xlsx"));
        Sheet tpl = TestData.read(comp.downloads.get(0));
        // Under status "A" the template has no price or amount columns; under "B" they follow
        // taxrate.
        assertEquals("costitem,description,unit,qty,taxrate,project,purlist,", keys(tpl));
        // Row 1 holds the column captions.
        assertEquals("费用项目", cell(tpl, 1, 0));
        assertTrue(keys(TestData.read(comp.downloads.get(2))).contains("qty,taxrate,price,taxprice,amount,taxamount,"));
        Sheet data = TestData.read(comp.downloads.get(1));
        // Data starts at sheet row 2 and shows base data by number, here CI1 and KG.
        assertEquals(Arrays.asList("CI1", "KG"), Arrays.asList(cell(data, 2, 0), cell(data, 2, 2)));
    }

    @Test
    void badRowsAreSkippedAndReported() throws IOException {
        FormView comp = open("pds_costdetail1", "pds_purlist", "B");
        // Row 3 has no description, row 5 repeats x from row 4, and row 6 uses the unknown unit
        // BOX. So one row is imported and three are reported.
        importRows(comp, KEYS, new String[]{"", "KG", "1", "0", "1"}, new String[]{"x", "KG", "1", "0", "1"},
                new String[]{"x", "KG", "1", "0", "1"}, new String[]{"y", "BOX", "1", "0", "1"});
        assertEquals(1, comp.getModel().getEntryRowCount("entryentity"));
        String tip = comp.tips.get(0);
        assertTrue(tip.startsWith("引入成功1行，失败3行。"), tip);
        assertTrue(tip.contains("第3行：描述不能为空。"), tip);
        assertTrue(tip.contains("第5行：描述重复：x。"), tip);
        assertTrue(tip.contains("第6行：单位编码不存在：BOX。"), tip);
    }

    @Test
    void compConfigDecidesMustInputAndExportedColumns() throws IOException {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pds_compconfig");
        DynamicObjectCollection configRows = config.getDynamicObjectCollection("entryentity");
        // In this config, description is optional while unit and qty are required, and qty is the
        // only column not exported.
        for (String[] pro : new String[][]{{"description", "false"}, {"unit", "true"}, {"qty", "true"}}) {
            DynamicObject row = new DynamicObject(configRows.getDynamicObjectType());
            row.set("compentity", "pds_costdetail1");
            row.set("entrykey", "entryentity");
            row.set("prokey", pro[0]);
            row.set("proname", "配置" + pro[0]);
            row.set("isexport", !"qty".equals(pro[0]));
            row.set("ismustinput", pro[1]);
            configRows.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        purlist.set("compconfig", config);
        FormView comp = open("pds_costdetail1", "pds_purlist", "A");
        comp.getModel().setValue("compconfigid", config.getPkValue());
        comp.click("exporttpl");
        // Only the configured, exported columns appear, so qty, project and purlist are absent.
        assertEquals("description,unit,", keys(TestData.read(comp.downloads.get(0))));
        // Row 3's blank description is accepted because the config makes it optional. Row 4 fails
        // on its blank unit, and the message names the field by its configured caption.
        importRows(comp, new String[]{"description", "unit", "qty"}, new String[]{"", "KG", "1"}, new String[]{"d", "", "1"});
        assertEquals(1, comp.getModel().getEntryRowCount("entryentity"));
        assertTrue(comp.tips.get(0).contains("第4行：配置unit不能为空。"), comp.tips.get(0));
    }

    @Test
    void priceWithoutTaxGivesTaxPrice() throws IOException {
        FormView comp = open("pds_costdetail1", "pds_purlist", "B");
        // Tax type "2" makes the given figure the price. So taxprice is 100 × 1.13 = 113.0000,
        // amount is 2 × 100 = 200.00 and taxamount is 2 × 113 = 226.00.
        comp.getModel().setValue("taxtype", "2");
        importRows(comp, new String[]{"description", "unit", "qty", "taxrate", "price"}, new String[]{"a", "KG", "2", "13", "100"});
        DynamicObject row = comp.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(new BigDecimal("113.0000"), row.get("taxprice"));
        assertEquals(new BigDecimal("200.00"), row.get("amount"));
        assertEquals(new BigDecimal("226.00"), row.get("taxamount"));
    }
}
