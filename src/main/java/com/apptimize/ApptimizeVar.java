/*
 * Describes one variable by its name, expected type and fallback value; the fields are
 * package-private and other code reads them through VariableHelper.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;

    public ApptimizeVar(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
