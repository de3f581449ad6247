// Stand-in for the host platform: loads and caches entity types from metadata/<name>.json on the
// classpath. Every entity gets "id", base data "number" and "name", every entry row "seq", tree
// rows "pid"; a reference field also gets "<key>_id".
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = load(name);
            TYPES.put(name, type);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType load(String name) {
        Map<String, Object> meta;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + name);
            }
            meta = new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        LocaleString displayName = new LocaleString((String) meta.get("name"));
        List<String> plugins = (List<String>) meta.getOrDefault("plugins", Collections.emptyList());
        Map<String, List<String>> controls = (Map<String, List<String>>) meta.getOrDefault("controls", Collections.emptyMap());
        Map<String, List<String>> fields = new LinkedHashMap<>();
        MainEntityType type;
        if (Boolean.TRUE.equals(meta.get("basedata"))) {
            type = new BasedataEntityType(name, displayName, plugins, controls);
            fields.put("number", Arrays.asList("text", "编码"));
            fields.put("name", Arrays.asList("text", "名称"));
        } else {
            type = new MainEntityType(name, displayName, plugins, controls);
        }
        fields.putAll((Map<String, List<String>>) meta.getOrDefault("fields", Collections.emptyMap()));
        addFields(type, fields);
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) meta.getOrDefault("entries", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
            boolean tree = Boolean.TRUE.equals(entry.getValue().get("tree"));
            Map<String, List<String>> rowFields = new LinkedHashMap<>();
            rowFields.put("seq", Arrays.asList("integer", "序号"));
            if (tree) {
                rowFields.put("pid", Arrays.asList("long", "pid"));
            }
            rowFields.putAll((Map<String, List<String>>) entry.getValue().get("fields"));
            DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
            addFields(rowType, rowFields);
            type.addProperty(new EntryProp(entry.getKey(), rowType, tree));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, Map<String, List<String>> fields) {
        type.addProperty(new DynamicSimpleProperty("id", "long", new LocaleString("id")));
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            List<String> def = field.getValue();
            String kind = def.get(0);
            LocaleString caption = new LocaleString(def.get(1));
            DynamicSimpleProperty property;
            if ("basedata".equals(kind) || "attachment".equals(kind)) {
                BasedataProp basedataProp = new BasedataProp(field.getKey(), kind, caption,
                        "attachment".equals(kind) ? "bd_attachment" : def.get(2));
                if ("basedata".equals(kind)) {
                    basedataProp.setRefIdProp(basedataProp.createRefIDProp());
                    type.addProperty(basedataProp.getRefIdProp());
                }
                property = basedataProp;
            } else {
                property = new DynamicSimpleProperty(field.getKey(), kind, caption);
            }
            property.setMustInput(def.contains("must"));
            type.addProperty(property);
        }
    }
}
