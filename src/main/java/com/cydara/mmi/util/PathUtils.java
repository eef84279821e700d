package com.cydara.mmi.util;

import com.cydara.mmi.gui.Application;

import java.io.File;

/**
 * The container's folders, all under the host's private files folder.
 */
public class PathUtils {

    private static String base(String name) {
        // Needs the application context. The folder is not created here.
        return new File(Application.getContext().getFilesDir(), name).getAbsolutePath();
    }

    /** Files of the signed-in user (recordings and the like). */
    public static String getUserBasePath() {
        return base("user");
    }

    /** The container's own state: update lists, migration marks, downloads. */
    public static String getWorkspacePath() {
        return base("workspace");
    }

    /** Root of the installed resources; a resource:// URL names a path below it. */
    public static String getResourcePath() {
        return base("resources");
    }

    /** The workbench application's resources. */
    public static String getWBResourcePath() {
        return getResourcePath() + File.separator + "WorkbenchApplication";
    }

    /** Where the prepackage is unpacked while it is installed. */
    public static String getPrepackageTemporaryStoragePath() {
        return base("prepackage");
    }
}
