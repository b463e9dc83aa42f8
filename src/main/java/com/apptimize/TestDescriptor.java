/*
 * A VariableValue that names a test class and the variant method to run; DataStore.recordAccess
 * reads both names to record the run and notify listeners. Its type is TestDescriptor itself
 * rather than the type of any served value.
 */
package com.apptimize;

public class TestDescriptor extends VariableValue {
    private final String className;
    private final String methodName;

    public TestDescriptor(String className, String methodName, boolean isDefault, Object value) {
        super(TestDescriptor.class, isDefault, value);
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
