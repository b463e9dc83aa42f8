/*
 * Acts as the facade an Android app calls to run A/B test methods, read test variables, store
 * values and send events, mostly by forwarding to a shared DataStore. Test runs look up a
 * descriptor variable and then invoke the chosen no-argument method on the test object by
 * reflection. Any lookup or invocation failure falls back to the test's baseline method, and a
 * RuntimeException is returned rather than thrown. Static helpers check and read a Properties
 * object against fixed key sets and value mappings. Every log text and key comes from the STRINGS
 * table, which is filled once when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    /**
     * Log tag for every message from this class; it is the class's simple name.
     */
    private static final String TAG = ApptimizeCore.class.getSimpleName();

    private final DataStore dataStore;
    private final Config config;
    private final RuntimeState runtimeState;

    /**
     * Message fragments and key names, built once at class load and read only by index, so
     * inserting or reordering entries shifts every message and key that uses a later index.
     */
    private static final String[] STRINGS = {decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars(""))};

    /**
     * Property names that validateProperties accepts; any other name makes validation throw.
     */
    static final Set<String> ALLOWED_KEYS;

    static {
        final Set<String> keys = new HashSet<String>();
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        ALLOWED_KEYS = Collections.unmodifiableSet(keys);
    }

    /**
     * Maps a property value to the platform name that getPlatform returns; lookupMapped rejects
     * any value that is not a key here.
     */
    static final Map<String, String> DEFAULT_PLATFORMS;

    static {
        final Map<String, String> platforms = new HashMap<String, String>();
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        DEFAULT_PLATFORMS = Collections.unmodifiableMap(platforms);
    }

    /**
     * Maps a property value to the environment name that getEnvironment returns, with the same
     * rejection of unlisted values.
     */
    static final Map<String, String> DEFAULT_ENVIRONMENTS;

    static {
        final Map<String, String> environments = new HashMap<String, String>();
        environments.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        environments.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        environments.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        environments.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        DEFAULT_ENVIRONMENTS = Collections.unmodifiableMap(environments);
    }

    private final Context context;
    private final String appKey;
    /**
     * Both caches are only touched by flushCaches, which empties their storage.
     */
    private final Cache primaryCache;
    private final Cache secondaryCache;
    private final ApptimizeOptions options;

    /**
     * Stores the collaborators as given, without null checks; every instance method relies on
     * dataStore, and the session and reporter come from runtimeState.
     */
    public ApptimizeCore(DataStore dataStore, Config config, RuntimeState runtimeState,
                         Context context, String appKey, Cache primaryCache,
                         Cache secondaryCache, ApptimizeOptions options) {
        this.dataStore = dataStore;
        this.config = config;
        this.runtimeState = runtimeState;
        this.context = context;
        this.appKey = appKey;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.options = options;
    }

    /**
     * Picks a method name (the descriptor's, or a default when there is no descriptor) and looks
     * up a public no-argument method of that name. If that fails, it may retry under an alternate
     * name. A missing method, a declared checked exception or an access failure all run
     * test.baseline() and return null. A RuntimeException thrown by the test method, by
     * baseline(), or during lookup is logged and returned instead of thrown, so the caller decides
     * whether to rethrow it.
     */
    public static RuntimeException runTestDescriptor(ApptimizeTest test, TestDescriptor testDescriptor,
                                                     String testName, DataStore dataStore) {
        String methodName = STRINGS[51];
        try {
            if (testDescriptor != null) {
                methodName = testDescriptor.getMethodName();
            }
            Method method;
            try {
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = null;
                String obsoletePrefixMethodName = null;
                String displayMethodName = methodName;

                // A name containing one marker is retried with one substring replaced. A name
                // containing the other marker is retried with a different replacement, and the
                // error message then shows the rewritten name. A name with neither marker gets no
                // retry.
                if (methodName.contains(STRINGS[42])) {
                    obsoletePrefixMethodName = methodName.replace(STRINGS[49], STRINGS[33]);
                } else if (methodName.contains(STRINGS[41])) {
                    obsoletePrefixMethodName = methodName.replace(STRINGS[50], STRINGS[55]);
                    displayMethodName = obsoletePrefixMethodName;
                }

                if (obsoletePrefixMethodName != null) {
                    try {
                        method = test.getClass().getMethod(obsoletePrefixMethodName);
                        // The found name replaces the original so that later log messages name the
                        // method actually run.
                        methodName = obsoletePrefixMethodName;
                    } catch (NoSuchMethodException e2) {
                        method = null;
                    }
                }

                if (method == null) {
                    Logger.error(TAG, STRINGS[32] + displayMethodName +
                            STRINGS[30] + testName + STRINGS[31]);
                    methodName = STRINGS[44];
                    test.baseline();
                    return null;
                }
            }
            if (testDescriptor != null) {
                Logger.debug(TAG, STRINGS[34] + testName +
                        STRINGS[48] + methodName + STRINGS[47]);
            }
            // Any declared throws type that is not a RuntimeException, such as IOException or an
            // Error, is rejected, because only a RuntimeException can be handed back through the
            // return value.
            for (Class<?> exception : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.error(TAG, STRINGS[58] + methodName +
                            STRINGS[60] + testName + STRINGS[52]);
                    methodName = STRINGS[29];
                    test.baseline();
                    return null;
                }
            }

            // Access is recorded only for descriptor-driven runs with a store, and before
            // invocation, so it counts even when the method then throws.
            if (testDescriptor != null && dataStore != null) {
                dataStore.recordAccess(StringUtil.format(STRINGS[57], null, testName));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, STRINGS[36] + methodName +
                        STRINGS[40] + testName + STRINGS[37], e);
                methodName = STRINGS[53];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // The wrapped cause is what the test method threw: a RuntimeException is returned
                // to the caller, while an Error or another cause is only logged, and null is
                // returned without running baseline.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, STRINGS[45] + methodName +
                            STRINGS[56] + testName + STRINGS[39], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.error(TAG, STRINGS[54] + methodName +
                        STRINGS[35] + testName + STRINGS[46], e);
                return null;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[38] + methodName +
                    STRINGS[59] + testName + STRINGS[43], e);
            return e;
        }
    }

    /**
     * The test's descriptor is stored as a variable whose name is built from testName. If that
     * variable is missing or of another type, the descriptor stays null and the default method
     * runs. If the lookup itself throws, only baseline runs.
     */
    public RuntimeException runTest(String testName, ApptimizeTest target) {
        TestDescriptor testDescriptor = null;

        try {
            VariableValue val = dataStore.getVariable(StringUtil.format(STRINGS[14], null, testName));

            // A null or non-descriptor value is not an error: runTestDescriptor then picks the
            // default method name.
            if (val == null) {
                Logger.warn(TAG, STRINGS[13] + testName +
                        STRINGS[15]);
            } else if (val instanceof TestDescriptor) {
                testDescriptor = (TestDescriptor)val;
            } else {
                Logger.debug(TAG, STRINGS[16] + testName +
                        STRINGS[18]);
            }

        } catch (Exception e) {
            // Lookup failure skips reflection entirely; baseline still runs so the user sees the
            // control behaviour, and any RuntimeException from it is returned.
            Logger.critical(TAG, STRINGS[17], e);
            try {
                target.baseline();
            } catch (RuntimeException caught) {
                return caught;
            }

            return null;
        }

        return runTestDescriptor(target, testDescriptor, testName, dataStore);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Read through runtimeState on each call, so it returns whatever session is current then.
     */
    public Session getSession() {
        return runtimeState.getSession();
    }

    public void removeEntry(String key) {
        dataStore.removeEntry(key);
    }

    public void putDouble(String key, double newValue) {
        dataStore.putDouble(key, newValue);
    }

    public void putDoubleAttribute(String attributeName, double newValue) {
        dataStore.putDoubleAttribute(attributeName, newValue);
    }

    /**
     * metaData must not be null, because the HashMap copy constructor rejects null; the copy means
     * later changes by the caller do not reach the store.
     */
    public void sendEvent(String eventName, EventProperties eventProperties,
                          Map<String, Object> metaData) {
        // Copy the metadata into a HashMap.
        dataStore.sendEvent(eventName, eventProperties, new HashMap<String, Object>(metaData));
    }

    /**
     * Returns the server value only after every check passes: the variable must exist, its type
     * must match the local declaration, and for string-valued variables the server string must
     * equal the local one. Each failed check after the first also reports VALUE_REJECTED, and
     * every failure returns the local default. Access is recorded only when all checks pass.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        T defaultValue = VariableHelper.defaultValue(var);
        String varName = VariableHelper.name(var);

        //Fetch the variable
        VariableValue variableValue = dataStore.getVariable(varName);

        // A missing variable is only a warning and is not reported, since the server may not
        // define it yet.
        if (variableValue == null) {
            Logger.warn(TAG, STRINGS[10] + StringUtil.quote(varName) +
                    STRINGS[2]);
            return defaultValue;
        }

        if (variableValue.getType().equals(VariableHelper.typeOf(var)) == false) {
            Logger.error(TAG, STRINGS[9] + StringUtil.quote(varName) +
                    STRINGS[0] + variableValue.getType() + STRINGS[11]);
            runtimeState.getReporter().report(ErrorCode.VALUE_REJECTED);
            return defaultValue;
        }

        String localString = VariableHelper.stringValue(var);
        // A non-null local string marks a string-valued variable; other kinds skip these two
        // checks.
        if (localString != null) {
            //For string variables, validate that their values match
            if (variableValue instanceof StringVariable == false) {
                Logger.error(TAG, STRINGS[4] + StringUtil.quote(varName) +
                        STRINGS[7]);
                runtimeState.getReporter().report(ErrorCode.VALUE_REJECTED);
                return defaultValue;
            }

            // Validate that the server string matches the local one.
            String serverString = ((StringVariable) variableValue).getStringValue();
            if (!localString.equals(serverString)) {
                Logger.error(TAG, STRINGS[1] + StringUtil.quote(varName) +
                        STRINGS[6] + serverString + STRINGS[5]);
                runtimeState.getReporter().report(ErrorCode.VALUE_REJECTED);
                return defaultValue;
            }
        }

        // Recorded only on the accepted path, so rejected or missing variables never count as
        // accessed.
        dataStore.recordAccess(varName);

        // A value flagged as default yields the local default; otherwise the cast is unchecked and
        // relies on the type comparison above.
        T result = variableValue.isDefault() ? defaultValue : (T)variableValue.getValue();
        Logger.debug(TAG, STRINGS[8] + StringUtil.quote(varName) +
                STRINGS[3] + result);
        return result;
    }

    public void putValue(String key, Object value) {
        dataStore.putValue(key, value);
    }

    public void putScopedValue(ScopeKey scopeKey, String key, Object value) {
        dataStore.putScopedValue(scopeKey, key, value);
    }

    public void putScopedValues(ScopeKey scopeKey, Map<String, Object> valueMap) {
        dataStore.putScopedValues(scopeKey, valueMap);
    }

    public void removeScope(ScopeKey scopeKey) {
        dataStore.removeScope(scopeKey);
    }

    public Map<String, Object> getScopedValues(ScopeKey scopeKey) {
        return dataStore.getScopedValues(scopeKey);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return dataStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getValueHistory() {
        return dataStore.getValueHistory();
    }

    public String getVersion() {
        return dataStore.getVersion();
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.addExperimentListener(listener);
    }

    /**
     * Validate the keys and values in the properties object.
     *
     * If any key is not allowed or has no string value, throws an ApptimizeException.
     */
    public static void validateProperties(final Properties properties) {
        final Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            // Properties.propertyNames includes default entries and fails with ClassCastException
            // if any key is not a String.
            final String key = (String) names.nextElement();

            final String value = properties.getProperty(key);
            // getProperty yields null when a key maps to a non-String value, so such entries are
            // rejected too.
            if ((value == null) || !ALLOWED_KEYS.contains(key)) {
                // rethrow throws the checked ApptimizeException without a throws clause; the outer
                // throw never runs and only tells the compiler the path ends.
                throw rethrow(new ApptimizeException(STRINGS[12] + key));
            }

            // Remove leading and trailing whitespace of all values.
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * When the first key is present, a property value is returned unmapped. Otherwise the second
     * property is translated through DEFAULT_PLATFORMS. The result is null when neither property
     * is set, and an unlisted value throws.
     */
    public static String getPlatform(final Properties properties) {
        if (properties.containsKey(STRINGS[20])) {
            return properties.getProperty(STRINGS[21]);
        }
        return lookupMapped(properties, STRINGS[19], DEFAULT_PLATFORMS);
    }

    /**
     * Same order as getPlatform: a direct value first, then a mapped lookup through
     * DEFAULT_ENVIRONMENTS, null when absent, and a throw for unlisted values.
     */
    public static String getEnvironment(final Properties properties) {
        if (properties.containsKey(STRINGS[24])) {
            return properties.getProperty(STRINGS[23]);
        }
        return lookupMapped(properties, STRINGS[25], DEFAULT_ENVIRONMENTS);
    }

    /**
     * Returns null when the property is absent and the mapped value when it is listed. Any other
     * value throws ApptimizeException unchecked, with the property name and value in the message.
     * containsKey ignores default entries, while getProperty consults them.
     */
    private static String lookupMapped(final Properties properties,
                                       final String property,
                                       final Map<String, String> mapping) {
        if (!properties.containsKey(property)) {
            return null;
        }
        final String value = properties.getProperty(property);
        if (mapping.containsKey(value)) {
            return mapping.get(value);
        }
        throw rethrow(new ApptimizeException(
                STRINGS[61] + property + STRINGS[62] + value));
    }

    /**
     * Returns null when unset. "42" gives 42L, but "4.2", "12a" or a value beyond the long range
     * throws a checked ApptimizeException without the parse error as cause. Leading spaces would
     * fail, but validateProperties trims them first.
     */
    public static Long getLongProperty(final Properties properties) throws ApptimizeException {
        final String propertyString = properties.getProperty(STRINGS[26]);
        if (propertyString != null) {
            try {
                return Long.parseLong(propertyString);
            } catch (final NumberFormatException e) {
                throw new ApptimizeException(STRINGS[27]);
            }
        }
        return null;
    }

    /**
     * Tri-state result: null when unset. Otherwise Boolean.valueOf gives true only for "true" in
     * any letter case, so "yes" or "1" gives false.
     */
    public static Boolean getOptionalBoolean(final Properties properties) {
        final String propertyString = properties.getProperty(STRINGS[63]);
        if (propertyString != null) {
            return Boolean.valueOf(propertyString);
        }
        return null;
    }

    public static String getStringProperty(final Properties properties) {
        return properties.getProperty(STRINGS[28]);
    }

    /**
     * Unlike getOptionalBoolean, an unset property reads as false.
     */
    public static boolean getBooleanProperty(final Properties properties) {
        final String property = properties.getProperty(STRINGS[22]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return false;
    }

    /**
     * Empties only the storage of both caches; no other cache state is reset.
     */
    public void flushCaches() {
        primaryCache.getStorage().clear();
        secondaryCache.getStorage().clear();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * The class name doubles as the test name in log messages and access records.
     */
    public RuntimeException runTestNamed(ApptimizeTest test, String className, String methodName) {
        return runTestDescriptor(test, new TestDescriptor(className, methodName, false, null), className, dataStore);
    }

    /**
     * Copies the string's characters into a new array. The loop condition allows XOR with '#' only
     * when the array has fewer than two characters; longer input is returned unchanged.
     */
    private static final char[] prepareChars(String x) {
        char[] c = x.toCharArray();
        for (int charIndex = 0; c.length < 2 && charIndex < c.length; charIndex++) {
            c[charIndex] ^= '#';
        }
        return c;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, so the five keys
     * repeat every five characters and the caller's array is altered. The starting key is always
     * replaced before use. Interning makes equal results share one String instance.
     */
    private static String decodeString(final char[] chars) {
        char[] charArray = chars;
        String res = null;
        int key = '#';
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 35;
                    break;
            }
            charArray[i] ^= key;
        }
        res = new String(charArray);
        return res.intern();
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at run time, and a checked exception passes
        // through callers without a throws clause. The method never returns normally.
        throw (T) thrown;
    }
}
