/*
 * Stand-in for the platform's query filter: a property ("report", or a path such as
 * "subscriberecord.id"), "=" or "in", and a value, with filters joined by or. The store and the
 * stand-ins test rows with it in place of SQL; a single-space value matches an empty text field.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Joins the filter in place. */
    public QFilter or(QFilter other) {
        if (other != null) {
            ors.add(other);
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.ors.addAll(ors);
        return copy;
    }

    /** Whether a row, given by its field getter, matches this filter or any joined by or. */
    public boolean test(Function<String, Object> fields) {
        String actual = text(fields.apply(property));
        boolean match;
        if ("in".equals(cp)) {
            match = ((Collection<?>) value).stream().anyMatch(item -> text(item).equals(actual));
        } else if ("=".equals(cp)) {
            match = text(value).equals(actual);
        } else {
            throw new UnsupportedOperationException("compare type " + cp);
        }
        return match || ors.stream().anyMatch(other -> other.test(fields));
    }

    private static String text(Object object) {
        return object == null || " ".equals(object) ? "" : object.toString();
    }

    public String toSerializedString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        ors.forEach(other -> text.append(" or ").append(other.toSerializedString()));
        return text.toString();
    }
}
