package com.cydara.cueme.workbench.encryption;

import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Maps a resource component's resource:// URL to its folder under the installed resources, and
 * remembers the folders of the update in progress until clearAll.
 */
class ResourceFolders {
    private static final HashMap<String, File> folders = new HashMap<>();

    static synchronized File getFolder(String resourceUrl) {
        // The first folder made for a URL is kept until clearAll, even if the resource path
        // changes.
        File folder = folders.get(resourceUrl);
        if (folder == null) {
            String name = resourceUrl.substring(resourceUrl.indexOf("://") + 3);
            folder = new File(PathUtils.getResourcePath(), name);
            folders.put(resourceUrl, folder);
        }
        return folder;
    }

    static String getFolderPath(String resourceUrl) {
        return getFolder(resourceUrl).getAbsolutePath();
    }

    static synchronized void clearAll() {
        folders.clear();
    }
}
