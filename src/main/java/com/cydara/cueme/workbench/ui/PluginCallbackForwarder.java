package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.extension.IContainerPluginListener;

/**
 * Use to dispatch callback data back to caller.
 */
final class PluginCallbackForwarder implements IContainerPluginListener {
    private String pluginName;
    private ContainerPluginLoader pluginManager;

    PluginCallbackForwarder(ContainerPluginLoader mgr, String pn) {
        this.pluginManager = mgr;
        this.pluginName = pn;
    }

    public final void onPluginError(String s) {
        pluginManager.view.logger.debug(
                "ContainerPlugin : onPluginError : pluginName=%s : arrived. error=%s",
                pluginName, s);
        pluginManager.view.invokePluginCallback(pluginName + ".onPluginError", s);
    }

    public final void onPluginData(String arg1, String arg2) {
        pluginManager.view.logger.debug(
                "ContainerPlugin : onPluginData : pluginName=%s : arrived.",
                pluginName);
        pluginManager.view.invokePluginDataCallback(pluginName + ".onPluginData", arg1, arg2);
    }
}
