/*
 * Tests the tree-shaped pds_costdetail3 component, whose import sheet starts with a seq column of
 * dotted levels such as "1.2". Levels become parent links through pid, parent rows receive totals
 * of their children, and export writes the levels back. Opening reuses
 * PdsCostDetail1CompImportEditTest.open on a fresh instance of that class, so that instance saves
 * its own project and purlist.
 */
package kd.scm.pds.formplugin.edit;

import static kd.scm.pds.formplugin.edit.PdsCostDetail1CompImportEditTest.cell;
import static kd.scm.pds.formplugin.edit.PdsCostDetail1CompImportEditTest.importRows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;

class PdsCostDetail3CompImportEditTest {

    static final String[] KEYS = {"seq", "description", "unit", "qty", "taxrate", "taxprice"};

    /**
     * The initialiser runs once per test, so each test gets a new form.
     */
    final FormView comp = new PdsCostDetail1CompImportEditTest().open("pds_costdetail3", "pds_purlist", "B");

    @Test
    void importLinksLevelsSumsParentsAndExportsLevelsBack() throws IOException {
        importRows(comp, KEYS, new String[]{"1", "p1", "KG", "1", "0", "0"}, new String[]{"1.1", "a", "KG", "2", "0", "10"},
                new String[]{"1.2", "b", "KG", "3", "0", "5"}, new String[]{"2", "p2", "KG", "2", "0", "0"},
                new String[]{"2.1", "c", "KG", "1", "10", "11"});
        DynamicObjectCollection rows = comp.getModel().getEntryEntity("entryentity");
        assertEquals(5, rows.size());
        // Top-level rows have pid 0. Rows 1.1 and 1.2 point at row 0's id, and row 2.1 points at
        // row 3's.
        long[] pids = {0, rows.get(0).getLong("id"), rows.get(0).getLong("id"), 0, rows.get(3).getLong("id")};
        for (int i = 0; i < pids.length; i++) {
            assertEquals(pids[i], rows.get(i).getLong("pid"));
        }
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, ((TreeEntryGrid) comp.getControl("entryentity")).expandedRows);
        // Parent 1 sums 2 × 10 + 3 × 5 = 35.00, and with qty 1 its price is 35.0000.
        assertEquals(new BigDecimal("35.00"), rows.get(0).get("amount"));
        assertEquals(new BigDecimal("35.0000"), rows.get(0).get("price"));
        // Parent 2 takes child c's amount 10.00 and taxamount 11.00, and with qty 2 its taxprice
        // is 11 / 2 = 5.5000.
        assertEquals(new BigDecimal("10.00"), rows.get(3).get("amount"));
        assertEquals(new BigDecimal("11.00"), rows.get(3).get("taxamount"));
        assertEquals(new BigDecimal("5.5000"), rows.get(3).get("taxprice"));
        comp.click("exportdata");
        Sheet sheet = TestData.read(comp.downloads.get(0));
        String[] levels = {"1", "1.1", "1.2", "2", "2.1"};
        for (int i = 0; i < levels.length; i++) {
            // Levels are exported in column 0 from sheet row 2, in row order.
            assertEquals(levels[i], cell(sheet, i + 2, 0));
        }
        // Level "2.1" on sheet row 5 has no "2" above it, so only two rows replace the earlier
        // five.
        importRows(comp, KEYS, new String[]{"1", "p1", "KG", "1", "0", "0"}, new String[]{"1.1", "a", "KG", "2", "0", "10"},
                new String[]{"2.1", "c", "KG", "1", "10", "11"});
        assertTrue(comp.tips.get(0).contains("第5行：当前层级没有上级"), comp.tips.get(0));
        comp.click("exportdata");
        sheet = TestData.read(comp.downloads.get(1));
        assertEquals(Arrays.asList("1", "1.1"), Arrays.asList(cell(sheet, 2, 0), cell(sheet, 3, 0)));
    }

    @Test
    void templatePutsCommentedLevelColumnFirst() throws IOException {
        comp.click("exporttpl");
        Sheet sheet = TestData.read(comp.downloads.get(0));
        assertEquals("seq", cell(sheet, 0, 0));
        assertEquals("层级", cell(sheet, 1, 0));
        assertTrue(sheet.getRow(1).getCell(0).getCellComment().getString().getString().startsWith("1)多级序号"));
        for (int j = 1; j < sheet.getRow(0).getLastCellNum(); j++) {
            // Only columns whose key ends with "price" carry a comment in the caption row.
            boolean price = cell(sheet, 0, j).endsWith("price");
            assertEquals(price, null != sheet.getRow(1).getCell(j).getCellComment(), cell(sheet, 0, j));
        }
    }

    @Test
    void badMissingParentAndRepeatedLevelsAreReported() throws IOException {
        // "1.a" on row 4 is malformed, "3.1" on row 5 has no "3", and "1" on row 6 repeats row 3.
        // Only one row is left.
        importRows(comp, KEYS, new String[]{"1", "a", "KG", "1", "0", "1"}, new String[]{"1.a", "b", "KG", "1", "0", "1"},
                new String[]{"3.1", "c", "KG", "1", "0", "1"}, new String[]{"1", "d", "KG", "1", "0", "1"});
        assertEquals(1, comp.getModel().getEntryRowCount("entryentity"));
        String tip = comp.tips.get(0);
        assertTrue(tip.contains("第4行：层级不符合规范"), tip);
        assertTrue(tip.contains("第5行：当前层级没有上级"), tip);
        assertTrue(tip.contains("第6行：层级重复：1。"), tip);
    }
}
