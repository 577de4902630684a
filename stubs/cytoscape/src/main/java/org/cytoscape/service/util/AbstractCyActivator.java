// Stand-in for Cytoscape's org.cytoscape.service.util.AbstractCyActivator: only the members this app calls.
package org.cytoscape.service.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/** Gets and registers OSGi services by interface; stop unregisters what this bundle registered. */
public abstract class AbstractCyActivator implements BundleActivator {
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    private final List<ServiceReference<?>> references = new ArrayList<>();

    protected synchronized <S> S getService(BundleContext bc, Class<S> serviceClass) {
        ServiceReference<S> ref = bc.getServiceReference(serviceClass);
        if (ref == null)
            throw new RuntimeException("Couldn't find service reference for: " + serviceClass.getName());
        S service = bc.getService(ref);
        if (service == null)
            throw new RuntimeException("Couldn't find service for: " + serviceClass.getName());
        references.add(ref);
        return service;
    }

    protected synchronized void registerService(BundleContext bc, Object service, Class<?> serviceClass, Properties props) {
        Hashtable<String, Object> dict = new Hashtable<>();
        for (String key : props.stringPropertyNames())
            dict.put(key, props.getProperty(key));
        registrations.add(bc.registerService(serviceClass.getName(), service, dict));
    }

    @Override
    public synchronized void stop(BundleContext bc) {
        for (ServiceRegistration<?> reg : registrations) {
            try {
                reg.unregister();
            } catch (IllegalStateException alreadyGone) {
                // the framework unregistered it already
            }
        }
        registrations.clear();
        for (ServiceReference<?> ref : references)
            bc.ungetService(ref);
        references.clear();
    }
}
