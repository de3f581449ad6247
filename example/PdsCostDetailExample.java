// Example: does the host's part for the flat cost detail of a saved purchase list. With no
// argument it writes the import template; with an xlsx path it imports that file and prints
// the rows and the notifications.
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PdsCostDetailExample {

    public static void main(String[] args) {
        // Saves the parent bill first, because its primary key is passed as pkid to open the bill
        // form.
        DynamicObject purlist = save("pds_purlist", "billno", "PL-001");
        // The units are saved so the import can resolve the unit column by number; the template
        // note offers PCS and KG.
        save("bd_measureunits", "number", "PCS", "precision", 0);
        save("bd_measureunits", "number", "KG", "precision", 2);
        // The cost-detail calculation rounds prices to this currency's priceprecision 4 and
        // amounts to its amtprecision 2 once it is set as currencyid.
        DynamicObject currency = save("bd_currency", "number", "CNY", "priceprecision", 4, "amtprecision", 2);
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", purlist.getPkValue());
        params.put("pentitykey", "pds_purlist");
        FormView bill = FormView.open("pds_purlist", params, null);
        // The cost-detail form is opened with the bill view as its parent.
        FormView costDetail = FormView.open("pds_costdetail1", null, bill);
        costDetail.getModel().setValue("entrystatus", "B");
        costDetail.getModel().setValue("currencyid", currency.getPkValue());
        costDetail.getModel().setValue("purlistid", purlist.getPkValue());
        if (args.length == 0) {
            costDetail.click("exporttpl");
            // The first offered download is the template file written to the temporary directory.
            System.out.println("template: " + costDetail.downloads.get(0));
            // Spreadsheet row 3 is index 2: row 1 holds field keys and row 2 holds titles.
            System.out.println("fill from row 3: description, unit (PCS or KG), qty, taxrate, taxprice");
            return;
        }
        costDetail.click("importdata");
        // Clicking importdata only opens the upload. Supplying the file triggers the import
        // itself.
        costDetail.upload(args[0]);
        System.out.println("description | unit | qty | price | taxprice | amount | taxamount");
        for (DynamicObject row : costDetail.getModel().getEntryEntity("entryentity")) {
            System.out.println(String.join(" | ", row.getString("description"), row.getString("unit.number"), row.getString("qty"),
                    row.getString("price"), row.getString("taxprice"), row.getString("amount"), row.getString("taxamount")));
        }
        // successes receive the summary when every row passed. tips receive it with the per-row
        // errors otherwise.
        costDetail.successes.forEach(System.out::println);
        costDetail.tips.forEach(System.out::println);
    }

    /**
     * keyValues alternate field name and value, so an odd length throws at the last name. The
     * saved object is returned so its key can be used.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
