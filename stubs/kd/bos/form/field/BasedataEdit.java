// Stand-in for the host platform: the editor of a base data field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
