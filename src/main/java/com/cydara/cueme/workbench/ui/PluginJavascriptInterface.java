/*
 * Exposes one container plugin to the page's JavaScript: execute(action, data) is logged with the
 * plugin's name and handed unchanged to the plugin, on WebView's JavaScript bridge thread rather
 * than the UI thread.
 */
package com.cydara.cueme.workbench.ui;

import android.webkit.JavascriptInterface;

import com.cydara.cueme.extension.IContainerPlugin;
import com.cydara.mmi.log.Logger;

/**
 * The workbench page's window.<plugin name> object: it hands the page's calls to the plugin.
 */
final class PluginJavascriptInterface {
    private final String name;
    private final IContainerPlugin plugin;
    private final Logger logger;

    PluginJavascriptInterface(String name, IContainerPlugin plugin, Logger logger) {
        this.name = name;
        this.plugin = plugin;
        this.logger = logger;
    }

    @JavascriptInterface
    public void execute(String action, String data) {
        logger.debug("ContainerPlugin : %s : execute %s", name, action);
        plugin.execute(action, data);
    }
}
