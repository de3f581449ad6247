/*
 * Checks the pds_comptpl component form when it is opened as a child of a saved bill view. Each
 * test saves its parent bill, opens it through openUnder, and then inspects the child's model, its
 * loading mask, its client callbacks, the application cache or the saved data. The mask stays on
 * until either the data-loaded callback or a failed save turns it off.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PdsCompTplEditTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test saves its
     * own organisation.
     */
    private final DynamicObject org = TestData.save("bos_org", "number", "ORG1");

    /**
     * The parent opens with its key in the "pkid" custom parameter, and the component then opens
     * with that view as its parent.
     */
    private static FormView openUnder(DynamicObject bill) {
        FormView billView = FormView.open(bill.getDataEntityType().getName(), TestData.params("pkid", bill.getPkValue()), null);
        return FormView.open("pds_comptpl", null, billView);
    }

    @Test
    void copiesProjectBillAndHidesMaskOnCallBack() {
        DynamicObject project = TestData.save("pds_project", "billno", "PRJ-1", "org", org);
        FormView comp = openUnder(project);
        // The mask stays on, and exactly one client callback is registered, until the client
        // answers it.
        assertTrue(comp.loading);
        assertEquals(Collections.singletonList("dataLoadedCallBack"), comp.clientCallBacks);
        DynamicObject data = comp.getModel().getDataEntity();
        // The parent's org, the bill itself and its billno are copied into mainorg, projectf7 and
        // compbillno.
        assertSame(org, data.getDynamicObject("mainorg"));
        assertSame(project, data.getDynamicObject("projectf7"));
        assertEquals("PRJ-1", data.getString("compbillno"));
        comp.clientCallBack("dataLoadedCallBack");
        assertFalse(comp.loading);
    }

    @Test
    void purlistGivesItsProjectOrNone() {
        DynamicObject project = TestData.save("pds_project", "org", org);
        DynamicObject withProject = TestData.save("pds_purlist", "org", org, "project", project);
        // A purlist passes on its project field, and leaves projectf7 null when it has none.
        assertSame(project, openUnder(withProject).getModel().getValue("projectf7"));
        DynamicObject withoutProject = TestData.save("pds_purlist", "org", org);
        assertNull(openUnder(withoutProject).getModel().getValue("projectf7"));
    }

    @Test
    void parentWithoutOrgCopiesNothingAndFailedSaveHidesMask() {
        FormView comp = openUnder(TestData.save("pds_project", "billno", "PRJ-2"));
        // A parent without an org gets nothing copied: no project and an empty bill number. The
        // mask is still shown.
        assertNull(comp.getModel().getValue("projectf7"));
        assertEquals("", comp.getModel().getValue("compbillno"));
        assertTrue(comp.loading);
        // The save fails here, and the failure alone turns the mask off.
        assertFalse(comp.invokeOperation("save").isSuccess());
        assertFalse(comp.loading);
    }

    @Test
    void bindingLowersUnloadedCountAndClearsChangedFlag() {
        DynamicObject project = TestData.save("pds_project", "org", org);
        FormView billView = FormView.open("pds_project", TestData.params("pkid", project.getPkValue()), null);
        // The counter key is the parent page id followed by "_pds_comptpl_unloadcompcount".
        // Seeding "2" before the child opens shows that binding lowers the count to "1".
        String cacheKey = billView.getPageId() + "_pds_comptpl_unloadcompcount";
        AppCache.get("pds").put(cacheKey, "2");
        FormView comp = FormView.open("pds_comptpl", null, billView);
        assertEquals("1", AppCache.get("pds").get(cacheKey, String.class));
        // Copying values during binding must not leave the model marked as changed.
        assertFalse(comp.getModel().getDataChanged());
    }

    @Test
    void saveAndSubmitCopyParentIdToRowsAndStore() {
        FormView comp = openUnder(TestData.save("pds_project", "org", org));
        IDataModel model = comp.getModel();
        model.setValue("parentid", "P9");
        TableValueSetter ts = new TableValueSetter();
        ts.set("packfilename", "a", 0);
        ts.set("packfilename", "b", 1);
        model.batchCreateNewEntryRow("entryentity", ts);
        // Row 0 is cleared before each operation, so save and submit must each refill both rows
        // with the header parentid "P9".
        for (String operation : new String[]{"save", "submit"}) {
            model.setValue("entryparentid", "", 0);
            assertTrue(comp.invokeOperation(operation).isSuccess());
            assertEquals("P9", model.getValue("entryparentid", 0));
            assertEquals("P9", model.getValue("entryparentid", 1));
        }
        // The stored object for the key is the very entity held by the model.
        assertSame(model.getDataEntity(), BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "pds_comptpl"));
    }

    @Test
    void withoutParentPageNothingHappens() {
        // Without a parent view no mask is shown and mainorg stays null.
        FormView comp = FormView.open("pds_comptpl", null, null);
        assertFalse(comp.loading);
        assertNull(comp.getModel().getValue("mainorg"));
    }
}
