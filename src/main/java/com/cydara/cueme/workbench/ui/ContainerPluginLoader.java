/*
 * Loads the container plugins listed in the configuration, creates one instance of each, and
 * exposes it to page script in the workbench WebView. For each name and class entry, the class is
 * first sought through the application context's class loader. Only when that fails is it sought
 * in the Felix bundles whose CONTAINER_PLUGIN_CLASS header names it. A loaded class is
 * instantiated, given a PluginCallbackForwarder so its callbacks come back to the WorkbenchView,
 * and registered as a JavaScript interface under the plugin name. A failure for one plugin is
 * logged, and the loop goes on with the next.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.extension.IContainerPlugin;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.gui.Application;

import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.Bundle;

final class ContainerPluginLoader {
    /**
     * Supplies the logger and WebView used here, and PluginCallbackForwarder reaches the view's
     * callback methods through this field.
     */
    final WorkbenchView view;

    ContainerPluginLoader(WorkbenchView view) {
        this.view = view;
    }

    void loadContainerPlugins() {
        // A null or empty map makes the whole method a no-op.
        Hashtable<String, String> containerPlugins = CuemeConfigurator.getContainerPlugins();

        if (containerPlugins != null && containerPlugins.size() > 0) {

            // Hashtable key order is unspecified, so plugins load in no fixed order and none may
            // rely on another being registered first.
            Iterator pluginNames = containerPlugins.keySet().iterator();
            while (pluginNames.hasNext()) {
                String pluginName = (String) pluginNames.next();
                String pluginClass = containerPlugins.get(pluginName);

                // An entry without a name or class is skipped, and the remaining entries still
                // load.
                if (pluginName == null || pluginClass == null) {
                    continue;
                }

                view.logger
                        .debug("WorkbenchView: PluginManager :: loading pluginName=%s, pluginClass=%s",
                                pluginName, pluginClass);
                // Stays null until one of the two lookups succeeds; both the Felix search and the
                // instantiation step key off this value.
                Class cls = null;

                try {
                    //Try Load from Main Dex

                    view.logger
                            .debug("WorkbenchView: PluginManager :: loading plugin from main dex...");
                    // Any exception here, including ClassNotFoundException, is only logged, so the
                    // Felix search below can still run.
                    cls = Application.getContext().getClassLoader()
                            .loadClass(pluginClass);

                    view.logger
                            .debug("WorkbenchView: PluginManager :: loading plugin from main dex...done");

                } catch (Exception e) {
                    view.logger
                            .debug("WorkbenchView: PluginManager :: loading plugin from main dex...exception %s",
                                    e);
                }

                /*
                 * If nothing loaded, try loading from Felix... - search thru
                 * felix bundles for plugin - if found, load the plugin class
                 * using the classloader for the activator class
                 */
                try {
                    if (cls == null) {

                        //Look inside the felix containers

                        view.logger
                                .debug("WorkbenchView: PluginManager :: loading plugin from felix bundle dex...");
                        // Lists the framework's bundles through the bundle context held by
                        // Launcher.
                        Bundle[] bundles = Launcher.context
                                .getBundle().getBundleContext().getBundles();
                    
                       // The label lets a match leave the whole search at once and lets a
                       // non-matching bundle skip straight to the next.
                       testLoop: for (int i = 0; i < bundles.length; ++i) {

                            //
                            // do the quick checks first
                            //
                            if (bundles[i].getState() != Bundle.UNINSTALLED) {
                                // The activator class is loaded only to borrow its class loader,
                                // which is then used to load the plugin class.
                                String activator = bundles[i]
                                        .getHeaders().get("Bundle-Activator");
                                String bundlePluginClass = bundles[i]
                                        .getHeaders()
                                        .get("CONTAINER_PLUGIN_CLASS");

                                // Matching is by substring on the trimmed values, so a header of
                                // a.B,a.C matches plugin class a.C; bundles without the header are
                                // skipped.
                                if (bundlePluginClass == null
                                        || bundlePluginClass.trim().indexOf(
                                                pluginClass.trim()) == -1) {
                                    continue testLoop;
                                }

                                //Looks ok - try to load it.

                                try {

                                    String bundleName = bundles[i].getSymbolicName();
                                    view.logger
                                            .debug("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....",
                                                            bundleName);

                                    view.logger.debug("check #0");
                                    // If this or the next load throws, the catch blocks below log
                                    // it and the loop moves on to the next bundle.
                                    Class activatorClass = bundles[i].loadClass(
											activator);
									view.logger.debug("check #1");
                                    ClassLoader activatorLoader = activatorClass.getClassLoader();
									view.logger.debug("check #2");
                                    cls = activatorLoader.loadClass(pluginClass);
									view.logger.debug("check #3");

                                    view.logger
                                            .debug("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....Success",
                                                            bundleName);

                                    // The first bundle that yields the class wins; later bundles
                                    // with the same header are never examined.
                                    break testLoop;
                                } catch (ClassNotFoundException ce) {
                                    view.logger
                                            .error("loading plugin class....exception "
                                                    + ce.toString());
                                    view.logger.error(ce);
                                } catch (Exception e) {
                                      view.logger
                                        .error("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....Exception %s",
                                                bundles[i].getSymbolicName(),
                                                e);
                                  view.logger.error(e);  

                                }
                            }
                        }

                        view.logger
                                .debug("WorkbenchView: PluginManager :: loading plugin from felix bundle...done");

                    }
                } catch (NumberFormatException e2) {
                    view.logger
                            .debug("WorkbenchView: PluginManager :: loading plugin from felix failed %s",
                                    e2);
                    view.logger.error(e2);
                }
                // If cls still not loaded, give up...
                if (cls != null) {
                    Object obj = null;
                    try {
                        view.logger
                                .debug("WorkbenchView: PluginManager :: instantiate instance...");

                        // Needs an accessible no-argument constructor; a class that is not an
                        // IContainerPlugin fails the cast below, lands in the generic Exception
                        // handler, and is never exposed to script.
                        obj = cls.newInstance();
                        //Initialize the plugin
                        ((IContainerPlugin) obj)
                                .setListener(new PluginCallbackForwarder(this,
                                        pluginName));

                        // expose this plugin object to JavaScript under its plugin name
                        PluginJavascriptInterface pji = new PluginJavascriptInterface(
                                pluginName, (IContainerPlugin) obj, view.logger);
                        // The listener is attached before registration, and the same plugin name
                        // both names the script object and prefixes the callbacks
                        // PluginCallbackForwarder invokes.
                        view.webView.addJavascriptInterface(pji, pluginName);

                        view.logger
                                .debug("WorkbenchView: PluginManager :: instantiate instance...done");

                    } catch (IllegalAccessException ipe) {
                        view.logger
                                .debug("WorkbenchView: PluginManager :: instantiate instance : IllegalAccessException %s",
                                                ipe);
                        view.logger.error(ipe);
                    } catch (InstantiationException ipe) {
                        view.logger
                                .debug("WorkbenchView: PluginManager :: instantiate instance : InstantiationException %s",
                                                ipe);
                        view.logger.error(ipe);
                    } catch (Exception e) {
                        view.logger
                                .debug("WorkbenchView: PluginManager :: instantiate instance : Exception %s",
                                                e);
                        view.logger.error(e);
                    }
                } else {
                    // Reached when neither the application loader nor any bundle produced the
                    // class.
                    view.logger
                            .error("WorkbenchView: PluginManager :: instantiate instance : Unable to locate extension plugin name=%s class=%s",
                                            pluginName, pluginClass);
                }
            }
        }
    }
}
