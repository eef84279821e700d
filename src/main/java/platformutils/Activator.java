/*
 * OSGi bundle activator that prints a start message to standard output when the framework starts
 * the bundle, does nothing on stop, and holds an identifier constant.
 */
package platformutils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    /**
     * Declared public static final, so any class can read it without an Activator instance.
     */
    public static final String PLUGIN_ID  = "platformutils";


    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
     * BundleContext)
     */
    public void start(final BundleContext context) {
        // The context argument is left unused, so printing is the only effect of start.
        System.out.println("Activator : start() platformutils");
    }

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.
     * BundleContext)
     */
    public void stop(final BundleContext context) {
          }
}
