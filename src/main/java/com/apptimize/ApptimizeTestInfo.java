/*
 * Immutable pair of a test name and the variant that ran; DataStore.recordAccess builds one per
 * run and keys it by test name, so a later run of the same test replaces the earlier pair.
 */
package com.apptimize;

public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;

    public ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }
}
