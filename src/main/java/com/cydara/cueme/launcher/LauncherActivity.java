/*
 * Builds the container's objects once in onCreate and then relays Activity callbacks to the
 * CuemeActivityHost. The host is registered with Application first. After that come optional
 * pinning, the bundle launcher, scheduled uninstalls, the database, keys and stores, and the
 * workbench and its services. The InstallationManager receives all its collaborators before the
 * install, migrate and cleanup steps run; then the workbench is shown and saved applications are
 * restored. Callbacks that use workbenchView test it for null, since a failure in onCreate can
 * leave it unset.
 */
package com.cydara.cueme.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.cydara.cueme.workbench.PrepackageStore;
import com.cydara.cueme.workbench.encryption.DeferredUninstaller;
import com.cydara.cueme.workbench.encryption.InstallationManager;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.platform.ClientService;
import com.cydara.cueme.workbench.platform.CryptoKeys;
import com.cydara.cueme.workbench.platform.SessionManager;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityHost;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.PropertyReader;
import com.datatheorem.android.trustkit.TrustKit;

import java.io.File;

import org.json.JSONObject;

/**
 * The program's start and its one Activity: the host behind Application, showing the workbench
 * and the apps' screens, to which it forwards its lifecycle, keys, menu, configuration changes
 * and results.
 */
public class LauncherActivity extends Activity {
    /**
     * The Bundle key for the running applications' JSON. It is written only in onSaveInstanceState
     * during a configuration change.
     */
    private static final String SAVED_APPLICATIONS = "applications";
    /**
     * Built with the Activity itself. Every forwarded callback and every Application.host() call
     * reaches this object.
     */
    private final CuemeActivityHost host = new CuemeActivityHost(this);
    ComponentDatabase database;
    WorkbenchView workbenchView;
    InstallationManager installationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else is built, so code that reaches the host through Application
        // during the steps below finds this one.
        Application.setHost(host);
        try {
            // The property defaults to false, so pinning is off unless it is set.
            if (PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false)) {
                initTrustKit();
            }
            Launcher.start(new File(getFilesDir(), "felix"));
            // Scheduled uninstalls run before the database and installation steps below.
            DeferredUninstaller.getInstance().uninstallScheduled();
            database = new ComponentDatabase(this);
            CryptoKeys keys = new CryptoKeys(new File(getFilesDir(), "keys"));
            PrepackageStore prepackageStore = new PrepackageStore(this, database);
            workbenchView = new WorkbenchView(host, database);
            // When the host's last screen closes, the workbench's exitApplication runs.
            host.setLastScreenClosedListener(workbenchView::exitApplication);
            installationManager = new InstallationManager();
            ClientService clientService = new ClientService(database);
            // The ClientService and the InstallationManager refer to each other: this gives the
            // service the manager, and the manager gets the service as its status listener further
            // down.
            clientService.setInstallationManager(installationManager, workbenchView);
            workbenchView.setServices(clientService, new SessionManager(clientService, database, workbenchView),
                    installationManager);
            installationManager.setComponentDatabase(database);
            installationManager.setWorkbenchView(workbenchView);
            installationManager.setCryptoKeys(keys);
            installationManager.setPrepackageStore(prepackageStore);
            installationManager.setStatusListener(clientService);
            // Runs only after every setter above, so the installation steps see the database,
            // view, keys, store and listener.
            installationManager.doInitialWBAppInstallation();
            installationManager.migrateResources();
            installationManager.removeStaleBundles();
            workbenchView.show();
            // Present only when onSaveInstanceState ran during a configuration change; a plain
            // restart starts with no applications.
            if (savedInstanceState != null && savedInstanceState.getString(SAVED_APPLICATIONS) != null) {
                workbenchView.restoreApplications(new JSONObject(savedInstanceState.getString(SAVED_APPLICATIONS)));
            }
        } catch (Exception e) {
            // The first failure ends the chain. Fields assigned before it stay set, later ones
            // stay null, and the Activity stays open.
            CuemeLogger.getLogger("com.cydara").error(e);
        }
    }

    /**
     * Pins the DM server's keys (res/xml/network_security_config.xml); once per process. A policy
     * TrustKit refuses (the placeholder host is no public domain) is logged, and HTTPS to the
     * server then fails instead of going unpinned.
     */
    private void initTrustKit() {
        try {
            // getInstance throws IllegalStateException until TrustKit is initialised, so a
            // recreated Activity in the same process skips initialisation.
            TrustKit.getInstance();
        } catch (IllegalStateException notYet) {
            try {
                TrustKit.initializeWithNetworkSecurityConfiguration(this);
            } catch (RuntimeException e) {
                CuemeLogger.getLogger("com.cydara").error("LauncherActivity : TrustKit not initialised : %s", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        host.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        host.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        host.onResume();
        // Null when onCreate failed before the workbench was built.
        if (workbenchView != null) {
            workbenchView.onContainerBackground(false);
        }
    }

    @Override
    protected void onPause() {
        // On pause the workbench hears first and the host pauses after it, the reverse of
        // onResume.
        if (workbenchView != null) {
            workbenchView.onContainerBackground(true);
        }
        host.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        host.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        host.onDestroy();
        super.onDestroy();
    }

    /** The menu key on the workbench opens the application switcher. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no app screen in front and a workbench present, the menu key opens the switcher and
        // is consumed. Otherwise the host gets the key first, then the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && host.getFrontScreen() == null && workbenchView != null) {
            workbenchView.showAppSwitcher();
            return true;
        }
        return host.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // An app screen in front prepares its own menu; otherwise the default menu applies.
        return host.getFrontScreen() != null ? host.onPrepareOptionsMenu(menu) : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The host gets the item first; the default handling runs only if the host does not
        // consume it.
        return host.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        host.onConfigurationChanged(newConfig);
    }

    /**
     * Only an Activity going away to be recreated saves the running applications, which it
     * releases; on a trip to the background they stay as they are.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The host saves its own state every time; the applications' JSON is added only when the
        // Activity is being recreated.
        host.onSaveInstanceState(outState);
        if (workbenchView != null && isChangingConfigurations()) {
            outState.putString(SAVED_APPLICATIONS, workbenchView.saveApplications().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        host.onRestoreInstanceState(savedInstanceState);
    }
}
