/*
 * Immutable served value made of its declared type, an isDefault flag and the raw value. The tests
 * expect a type that differs from the variable's, such as a Double served for an Integer variable,
 * to be rejected.
 */
package com.apptimize;

public class VariableValue {
    private final Class<?> type;
    private final boolean isDefault;
    private final Object value;

    public VariableValue(Class<?> type, boolean isDefault, Object value) {
        this.type = type;
        this.isDefault = isDefault;
        this.value = value;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Object getValue() {
        return value;
    }
}
