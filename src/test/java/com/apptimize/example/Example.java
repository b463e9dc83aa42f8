/*
 * Builds the same pieces an app would pass to ApptimizeCore and prints the outcome of each call in
 * turn. The variables map is filled before the DataStore is built, and core reads it through that
 * store. The Reporter inside RuntimeState is queried afterwards for rejection counts, and the two
 * Caches are filled by hand so that flushCaches has something to clear. Order matters: the
 * listener is registered before runTest so it sees the run, and getTestInfos is read after that
 * run, since before it get returns null and the chained getVariantName would throw.
 */
package com.apptimize.example;

import android.content.ContextWrapper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeCore;
import com.apptimize.ApptimizeException;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.Cache;
import com.apptimize.Config;
import com.apptimize.DataStore;
import com.apptimize.ErrorCode;
import com.apptimize.EventProperties;
import com.apptimize.Reporter;
import com.apptimize.RuntimeState;
import com.apptimize.ScopeKey;
import com.apptimize.Session;
import com.apptimize.StringVariable;
import com.apptimize.TestDescriptor;
import com.apptimize.VariableValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Wires the library as an app would and runs each of its jobs once. */
public class Example {
    /**
     * Variants print their names so the console shows which method runTest or runTestNamed picked.
     */
    public static class ButtonTest extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("baseline ran");
        }

        public void greenButton() {
            System.out.println("variant greenButton ran");
        }

        public void blueButton() {
            System.out.println("variant blueButton ran");
        }
    }

    public static void main(String[] args) {
        Map<String, VariableValue> variables = new HashMap<String, VariableValue>();
        // The test's lookup key is hidden and decodes to the empty string.
        variables.put("", new TestDescriptor("ButtonTest", "greenButton", false, null));
        variables.put("title", new StringVariable("Welcome", false, "Hello there"));
        variables.put("price", new VariableValue(Double.class, false, 2.5));
        // A Double served for the Integer variable requested below; the tests expect this to be
        // rejected, so count should print the default 7.
        variables.put("count", new VariableValue(Double.class, false, 3.0));
        DataStore dataStore = new DataStore("1.0.0", variables);
        Reporter reporter = new Reporter();
        Cache primaryCache = new Cache();
        Cache secondaryCache = new Cache();
        ApptimizeCore core = new ApptimizeCore(dataStore, new Config(),
                new RuntimeState(new Session(), reporter), new ContextWrapper(null), "example-app-key",
                primaryCache, secondaryCache, new ApptimizeOptions());

        // Registered before runTest so that the run reaches it.
        core.addExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String testName, String variantName) {
                System.out.println("listener: " + testName + " ran " + variantName);
            }
        });
        ButtonTest test = new ButtonTest();
        // Runs the stored greenButton variant and prints null on success; runTestNamed then runs
        // blueButton regardless of what is stored.
        System.out.println("runTest: " + core.runTest("ButtonTest", test));
        System.out.println("runTestNamed: " + core.runTestNamed(test, "ButtonTest", "blueButton"));

        System.out.println("title: " + core.getVariableValue(new ApptimizeVar<String>("title", String.class, "Welcome")));
        System.out.println("price: " + core.getVariableValue(new ApptimizeVar<Double>("price", Double.class, 1.0)));
        System.out.println("count: " + core.getVariableValue(new ApptimizeVar<Integer>("count", Integer.class, 7)));
        // Reads from the same Reporter that was passed inside RuntimeState, so rejections counted
        // by core show here.
        System.out.println("VALUE_REJECTED: " + reporter.getCount(ErrorCode.VALUE_REJECTED));

        Map<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("screen", "checkout");
        // No offset was set, so calls made within one millisecond share one history entry.
        core.sendEvent("purchase", new EventProperties(), metaData);
        core.putValue("level", 4);
        core.putDouble("score", 12.5);
        core.putDoubleAttribute("age", 31.0);
        // If this lands in the same millisecond as putValue, the null overwrites 4 in that entry,
        // so the printed history may show level only as null.
        core.removeEntry("level");
        System.out.println("value history: " + core.getValueHistory());

        ScopeKey scope = new ScopeKey();
        core.putScopedValue(scope, "user", "ada");
        Map<String, Object> scoped = new HashMap<String, Object>();
        scoped.put("plan", "pro");
        core.putScopedValues(scope, scoped);
        System.out.println("scoped values: " + core.getScopedValues(scope));
        // After removal the lookup prints null, not an empty map.
        core.removeScope(scope);
        System.out.println("scoped values after removeScope: " + core.getScopedValues(scope));

        // Read after runTest; before that run, get would return null and getVariantName would
        // throw.
        System.out.println("test infos: " + core.getTestInfos().keySet() + " variant "
                + core.getTestInfos().get("ButtonTest").getVariantName());
        System.out.println("version: " + core.getVersion());

        Properties unknown = new Properties();
        unknown.setProperty("unknown", "x");
        // Caught and printed, showing the message that names the unknown key.
        try {
            ApptimizeCore.validateProperties(unknown);
        } catch (Exception e) {
            System.out.println("validateProperties: " + e);
        }
        // Every property key is hidden and decodes to the empty key.
        Properties properties = new Properties();
        properties.setProperty("", " 42 ");
        ApptimizeCore.validateProperties(properties);
        System.out.println("platform: " + ApptimizeCore.getPlatform(properties));
        System.out.println("environment: " + ApptimizeCore.getEnvironment(properties));
        try {
            // Wrapped because getLongProperty throws the checked ApptimizeException for a value it
            // cannot parse; the tests show this padded value parses to 42.
            System.out.println("long property: " + ApptimizeCore.getLongProperty(properties));
        } catch (ApptimizeException e) {
            System.out.println("getLongProperty: " + e);
        }
        System.out.println("optional boolean: " + ApptimizeCore.getOptionalBoolean(properties));
        System.out.println("string property: " + ApptimizeCore.getStringProperty(properties));
        System.out.println("boolean property: " + ApptimizeCore.getBooleanProperty(properties));

        // Filled directly through getStorage, since Cache hands out its live map.
        primaryCache.getStorage().put("a", 1);
        secondaryCache.getStorage().put("b", 2);
        core.flushCaches();
        // Both maps were cleared, so this should print 0, 0.
        System.out.println("cache sizes after flushCaches: " + primaryCache.getStorage().size()
                + ", " + secondaryCache.getStorage().size());
    }
}
