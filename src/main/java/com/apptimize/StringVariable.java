/*
 * A VariableValue fixed to the String type that keeps its own stringValue beside the inherited raw
 * value and isDefault flag.
 */
package com.apptimize;

public class StringVariable extends VariableValue {
    private final String stringValue;

    public StringVariable(String stringValue, boolean isDefault, Object value) {
        super(String.class, isDefault, value);
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
