// Part of the host stand-in (not the project's code): a one-instance topology.
package dxml.host;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sling.discovery.ClusterView;
import org.apache.sling.discovery.InstanceDescription;
import org.apache.sling.discovery.InstanceFilter;
import org.apache.sling.discovery.TopologyEvent;
import org.apache.sling.discovery.TopologyEventListener;
import org.apache.sling.discovery.TopologyView;
import org.apache.sling.settings.SlingSettingsService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends TOPOLOGY_INIT, with this instance alone and the leader, to the TopologyEventListener services. */
final class Topology implements TopologyView, InstanceDescription {

    private static final Logger LOG = LoggerFactory.getLogger(Topology.class);

    private final String slingId;
    private final ClusterView cluster = new ClusterView() {
        @Override
        public String getId() {
            return "cluster-" + slingId;
        }

        @Override
        public List<InstanceDescription> getInstances() {
            return Collections.singletonList(Topology.this);
        }

        @Override
        public InstanceDescription getLeader() {
            return Topology.this;
        }
    };

    private Topology(String slingId) {
        this.slingId = slingId;
    }

    static void sendInit(BundleContext bc) throws Exception {
        ServiceReference<SlingSettingsService> settings = bc.getServiceReference(SlingSettingsService.class);
        Topology view = new Topology(settings == null ? "host-stand-in" : bc.getService(settings).getSlingId());
        TopologyEvent event = new TopologyEvent(TopologyEvent.Type.TOPOLOGY_INIT, null, view);
        // Listeners are looked up only once, at this call, so one registered afterwards gets no
        // event, whereas Sling discovery sends TOPOLOGY_INIT to each listener when it is bound; no
        // later change events are sent from here either.
        ServiceReference<?>[] refs = bc.getServiceReferences(TopologyEventListener.class.getName(), null);
        for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
            TopologyEventListener listener = (TopologyEventListener) bc.getService(ref);
            try {
                listener.handleTopologyEvent(event);
                LOG.info("Topology event sent to {}", listener.getClass().getName());
            } catch (Throwable t) {
                LOG.warn("Topology listener {} failed", listener.getClass().getName(), t);
            }
        }
    }

    // TopologyView
    @Override
    public boolean isCurrent() {
        return true;
    }

    @Override
    public InstanceDescription getLocalInstance() {
        return this;
    }

    @Override
    public Set<InstanceDescription> getInstances() {
        return Collections.singleton(this);
    }

    @Override
    public Set<InstanceDescription> findInstances(InstanceFilter filter) {
        return filter.accept(this) ? getInstances() : Collections.emptySet();
    }

    @Override
    public Set<ClusterView> getClusterViews() {
        return Collections.singleton(cluster);
    }

    // InstanceDescription
    @Override
    public ClusterView getClusterView() {
        return cluster;
    }

    @Override
    public boolean isLeader() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getSlingId() {
        return slingId;
    }

    @Override
    public String getProperty(String name) {
        return null;
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }
}
