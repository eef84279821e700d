/*
 * Writes a jar whose manifest makes it an OSGi bundle, and copies in the compiled bytes of one
 * activator class from that class's own class loader.
 */
package com.cydara.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Builds OSGi bundle jars from the project's compiled classes. */
public final class TestBundles {

    /** A bundle holding the activator class, with the given symbolic name and version. */
    public static File bundle(File jar, Class<?> activator, String symbolicName, String version) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", symbolicName);
        main.putValue("Bundle-Version", version);
        main.putValue("Bundle-Activator", activator.getName());
        // Only the framework package is imported, so the activator can use only that package's
        // types from outside the bundle.
        main.putValue("Import-Package", "org.osgi.framework");
        // The class-file path is derived from the name. Example: com.x.Act becomes
        // com/x/Act.class.
        String entry = activator.getName().replace('.', '/') + ".class";
        // JarOutputStream writes the manifest first, before any entry. Only the activator's own
        // class is copied, without its nested classes.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
             InputStream in = activator.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
            out.closeEntry();
        }
        return jar;
    }
}
