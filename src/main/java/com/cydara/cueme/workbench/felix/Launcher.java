package com.cydara.cueme.workbench.felix;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The embedded OSGi framework (Apache Felix) that runs the component bundles. A bundle is
 * installed under its name (component name and impl_version) as location and started.
 */
public class Launcher {
    /**
     * Null until start, and again after stop.
     */
    public static BundleContext context;
    private static Felix felix;
    private static File storageFolder;
    private static final Logger logger = CuemeLogger.getLogger("com.cydara");

    /** Starts the framework with its bundle cache in the folder; installed bundles start again. */
    public static synchronized void start(File storage) throws Exception {
        // The same folder while running means there is nothing to do. A new folder stops the
        // running framework first.
        if (felix != null && storage.equals(storageFolder)) {
            return;
        }
        stop();
        storageFolder = storage;
        Map<String, Object> config = new HashMap<>();
        // Bundles installed earlier stay in this cache and come back on the next start.
        config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
    }

    public static synchronized void stop() throws Exception {
        if (felix != null) {
            felix.stop();
            // Waits up to 10000 ms for the framework to finish stopping.
            felix.waitForStop(10000);
            felix = null;
            context = null;
        }
    }

    /**
     * Bundles are found by location, which is the name given at install.
     */
    private static Bundle find(String bundleName) {
        for (Bundle bundle : context.getBundles()) {
            if (bundleName.equals(bundle.getLocation())) {
                return bundle;
            }
        }
        return null;
    }

    /** Installs (or updates) the bundle from the stream and starts it; false when that fails. */
    public static synchronized boolean installBundle(String bundleName, InputStream jar) {
        if (jar == null) {
            logger.error("Launcher : installBundle() : no content for %s", bundleName);
            return false;
        }
        try {
            Bundle bundle = find(bundleName);
            if (bundle == null) {
                // The name becomes the location. The stream supplies the content.
                bundle = context.installBundle(bundleName, jar);
            } else {
                // A bundle already installed keeps its id and is updated in place.
                bundle.update(jar);
            }
            // Started in both cases. A failed start returns false but leaves the bundle installed.
            bundle.start();
            return true;
        } catch (Exception e) {
            logger.error("Launcher : installBundle() : %s : %s", bundleName, e);
            return false;
        }
    }

    public static synchronized boolean uninstall(String bundleName) {
        try {
            Bundle bundle = find(bundleName);
            if (bundle != null) {
                bundle.uninstall();
            }
            // A bundle that is not installed counts as success.
            return true;
        } catch (Exception e) {
            logger.error("Launcher : uninstall() : %s : %s", bundleName, e);
            return false;
        }
    }

    /** The names of the installed bundles (the framework itself aside). */
    public static synchronized Set getInstalledBundles() {
        Set<String> names = new HashSet<>();
        for (Bundle bundle : context.getBundles()) {
            // Id 0 is the system bundle, the framework itself.
            if (bundle.getBundleId() != 0) {
                names.add(bundle.getLocation());
            }
        }
        return names;
    }
}
