/*
 * Exercises ApptimizeCore through one fixture: a variables map held by the DataStore, a Reporter
 * inside RuntimeState, and two Caches whose storage the tests inspect directly. Each test changes
 * the map or caches it handed in, then checks what ApptimizeCore returns, records in the DataStore
 * or counts in the Reporter. JUnit creates a new instance for each test method, so every field
 * starts fresh. The static property helpers are tested against a bare Properties object.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApptimizeCoreTest {
    /**
     * Passed by reference into dataStore, so storeDescriptor and the direct puts change what core
     * sees without rebuilding anything.
     */
    private final Map<String, VariableValue> variables = new HashMap<String, VariableValue>();
    private final DataStore dataStore = new DataStore("2.1", variables);
    private final Reporter reporter = new Reporter();
    private final Cache primaryCache = new Cache();
    private final Cache secondaryCache = new Cache();
    private final ApptimizeCore core = new ApptimizeCore(dataStore, new Config(),
            new RuntimeState(new Session(), reporter), new ContextWrapper(null), "key",
            primaryCache, secondaryCache, new ApptimizeOptions());

    /**
     * Each variant appends its own name to ran, so the list shows which methods ran and in what
     * order.
     */
    public static class RecordingTest extends ApptimizeTest {
        /**
         * A single static instance lets the fallback test use assertSame to confirm the exact
         * thrown object comes back.
         */
        static final RuntimeException FAILURE = new IllegalStateException("variant failed");
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void green() {
            ran.add("green");
        }

        public void blue() {
            ran.add("blue");
        }

        /**
         * Declares a checked exception; the tests expect runTest to skip this variant and run
         * baseline instead.
         */
        public void checked() throws IOException {
            ran.add("checked");
        }

        /**
         * Throws before appending, so ran is unchanged when this variant is chosen.
         */
        public void failing() {
            throw FAILURE;
        }
    }

    // The test's lookup key is a hidden string that decodes to "".
    private void storeDescriptor(String methodName) {
        // Overwrites the single descriptor, so each call changes which variant the next runTest
        // picks.
        variables.put("", new TestDescriptor("Checkout", methodName, false, null));
    }

    @Test
    public void runTestRunsStoredVariantAndRunTestNamedRunsNamedMethod() {
        storeDescriptor("green");
        RecordingTest test = new RecordingTest();
        // Both calls return null when the variant finishes without throwing; runTest runs the
        // stored green, while runTestNamed ignores the stored descriptor and runs blue.
        assertNull(core.runTest("Checkout", test));
        assertNull(core.runTestNamed(test, "Checkout", "blue"));
        assertEquals(Arrays.asList("green", "blue"), test.ran);
    }

    @Test
    public void runningTestFillsTestInfosAndCallsListener() {
        storeDescriptor("green");
        final List<String> runs = new ArrayList<String>();
        // Registered before runTest so that the run reaches it.
        core.addExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String testName, String variantName) {
                runs.add(testName + ":" + variantName);
            }
        });
        core.runTest("Checkout", new RecordingTest());
        // Exactly one notification, made of the class and method names taken from the descriptor.
        assertEquals(Arrays.asList("Checkout:green"), runs);
        assertEquals("green", core.getTestInfos().get("Checkout").getVariantName());
    }

    @Test
    public void runTestFallsBackToBaselineOrReturnsVariantFailure() {
        // Three baseline runs in order: no descriptor stored, a method name with no matching
        // method, and a variant that declares a checked exception.
        RecordingTest test = new RecordingTest();
        core.runTest("Checkout", test);
        storeDescriptor("missing");
        core.runTest("Checkout", test);
        storeDescriptor("checked");
        core.runTest("Checkout", test);
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), test.ran);

        storeDescriptor("failing");
        // The variant's own exception is returned instead of thrown, and baseline does not run in
        // its place, so ran stays at three.
        assertSame(RecordingTest.FAILURE, core.runTest("Checkout", test));
        assertEquals(3, test.ran.size());
    }

    @Test
    public void getVariableValueReturnsServedValue() {
        variables.put("price", new VariableValue(Double.class, false, 2.5));
        // The served Double matches the Double variable, so 2.5 wins over the default 1.0; a delta
        // of 0 demands exact equality.
        assertEquals(2.5, core.getVariableValue(new ApptimizeVar<Double>("price", Double.class, 1.0)), 0);
    }

    @Test
    public void getVariableValueFallsBackToDefault() {
        // A name with no entry yields the default and counts no rejection.
        assertEquals("none", core.getVariableValue(new ApptimizeVar<String>("missing", String.class, "none")));
        assertEquals(0, reporter.getCount(ErrorCode.VALUE_REJECTED));

        variables.put("count", new VariableValue(Double.class, false, 3.0));
        // Double 3.0 served for an Integer variable is rejected: the default 7 comes back and the
        // count goes from 0 to 1.
        assertEquals(7, (int) core.getVariableValue(new ApptimizeVar<Integer>("count", Integer.class, 7)));
        assertEquals(1, reporter.getCount(ErrorCode.VALUE_REJECTED));

        // A plain VariableValue and a StringVariable whose stringValue differs from the default
        // both give local, and each counts one rejection, so 1 + 2 = 3.
        variables.put("plain", new VariableValue(String.class, false, "served"));
        assertEquals("local", core.getVariableValue(new ApptimizeVar<String>("plain", String.class, "local")));
        variables.put("title", new StringVariable("other", false, "served"));
        assertEquals("local", core.getVariableValue(new ApptimizeVar<String>("title", String.class, "local")));
        assertEquals(3, reporter.getCount(ErrorCode.VALUE_REJECTED));

        // A stringValue equal to the default with isDefault true gives local and leaves the count
        // at 3.
        variables.put("marked", new StringVariable("local", true, "served"));
        assertEquals("local", core.getVariableValue(new ApptimizeVar<String>("marked", String.class, "local")));
        assertEquals(3, reporter.getCount(ErrorCode.VALUE_REJECTED));
    }

    @Test
    public void sendEventKeepsCopyOfMetadata() {
        Map<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("screen", "cart");
        core.sendEvent("purchase", new EventProperties(), metaData);
        // Changing the caller's map after the call must not reach the recorded entry, so core has
        // to store a copy; DataStore stores whatever it is given.
        metaData.put("screen", "changed");
        // Only one time key exists here, so the first value in the history is the event's map.
        Map<String, Object> entries = core.getValueHistory().values().iterator().next();
        assertEquals("cart", ((Map<?, ?>) entries.get("purchase")).get("screen"));
    }

    @Test
    public void valuesShowInHistoryInTimeOrderWithOffset() {
        long before = System.currentTimeMillis();
        // Each offset is set before its write, so the four values land 100000 ms apart and can
        // never share a millisecond key.
        dataStore.setTimestamp(100000);
        core.putValue("level", 4);
        dataStore.setTimestamp(200000);
        core.putDouble("score", 1.5);
        dataStore.setTimestamp(300000);
        core.putDoubleAttribute("age", 30.0);
        dataStore.setTimestamp(400000);
        core.removeEntry("level");
        long after = System.currentTimeMillis();

        List<Long> times = new ArrayList<Long>(core.getValueHistory().keySet());
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>(core.getValueHistory().values());
        assertEquals(4, times.size());
        for (int i = 0; i < 4; i++) {
            long offset = (i + 1) * 100000L;
            // Bounds each recorded time by the clock readings taken before and after the writes,
            // plus that step's offset; for i = 2 the offset is 300000.
            assertTrue(times.get(i) >= before + offset && times.get(i) <= after + offset);
        }
        assertEquals(4, entries.get(0).get("level"));
        assertEquals(1.5, entries.get(1).get("score"));
        assertEquals(30.0, entries.get(2).get("age"));
        // removeEntry leaves the key mapped to null rather than deleting it, so containsKey is
        // checked separately from get.
        assertTrue(entries.get(3).containsKey("level"));
        assertNull(entries.get(3).get("level"));
    }

    @Test
    public void scopedValuesAreKeptPerScopeUntilRemoved() {
        ScopeKey scope = new ScopeKey();
        core.putScopedValue(scope, "user", "ada");
        Map<String, Object> more = new HashMap<String, Object>();
        more.put("plan", "pro");
        core.putScopedValues(scope, more);
        // putScopedValues merged plan into the scope that already held user, giving two entries.
        assertEquals(2, core.getScopedValues(scope).size());
        assertEquals("ada", core.getScopedValues(scope).get("user"));
        // A new ScopeKey is not equal to scope, so the lookup finds nothing and returns null.
        assertNull(core.getScopedValues(new ScopeKey()));
        core.removeScope(scope);
        assertNull(core.getScopedValues(scope));
    }

    // Every property key is a hidden string that decodes to "".
    @Test
    public void validatePropertiesTrimsValuesThatGettersRead() throws ApptimizeException {
        Properties properties = new Properties();
        properties.setProperty("", " 42 ");
        // After validation every getter reads 42 without the surrounding spaces, and
        // getLongProperty parses it to a Long.
        ApptimizeCore.validateProperties(properties);
        assertEquals("42", ApptimizeCore.getPlatform(properties));
        assertEquals("42", ApptimizeCore.getEnvironment(properties));
        assertEquals(Long.valueOf(42), ApptimizeCore.getLongProperty(properties));
        assertEquals("42", ApptimizeCore.getStringProperty(properties));
        // Setting the value to true makes both boolean getters true; the optional one returns it
        // boxed.
        properties.setProperty("", "true");
        assertEquals(Boolean.TRUE, ApptimizeCore.getOptionalBoolean(properties));
        assertTrue(ApptimizeCore.getBooleanProperty(properties));
    }

    @Test
    public void propertyErrorsAndAbsentKeys() {
        Properties properties = new Properties();
        // With no key set, the optional boolean is null while the plain getter falls back to
        // false.
        assertNull(ApptimizeCore.getOptionalBoolean(properties));
        assertEquals(false, ApptimizeCore.getBooleanProperty(properties));

        properties.setProperty("unknown", "x");
        try {
            // An unrecognized key must make validation throw ApptimizeException naming that key.
            // fail throws AssertionError, which catch (Exception) does not catch, so a missing
            // throw still fails the test.
            ApptimizeCore.validateProperties(properties);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ApptimizeException);
            assertTrue(e.getMessage().contains("unknown"));
        }

        properties.clear();
        properties.setProperty("", "many");
        try {
            // A value that is not a number must make getLongProperty throw ApptimizeException.
            ApptimizeCore.getLongProperty(properties);
            fail();
        } catch (ApptimizeException expected) {
        }
    }

    @Test
    public void flushCachesEmptiesBothCaches() {
        primaryCache.getStorage().put("a", 1);
        secondaryCache.getStorage().put("b", 2);
        // flushCaches must clear both storages that the test filled directly.
        core.flushCaches();
        assertTrue(primaryCache.getStorage().isEmpty());
        assertTrue(secondaryCache.getStorage().isEmpty());
    }
}
