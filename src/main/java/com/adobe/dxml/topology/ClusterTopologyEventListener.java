/*
 * Tracks this instance's Sling ID and leader status from cluster topology events and pushes them
 * to registered callbacks. handleTopologyEvent updates the two fields and notifies every consumer
 * only when one of them changes. onTopologyUpdate registers a consumer and immediately gives it
 * the current values. A consumer registered before any event therefore first receives an empty ID
 * and false.
 */
package com.adobe.dxml.topology;

import com.adobe.fmdita.service.TopologyUpdateProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.discovery.InstanceDescription;
import org.apache.sling.discovery.TopologyEvent;
import org.apache.sling.discovery.TopologyEventListener;
import org.apache.sling.discovery.TopologyView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({TopologyEventListener.class, TopologyUpdateProvider.class})
public class ClusterTopologyEventListener implements TopologyEventListener,TopologyUpdateProvider {

    String slingId = "";

    // Boxed, but compared below against the primitive returned by isLeader(), so the comparison
    // unboxes and checks the value rather than the reference.
    Boolean isLeader = false;

    // A set, so registering an equal consumer twice keeps one entry, and that consumer is called
    // once per change.
    Set<BiConsumer<String,Boolean>> consumers = new HashSet<>(10);
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handleTopologyEvent(TopologyEvent te) {
        // Fall back to the old view when the event carries no new view
        TopologyView tv = te.getNewView();
        if ( tv == null ) {
            tv = te.getOldView();
        }
        if ( tv != null ) {
            InstanceDescription local = tv.getLocalInstance();
            if (!slingId.equals(local.getSlingId()) || isLeader != local.isLeader()) {
                slingId = local.getSlingId();
                isLeader = local.isLeader();
                log.debug("Topology updated. SlingID: {}, isLeader: {}", slingId, isLeader);
                updateConsumers(slingId, isLeader);
            }
        }
    }

    protected void updateConsumers(String slingId, Boolean isLeader){
        consumers.forEach(
                t -> {
                    if(t !=null ){
                        t.accept(slingId,isLeader);
                    }
                }
        );
    }

    @Override
    public void onTopologyUpdate(BiConsumer<String, Boolean> consumer) {
        if (consumer != null){
            consumers.add(consumer);
            consumer.accept(slingId,isLeader);
        }
    }
}
