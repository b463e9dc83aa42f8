/*
 * Serves variable values by name from a map the caller supplies and records what the app reports.
 * Every reported value goes through record, which files it under the current clock plus an
 * adjustable offset in a TreeMap. The history therefore iterates in time order, and writes that
 * land in the same millisecond share one inner map. When recordAccess reads a variable that holds
 * a TestDescriptor, it stores the run in testInfos first and then notifies listeners in the order
 * they were added. Scoped values live in a separate map per ScopeKey until removeScope drops the
 * whole scope.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the variables and tests that the library's caller hands in, and records what the app
 * reports: values, attributes, events, scoped values and test runs.
 */
public class DataStore implements EventSink {
    private final String version;
    /**
     * Kept by reference, so entries the caller adds after construction are visible to getVariable
     * and recordAccess.
     */
    private final Map<String, VariableValue> variables;
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
    /**
     * The key is the adjusted time, and TreeMap keeps keys ascending, so getValueHistory iterates
     * oldest first.
     */
    private final Map<Long, Map<String, Object>> valueHistory = new TreeMap<Long, Map<String, Object>>();
    /**
     * ScopeKey inherits Object's equals and hashCode, so scopes match by identity and a new
     * ScopeKey never finds another key's values.
     */
    private final Map<ScopeKey, Map<String, Object>> scopes = new HashMap<ScopeKey, Map<String, Object>>();
    private final List<Apptimize.OnExperimentRunListener> listeners =
            new ArrayList<Apptimize.OnExperimentRunListener>();
    /**
     * Added to the system clock for every recorded time; it is zero until setTimestamp changes it.
     */
    private long offsetMillis;

    public DataStore(String version, Map<String, VariableValue> variables) {
        this.version = version;
        this.variables = variables;
    }

    public VariableValue getVariable(String name) {
        return variables.get(name);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Only TestDescriptor entries count as test runs; other values and missing names return with
     * no effect, since instanceof is false for null.
     */
    public void recordAccess(String name) {
        VariableValue value = variables.get(name);
        if (!(value instanceof TestDescriptor)) {
            return;
        }
        TestDescriptor descriptor = (TestDescriptor) value;
        String testName = descriptor.getClassName();
        String variantName = descriptor.getMethodName();
        // Replaces any earlier info for the same test, so testInfos holds only the latest variant
        // per test.
        testInfos.put(testName, new ApptimizeTestInfo(testName, variantName));
        // Listeners run synchronously after testInfos is updated, so a listener can already read
        // the new info.
        for (Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(testName, variantName);
        }
    }

    /**
     * Returns the live map, so callers see later runs without fetching it again.
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return testInfos;
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        listeners.add(listener);
    }

    /**
     * Replaces the offset rather than adding to it, and affects only values recorded afterwards.
     */
    @Override
    public void setTimestamp(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    /**
     * Example: with an offset of 100000 and a clock of 1000, the value lands under 101000. A
     * second call in that same millisecond adds to the same inner map, and a repeated key there
     * overwrites the earlier value.
     */
    private void record(String key, Object value) {
        Long time = System.currentTimeMillis() + offsetMillis;
        Map<String, Object> entries = valueHistory.get(time);
        if (entries == null) {
            entries = new HashMap<String, Object>();
            valueHistory.put(time, entries);
        }
        entries.put(key, value);
    }

    public void putValue(String key, Object value) {
        record(key, value);
    }

    public void putDouble(String key, double newValue) {
        record(key, newValue);
    }

    public void putDoubleAttribute(String attributeName, double newValue) {
        record(attributeName, newValue);
    }

    /**
     * Records null instead of deleting, so the history keeps the key mapped to null as a mark of
     * the removal.
     */
    public void removeEntry(String key) {
        record(key, null);
    }

    /**
     * Stores the metaData reference itself under the event name through record, so later changes
     * to that map would show in the history.
     */
    @Override
    public void sendEvent(String eventName, EventProperties eventProperties, Map<String, Object> metaData) {
        record(eventName, metaData);
    }

    /**
     * Returns the live TreeMap, keys in ascending time.
     */
    public Map<Long, Map<String, Object>> getValueHistory() {
        return valueHistory;
    }

    /**
     * Creates the scope's map on first use; a repeated key overwrites the earlier value.
     */
    public void putScopedValue(ScopeKey scopeKey, String key, Object value) {
        Map<String, Object> values = scopes.get(scopeKey);
        if (values == null) {
            values = new HashMap<String, Object>();
            scopes.put(scopeKey, values);
        }
        values.put(key, value);
    }

    /**
     * Merges one entry at a time into the existing scope map, so keys absent from valueMap are
     * kept.
     */
    public void putScopedValues(ScopeKey scopeKey, Map<String, Object> valueMap) {
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            putScopedValue(scopeKey, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Drops the whole scope at once, so getScopedValues then returns null rather than an empty
     * map.
     */
    public void removeScope(ScopeKey scopeKey) {
        scopes.remove(scopeKey);
    }

    public Map<String, Object> getScopedValues(ScopeKey scopeKey) {
        return scopes.get(scopeKey);
    }
}
