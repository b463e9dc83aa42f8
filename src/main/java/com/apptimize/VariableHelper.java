/*
 * Static accessors for ApptimizeVar's package-private fields. stringValue returns the default only
 * for String-typed variables and null for every other type.
 */
package com.apptimize;

public class VariableHelper {
    public static String name(ApptimizeVar<?> var) {
        return var.name;
    }

    public static Class<?> typeOf(ApptimizeVar<?> var) {
        return var.type;
    }

    public static <T> T defaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String stringValue(ApptimizeVar<?> var) {
        // Example: a String variable with default local returns local, and a Double variable
        // returns null.
        return var.type == String.class ? (String) var.defaultValue : null;
    }
}
