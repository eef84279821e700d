package com.cydara.cueme.extension;

/**
 * Receives what a container plugin answers; the workbench hands it on to the page's
 * <plugin>.onPluginError and <plugin>.onPluginData.
 */
public interface IContainerPluginListener {
    void onPluginError(String error);

    /**
     * action tells the page which call the data answers.
     */
    void onPluginData(String action, String data);
}
