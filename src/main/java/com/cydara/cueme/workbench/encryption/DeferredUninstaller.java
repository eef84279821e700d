package com.cydara.cueme.workbench.encryption;

import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;

/**
 * Bundles still in use by the running workbench are uninstalled at the next start instead of
 * now: their names wait in the workspace until the Felix launcher starts.
 */
public class DeferredUninstaller {
    private static final DeferredUninstaller INSTANCE = new DeferredUninstaller();
    private final Logger logger = CuemeLogger.getLogger("com.cydara");

    public static DeferredUninstaller getInstance() {
        return INSTANCE;
    }

    private static File list() {
        return new File(PathUtils.getWorkspacePath(), "deferredUninstall.txt");
    }

    public synchronized void schedule(String bundleName) {
        // Names are appended one per line. A name scheduled twice is listed twice, and uninstall
        // skips a bundle that is already gone.
        String names = list().exists() ? FileUtils.readFileStringData(list().getPath(), logger) : "";
        FileUtils.writeToFile(list().getPath(), names + bundleName + "\n", logger);
        logger.debug("DeferredUninstaller : schedule() : %s", bundleName);
    }

    /** Uninstalls the bundles scheduled before this start. */
    public synchronized void uninstallScheduled() {
        // Launcher.start must have run first, since uninstall looks bundles up in its context.
        if (list().exists()) {
            for (String name : FileUtils.readFileStringData(list().getPath(), logger).split("\n")) {
                // Blank lines are skipped and names are trimmed.
                if (name.trim().length() > 0) {
                    Launcher.uninstall(name.trim());
                }
            }
            // Deleted even when an uninstall fails, so each name is tried only once.
            list().delete();
        }
    }
}
