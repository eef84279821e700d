package com.cydara.mmi.util;

import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.log.Logger;

import org.osgi.framework.Bundle;

public class ApplicationUtil {

    /**
     * The class of that name from the installed component bundles (the kind of class is named
     * for the log), or null when none has it.
     */
    public static Class<?> getClassFromClassPath(String kind, String className, Logger logger) {
        if (Launcher.context != null) {
            for (Bundle bundle : Launcher.context.getBundles()) {
                try {
                    // The first bundle that can load the name wins. Bundle order decides between
                    // duplicates.
                    return bundle.loadClass(className);
                } catch (ClassNotFoundException | IllegalStateException e) {
                    // not in this bundle
                }
            }
        }
        logger.error("ApplicationUtil : no %s %s in the installed bundles", kind, className);
        return null;
    }
}
