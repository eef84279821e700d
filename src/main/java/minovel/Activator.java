/*
 * OSGi bundle activator that prints a fixed message to standard output when the framework starts
 * the bundle; its stop method is empty.
 */
package minovel;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
     * BundleContext)
     */
    public void start(final BundleContext context) {
        // The BundleContext argument is not used, so this printed line is the only effect of
        // starting.
        System.out.println("Activator : start() MinoVel");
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
