/*
 * Bridges a container plugin's listener callbacks back to the WorkbenchView, tagging each with the
 * plugin's name so page script can tell plugins apart.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.extension.IContainerPluginListener;

/**
 * Use to dispatch callback data back to caller.
 */
final class PluginCallbackForwarder implements IContainerPluginListener {
    private String pluginName;
    private ContainerPluginLoader pluginManager;

    PluginCallbackForwarder(ContainerPluginLoader pluginManager, String pluginName) {
        this.pluginManager = pluginManager;
        this.pluginName = pluginName;
    }

    public final void onPluginError(String error) {
        pluginManager.view.logger.debug(
                "ContainerPlugin : onPluginError : pluginName=%s : arrived. error=%s",
                pluginName, error);
        // Targets a script function named after the plugin: for plugin p the error goes to
        // p.onPluginError.
        pluginManager.view.invokePluginCallback(pluginName + ".onPluginError", error);
    }

    public final void onPluginData(String action, String data) {
        pluginManager.view.logger.debug(
                "ContainerPlugin : onPluginData : pluginName=%s : arrived.",
                pluginName);
        // Action and payload go to p.onPluginData for plugin p; unlike the error text, the payload
        // is not logged.
        pluginManager.view.invokePluginDataCallback(pluginName + ".onPluginData", action, data);
    }
}
