/*
 * Immutable wrapper for one object reference, set at construction and returned unchanged.
 */
package app.accessibility;

public final class ValueHolder {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }
}
