/*
 * Drives the pds_paramedit dialog and checks what confirm returns. The dialog opens under a
 * pds_project view, with custom parameters naming the visible editor, its value and its choices.
 * confirm clicks the button, requires the dialog to close and returns its data. That data's
 * "returnData" entry holds type and defaultvalue.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;

class PdsParamPluginEditTest {

    /**
     * The parent pds_project view is opened without a bill key.
     */
    static FormView dialog(Object... params) {
        return FormView.open("pds_paramedit", TestData.params(params), FormView.open("pds_project", null, null));
    }

    static Map<?, ?> confirm(FormView view) {
        view.click("confirm");
        assertTrue(view.closed);
        return (Map<?, ?>) view.returnedData;
    }

    static Map<?, ?> returnData(FormView view) {
        return (Map<?, ?>) confirm(view).get("returnData");
    }

    @Test
    void comboConfirmReturnsValueAndCaption() {
        // comboinfo is a JSON array of value and caption pairs. The stored value "G" comes back
        // with its caption "Green" under combovalue.
        FormView view = dialog("visible", "combotype", "value", "G", "fieldname", "color", "title", "颜色",
                "comboinfo", "[{\"value\":\"R\",\"caption\":\"Red\"},{\"value\":\"G\",\"caption\":\"Green\"}]");
        assertEquals(Boolean.TRUE, view.visible.get("combotype"));
        assertEquals(2, ((ComboEdit) view.getControl("combotype")).comboItems.size());
        assertEquals("颜色", view.getControl("combotype").getCaption().toString());
        Map<?, ?> returned = confirm(view);
        assertEquals("color", returned.get("fieldname"));
        assertEquals(TestData.params("type", "combovalue", "defaultvalue", "G", "combovalue", "Green"), returned.get("returnData"));
    }

    @Test
    void basedataIsRetypedToTheNamedEntity() {
        DynamicObject usd = TestData.save("bd_currency", "number", "USD", "name", "美元");
        FormView view = dialog("visible", "basedatavalue",
                "basedatainfo", "{\"basedatavalue\":{\"number\":\"bd_currency\",\"id\":" + usd.getPkValue() + "}}");
        // The base entity changes only on this view's property; the cached pds_paramedit metadata
        // still points at bos_org.
        assertEquals("bd_currency", ((BasedataProp) view.getModel().getProperty("basedatavalue")).getBaseEntityId());
        assertEquals("bos_org", ((BasedataProp) EntityMetadataCache.getDataEntityType("pds_paramedit")
                .findProperty("basedatavalue")).getBaseEntityId());
        assertSame(usd, view.getModel().getValue("basedatavalue"));
        // defaultvalue is the chosen record's name. With no id in basedatainfo, nothing is chosen
        // and defaultvalue is absent.
        assertEquals(TestData.params("type", "basedata", "defaultvalue", "美元",
                "basedatavalue", TestData.params("number", "bd_currency", "id", usd.getPkValue())), returnData(view));
        FormView unchosen = dialog("visible", "basedatavalue", "basedatainfo", "{\"basedatavalue\":{\"number\":\"bd_currency\"}}");
        assertEquals(TestData.params("type", "basedata", "basedatavalue", TestData.params("number", "bd_currency")),
                returnData(unchosen));
    }

    @Test
    void otherEditorsReturnText() {
        // Each case lists editor, input and expected text. For example, boolean "1" gives "true",
        // 3725 seconds give 01:02:05, 12.500 loses its trailing zeros, and null gives "".
        String[][] cases = {{"booleantype", "1", "true"}, {"booleantype", "0", "false"}, {"datetype", "2026-03-04", "2026-03-04"},
            {"datetimetype", "2026-03-04 05:06:07", "2026-03-04 05:06:07"}, {"timetype", "3725", "01:02:05"},
            {"timetype", "0", "00:00:00"}, {"decimaltype", "12.500", "12.5"}, {"texttype", "abc", "abc"},
            {"datetype", null, ""}, {"datetimetype", null, ""}, {"timetype", null, ""}, {"decimaltype", null, ""}};
        for (String[] c : cases) {
            Map<?, ?> returned = returnData(dialog("visible", c[0], "value", c[1]));
            assertEquals(c[2], returned.get("defaultvalue"), c[0]);
            // Only the boolean editor reports type "boolean"; the rest report "text".
            assertEquals("booleantype".equals(c[0]) ? "boolean" : "text", returned.get("type"));
        }
    }

    @Test
    void confirmWithoutTagReturnsEmptyValueAndCancelCloses() {
        FormView view = dialog("visible", "texttype", "fieldname", "f");
        // Without the param_tag page-cache entry, confirm returns only fieldname and an empty
        // paramvalue.
        view.getPageCache().remove("param_tag");
        assertEquals(TestData.params("fieldname", "f", "paramvalue", ""), confirm(view));
        FormView cancelled = dialog();
        // Cancel closes the dialog and returns nothing.
        cancelled.click("cancel");
        assertTrue(cancelled.closed);
        assertNull(cancelled.returnedData);
    }
}
