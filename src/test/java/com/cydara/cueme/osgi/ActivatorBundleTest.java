/*
 * Runs the MinoVel and platformutils activators inside an embedded Felix framework whose storage
 * lives in a temporary folder. Before each test the framework is started and System.out is
 * redirected into a buffer, so startAndStop can find the line that each activator prints when it
 * starts. After each test the original System.out is restored first, then the framework is
 * stopped, waiting up to 10 seconds.
 */
package com.cydara.cueme.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydara.test.TestBundles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/** The component bundles' activators, run in a real Felix framework. */
public class ActivatorBundleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Felix felix;
    /**
     * Collects everything printed during a test; the PrintStream wrapping it auto-flushes, so the
     * text is there as soon as start() returns.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream standardOut;

    @Before
    public void startFramework() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, folder.newFolder("felix").getAbsolutePath());
        felix = new Felix(config);
        felix.start();
        standardOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stopFramework() throws Exception {
        // Restored before stopping Felix, so nothing printed afterwards lands in a buffer that is
        // no longer checked.
        System.setOut(standardOut);
        felix.stop();
        felix.waitForStop(10000);
    }

    /**
     * Packs the activator class into a bundle jar, installs it by file URI and starts it
     * (expecting ACTIVE and the printed line), then stops it, expecting it to fall back to
     * RESOLVED while staying installed.
     */
    private void startAndStop(Class<?> activator, String name, String line) throws Exception {
        File jar = TestBundles.bundle(folder.newFile(name + ".jar"), activator, name, "1.0.0");
        Bundle bundle = felix.getBundleContext().installBundle(jar.toURI().toString());
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertTrue(out.toString(), out.toString().contains(line));
        bundle.stop();
        assertEquals(Bundle.RESOLVED, bundle.getState());
    }

    @Test
    public void minovelActivatorStartsAndStops() throws Exception {
        startAndStop(minovel.Activator.class, "MinoVel", "Activator : start() MinoVel");
    }

    @Test
    public void platformutilsActivatorStartsAndStops() throws Exception {
        startAndStop(platformutils.Activator.class, platformutils.Activator.PLUGIN_ID,
                "Activator : start() platformutils");
    }
}
