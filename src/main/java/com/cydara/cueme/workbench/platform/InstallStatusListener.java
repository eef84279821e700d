package com.cydara.cueme.workbench.platform;

/**
 * Told what an update installs, and asked to download what it needs: each queued download ends in
 * InstallationManager.handleResourceDownloaded or onResourceDownloadFailed.
 */
public interface InstallStatusListener {

    String getCurrentUserId();

    void reportApplicationStatus(String name, String version, String status, String message);

    void reportStatus(String name, String version, String status, String message);

    void reportUninstallStatus(String name, String version, String status, String message);

    void reportDownloadQueued(String name, String url, String moduleType, String version, int type);

    /** Every update of the current update information is installed. */
    void markUpdateProcessed();
}
