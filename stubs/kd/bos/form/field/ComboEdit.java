// Stand-in for the host platform: the editor of a combo field; it keeps the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {

    public List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
