// Stand-in for the host platform: a control of a page.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class Control {

    private final String key;
    protected LocaleString caption;

    public Control(String key, LocaleString caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
