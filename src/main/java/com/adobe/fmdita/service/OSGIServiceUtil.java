package com.adobe.fmdita.service;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services from code that is not a component itself. The bundle context is taken
 * from the caller's bundle, or else from this component's own activation.
 */
@Component(immediate = true)
public class OSGIServiceUtil {

	/**
	 * Static so the static getService can reach it; it is set only while this component is active.
	 */
	private static BundleContext bundleContext;

	@Activate
	protected void activate(BundleContext context) {
		bundleContext = context;
	}

	@Deactivate
	protected void deactivate() {
		bundleContext = null;
	}

	/**
	 * The service of that type with the highest ranking, or null when none is registered.
	 */
	public static <T> T getService(Class<?> caller, Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(caller);
		// The caller's own bundle context comes first. The activation context is the fallback for
		// a class outside a bundle, or in a bundle with no context.
		BundleContext context = bundle != null && bundle.getBundleContext() != null ? bundle.getBundleContext() : bundleContext;
		if (context == null) {
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(type);
		// Without a registered service of the type there is no reference, and null is returned.
		return reference == null ? null : context.getService(reference);
	}
}
