// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final IDataEntityProperty property;

    public FieldEdit(String key, IDataEntityProperty property) {
        super(key, property.getDisplayName());
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
