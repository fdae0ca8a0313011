/*
 * Final pair of a field name and a per-field property map keyed by class, whose values are read
 * back as annotations. Equality and hashing cover both parts, so instances can serve as map keys.
 * A static factory also builds a p2.f_2 from a name.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {

    public final String name;

    /**
     * Stored as passed, not copied; of() supplies the immutable empty map.
     */
    public final Map properties;

    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static p2.f_2 protoField(String name) {
        return new p2.f_2(17, name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    /**
     * Returns null when no entry exists for cls; a stored value that is not an Annotation throws
     * ClassCastException.
     */
    public final Annotation getAnnotation(Class cls) {
        return (Annotation) this.properties.get(cls);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        if (!this.name.equals(fieldDescriptor.name) || !this.properties.equals(fieldDescriptor.properties)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Both fields feed the hash, matching equals; a null name would throw here and in equals.
        return this.properties.hashCode() + (this.name.hashCode() * 31);
    }

    public final String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
