/*
 * Counts reported error codes in an EnumMap; a code that was never reported reads as zero through
 * getCount.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

public class Reporter {
    private final Map<ErrorCode, Integer> counts = new EnumMap<ErrorCode, Integer>(ErrorCode.class);

    public void report(ErrorCode code) {
        // Example: the first report stores 0 + 1 = 1, and the second stores 2.
        counts.put(code, getCount(code) + 1);
    }

    public int getCount(ErrorCode code) {
        Integer count = counts.get(code);
        return count == null ? 0 : count;
    }
}
