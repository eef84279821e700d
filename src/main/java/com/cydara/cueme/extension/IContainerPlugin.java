package com.cydara.cueme.extension;

/**
 * A container extension, named in the container plugin settings: the workbench page reaches it
 * as window.<plugin name>.execute(action, data), and it answers through its listener.
 */
public interface IContainerPlugin {
    /**
     * Answers come through this listener, not through execute.
     */
    void setListener(IContainerPluginListener listener);

    /**
     * The action and its data arrive as text, as the page passed them.
     */
    void execute(String action, String data);
}
