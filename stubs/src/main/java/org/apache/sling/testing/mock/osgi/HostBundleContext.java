// Part of the host stand-in (not the project's code): osgi-mock's bundle context, which lists no bundles,
// with the bundles that the host has installed. It sits in osgi-mock's package because that bundle context
// is package-private there.
package org.apache.sling.testing.mock.osgi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class HostBundleContext extends MockBundleContext {

    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    /** Lists a bundle with the headers of its manifest; osgi-mock's bundles are always ACTIVE. */
    public void install(Map<String, String> headers) {
        MockBundle bundle = new MockBundle(this);
        bundle.setHeaders(headers);
        bundle.setSymbolicName(headers.get("Bundle-SymbolicName").split(";")[0].trim());
        bundle.setVersion(Version.parseVersion(headers.getOrDefault("Bundle-Version", "0.0.0")));
        bundles.add(bundle);
    }

    @Override
    public Bundle[] getBundles() {
        return bundles.toArray(new Bundle[0]);
    }
}
