// Stand-in for the host platform: an equality filter on a field or dotted path, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String field;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    /** Only the "=" comparison is served. */
    public QFilter(String field, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        this.field = field;
        this.value = value;
    }

    public QFilter and(String field, String cp, Object value) {
        ands.add(new QFilter(field, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        Object actual = obj.get(field);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        return Objects.equals(String.valueOf(actual), String.valueOf(value)) && ands.stream().allMatch(f -> f.test(obj));
    }
}
