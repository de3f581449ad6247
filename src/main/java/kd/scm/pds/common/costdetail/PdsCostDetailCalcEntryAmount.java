/*
 * Recalculates unit price, tax-inclusive price, amount and tax amount on the selected rows of an
 * entry grid and writes the results back through the data model. execute reads the precisions from
 * the header currency. For each selected row it either prices the row from its own input or, in a
 * tree entry whose row has children, sums the children. It then walks up the pid chain, re-summing
 * every ancestor. Parents and children are found by comparing pid with id across the whole row
 * collection.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 费用明细分录金额计算：计算分录选中行的单价、含税单价、金额、价税合计。
 * 树形分录(TreeEntryType)中有下级的行取下级之和，并逐级重算上级。
 */
public class PdsCostDetailCalcEntryAmount {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private IDataModel model;
    private DynamicObjectCollection rows;
    /**
     * These defaults, 4 for prices and 2 for amounts, apply only when the header has no currency.
     */
    private int pricePrecision = 4;
    private int amountPrecision = 2;

    public void execute(ExtPluginContext context) {
        model = context.getView().getModel();
        rows = model.getEntryEntity(context.getEntityId());
        DynamicObject currency = model.getDataEntity().getDynamicObject("currencyid");
        if (null != currency) {
            pricePrecision = currency.getInt("priceprecision");
            amountPrecision = currency.getInt("amtprecision");
        }
        // Only the TreeEntryType entry enables child sums and the upward walk. Any other entry
        // computes each selected row on its own.
        boolean tree = "TreeEntryType".equals(context.getEntryEntityId());
        EntryGrid grid = (EntryGrid) context.getView().getControl(context.getEntityId());
        for (int row : grid.getSelectRows()) {
            if (!tree || !hasChildren(row)) {
                calcRow(row);
            } else {
                sumChildren(row);
            }
            // 逐级重算上级
            for (int parent = tree ? parentOf(row) : -1; parent >= 0; parent = parentOf(parent)) {
                sumChildren(parent);
            }
        }
    }

    /**
     * 不含税(taxtype为2)时由单价算含税单价，否则由含税单价算单价；金额=数量×单价
     */
    private void calcRow(int row) {
        DynamicObject obj = rows.get(row);
        BigDecimal qty = nvl(obj.getBigDecimal("qty"));
        // The rate becomes a factor: a taxrate of 13 gives 1 + 13/100 = 1.13.
        BigDecimal taxRate = BigDecimal.ONE.add(nvl(obj.getBigDecimal("taxrate")).divide(HUNDRED));
        BigDecimal price;
        BigDecimal taxPrice;
        // When taxtype is not 2, the tax-inclusive price drives the calculation. For example,
        // taxprice 11.3 at rate 13 with price precision 4 gives price 11.3000 / 1.13 = 10.0000.
        if ("2".equals(model.getDataEntity().getString("taxtype"))) {
            price = nvl(obj.getBigDecimal("price")).setScale(pricePrecision, RoundingMode.HALF_UP);
            taxPrice = price.multiply(taxRate).setScale(pricePrecision, RoundingMode.HALF_UP);
        } else {
            taxPrice = nvl(obj.getBigDecimal("taxprice")).setScale(pricePrecision, RoundingMode.HALF_UP);
            price = taxPrice.divide(taxRate, pricePrecision, RoundingMode.HALF_UP);
        }
        model.setValue("price", price, row);
        model.setValue("taxprice", taxPrice, row);
        // Amounts use the already rounded prices. Continuing the example, qty 3 gives amount 30.00
        // and taxamount 33.90 at amount precision 2.
        model.setValue("amount", qty.multiply(price).setScale(amountPrecision, RoundingMode.HALF_UP), row);
        model.setValue("taxamount", qty.multiply(taxPrice).setScale(amountPrecision, RoundingMode.HALF_UP), row);
    }

    /**
     * 金额、价税合计取下级之和，单价为合计/数量(数量为0时不变)
     */
    private void sumChildren(int row) {
        // Children are found by scanning every row for a pid equal to this row's id, so each call
        // costs one pass over the entry.
        long id = rows.get(row).getLong("id");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject child : rows) {
            if (child.getLong("pid") == id) {
                amount = amount.add(nvl(child.getBigDecimal("amount")));
                taxAmount = taxAmount.add(nvl(child.getBigDecimal("taxamount")));
            }
        }
        model.setValue("amount", amount, row);
        model.setValue("taxamount", taxAmount, row);
        BigDecimal qty = nvl(rows.get(row).getBigDecimal("qty"));
        // A zero quantity leaves both prices as they were, which avoids dividing by zero.
        // Otherwise, amount 30 over qty 3 gives price 10.0000.
        if (qty.signum() != 0) {
            model.setValue("price", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP), row);
            model.setValue("taxprice", taxAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP), row);
        }
    }

    private boolean hasChildren(int row) {
        long id = rows.get(row).getLong("id");
        return rows.stream().anyMatch(child -> child.getLong("pid") == id);
    }

    private int parentOf(int row) {
        long pid = rows.get(row).getLong("pid");
        // A pid of 0 marks a top-level row: the loop does not run and -1 ends the walk in execute.
        // A pid that matches no row also returns -1.
        for (int i = 0; pid != 0 && i < rows.size(); i++) {
            if (rows.get(i).getLong("id") == pid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing number counts as zero in every calculation here.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return null == value ? BigDecimal.ZERO : value;
    }
}
