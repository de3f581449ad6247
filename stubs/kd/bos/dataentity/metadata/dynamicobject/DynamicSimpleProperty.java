// Stand-in for the host platform: a field of an entity, typed as the metadata names it
// (text, combo, integer, long, decimal, price, amount, date, datetime, boolean; none: kept as given).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicSimpleProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private final String type;
    private final LocaleString displayName;
    private boolean mustInput;
    private boolean primaryKey;
    private boolean dbIgnore;
    private String alias;
    private String tableGroup;

    public DynamicSimpleProperty(String name, String type, LocaleString displayName) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    /** The value a new object starts with: "" for text, 0 for numbers, false, or null. */
    public Object defaultValue() {
        if ("boolean".equals(type)) {
            return Boolean.FALSE;
        }
        return convert("integer".equals(type) || "long".equals(type) || isDecimal() ? "0" : null);
    }

    private boolean isDecimal() {
        return "decimal".equals(type) || "price".equals(type) || "amount".equals(type);
    }

    public Object convert(Object value) {
        if ("text".equals(type) || "combo".equals(type)) {
            return value == null ? "" : value.toString();
        }
        if (value == null || type == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        switch (type) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equals(text);
            case "date":
            case "datetime":
                return value instanceof Date ? value : parseDate(text);
            default:
                return isDecimal() ? new BigDecimal(text) : value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public DynamicSimpleProperty clone() throws CloneNotSupportedException {
        return (DynamicSimpleProperty) super.clone();
    }
}
