/*
 * Supplies the data for the status report from two sources: a properties file stored as a JCR file
 * node, and the OSGi framework's list of installed bundles. activate must run before either bundle
 * method, because both read the BundleContext it stores. The two bundle methods apply the same
 * name filter and split bundles by whether their state is exactly ACTIVE, so their filters are
 * complementary.
 */
package com.adobe.dxml.status.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

@Component
@Service(DxmlPackageDetailsService.class)
@Properties( {
        @Property(name = "service.description", value = "Dxml Package Details Service"),
        @Property(name = "service.vendor", value = "Example Vendor")
})
public class DxmlPackageDetailsService {
    private BundleContext bundleContext;

    @Activate
    public void activate(ComponentContext componentContext) {
        this.bundleContext = componentContext.getBundleContext();
    }

    public java.util.Properties getDxmlPackageProperties(Session session) throws RepositoryException, IOException {
        java.util.Properties properties = new java.util.Properties();
        // A missing file is not an error: the method returns an empty Properties, and the report
        // then has no build details.
        if (session.nodeExists("/apps/fmdita/status/status.properties")) {
            Node statusNode = session.getNode("/apps/fmdita/status/status.properties");
            // The file's bytes sit in the jcr:data binary of its jcr:content child, the standard
            // layout of an nt:file node.
            InputStream is = statusNode.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream();
            properties.load(is);
        }

        return properties;
    }

    public List<String> getDxmlActiveBundles() {
        List<String> activeBundles = new ArrayList<>();
        Bundle[] bundles = bundleContext.getBundles();
        for(Bundle bundle : bundles) {
            if(bundle.getSymbolicName().contains("com.adobe.fmdita") && bundle.getState() == Bundle.ACTIVE) {
                activeBundles.add(bundle.getSymbolicName());
            }
        }

        return activeBundles;
    }

    public List<String> getDxmlInactiveBundles() {
        List<String> inactiveBundles = new ArrayList<>();

        Bundle[] bundles = bundleContext.getBundles();
        for(Bundle bundle : bundles) {
            // Any state other than ACTIVE counts here, including INSTALLED, RESOLVED, STARTING and
            // STOPPING.
            if(bundle.getSymbolicName().contains("com.adobe.fmdita") && bundle.getState() != Bundle.ACTIVE) {
                inactiveBundles.add(bundle.getSymbolicName());
            }
        }

        return inactiveBundles;
    }
}
