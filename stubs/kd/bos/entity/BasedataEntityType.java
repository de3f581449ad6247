// Stand-in for the host platform: the entity type of base data, which has a number and a name.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, LocaleString displayName, List<String> plugins, Map<String, List<String>> controls) {
        super(name, displayName, plugins, controls);
    }

    public String getNameProperty() {
        return "name";
    }
}
