/*
 * Checks a component jar before it is used. It reads the main manifest attributes and throws an
 * Exception whose message names the mismatch, leaving the caller to decide what to do with a bad
 * bundle. Try-with-resources closes the JarFile on every path, including the throws.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class JarUtils {

    /**
     * Checks that the jar is the bundle of that component: its manifest's Bundle-SymbolicName is
     * the name and its Bundle-Version the implementation version.
     */
    public static void validateManifest(String name, String implVersion, String jarPath, Logger logger) throws Exception {
        try (JarFile jar = new JarFile(jarPath)) {
            if (jar.getManifest() == null) {
                throw new Exception("No manifest in " + name);
            }
            Attributes attributes = jar.getManifest().getMainAttributes();
            String symbolicName = attributes.getValue("Bundle-SymbolicName");
            String version = attributes.getValue("Bundle-Version");
            logger.debug("JarUtils : validateManifest() : %s %s : manifest %s %s", name, implVersion, symbolicName, version);
            // Only the part before the first semicolon is compared, so a header such as
            // name;singleton:=true still matches the name.
            if (symbolicName == null || !name.equals(symbolicName.split(";")[0].trim())) {
                throw new Exception("Bundle-SymbolicName " + symbolicName + " does not match component " + name);
            }
            // Versions are compared numerically part by part, so 1.2 matches 1.2.0, while 1.2 does
            // not match 1.10.
            if (version == null || VersionUtils.compareVersion(implVersion, version.trim()) != 0) {
                throw new Exception("Bundle-Version " + version + " does not match impl_version " + implVersion);
            }
        }
    }
}
