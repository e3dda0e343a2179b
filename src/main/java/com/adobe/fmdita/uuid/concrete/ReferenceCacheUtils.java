package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Event;
import com.adobe.fmdita.common.Event.EventType;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The Class ReferenceCacheUtils.
 *
 */
@Component(immediate = true)
@Service(ReferenceCacheUtils.class)
@Properties({
        @Property(name = "service.description", value = "Reference Cache Utils."),
        @Property(name = "service.vendor", value = "Adobe")
})
public class ReferenceCacheUtils {

    private static ReferenceCacheUtils instance = null;

    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        instance = this;
    }

    /**
     * Gets the single instance of ReferenceCacheUtils.
     *
     * @return single instance of ReferenceCacheUtils
     */
    public static ReferenceCacheUtils getInstance() {
        return instance;
    }

    /**
     * Generate events.
     *
     * @param oldLinks the old links
     * @param newLinks the new links
     * @param source   the source
     * @return the list
     */
    public List<Event> generateEvents(List<DitaLink> oldLinks, List<DitaLink> newLinks, Reference source) {
        // REMOVED events are generated before ADDED ones.
        List<Event> res = new LinkedList<Event>();
        //make copies of the lists to remove common refs from
        List<DitaLink> temp1 = new LinkedList<DitaLink>(oldLinks);
        List<DitaLink> temp2 = new LinkedList<DitaLink>(newLinks);
        //remove common refs
        diff(temp1, new LinkedList<DitaLink>(newLinks));
        generateEventsWithType(temp1, EventType.REMOVED, source, res);
        //remove common refs from the copy of the new links
        diff(temp2, new LinkedList<DitaLink>(oldLinks));
        generateEventsWithType(temp2, EventType.ADDED, source, res);
        return res;
    }

    /**
     * This function generates the event for each type of reference found
     * (href, conref, data, conrefend)
     *
     * @param temp   list of references with similar event type
     * @param type   the type of event(ADDED/REMOVED)
     * @param source the source path/uuid
     * @param res    result list to be updated
     */
    private void generateEventsWithType(List<DitaLink> temp, EventType type, Reference source, List<Event> res) {
        ReferenceFactory rf = ReferenceFactory.getInstance();

        for (DitaLink t : temp) {
            //get href if set
            if (t.href != null) {
                //ignore fragment uuids
                if (t.href.getResourcePath() == null || t.href.getResourcePath().equals(source.getResourcePath())) {
                    continue;
                }
                DitaLink ref = new DitaLink();
                Event evt = new Event();
                evt.setTarget(t.href);
                evt.setType(type);
                evt.setDitaLink(ref);
                // The event is recorded from the target's point of view, so its link points back
                // at the source.
                ref.href = source;
                ref._class = t._class;
                //if the href also has a conref, split the events across the two files
                if (t.conref != null) {
                    String target = t.conref.getResourcePath();
                    if (target != null) {
                        String data = t.conref.extractHash();//get the hash and preserve it
                        if (target.equals(t.href.getResourcePath())) {
                            //same file. append the hash and continue
                            ref.conref = rf.getReference(null,  ref.href.getResourcePath() + "#" + data);
                        } else {
                            //different file. create a new event
                            Event _evt = new Event();
                            DitaLink _ref = new DitaLink();
                            _evt.setTarget(rf.getReference(null, target));
                            _evt.setType(type);
                            _evt.setDitaLink(_ref);
                            _ref.conref = rf.getReference(null, source.getResourcePath() + "#" + data);
                            res.add(_evt);
                        }
                    }
                }
                res.add(evt);
            }
            //handle cross doc conref
            else if (t.conref != null) {
                handleConrefOrConrefendOrData(type, source, res, rf, t, "conref");
            }
            //handle cross doc data
            else if (t.data != null) {
                handleConrefOrConrefendOrData(type, source, res, rf, t, "data");
            }
            if (t.conrefend != null) {
                handleConrefOrConrefendOrData(type, source, res, rf, t, "conrefend");
            }
        }
    }

    /**
     * handles data, conref, conrefend event generation
     *
     * @param type        type of event(ADDED/REMOVED)
     * @param source      the source path/uuid
     * @param res         result list to be updated
     * @param rf          reference factory to create reference instances
     * @param t           the current ditalink object from a list of ditalink decided by the caller
     * @param desiredAttr attribute type (data/conref/conrefend)
     */
    private void handleConrefOrConrefendOrData(EventType type, Reference source, List<Event> res, ReferenceFactory rf,
                                               DitaLink t, String desiredAttr) {
        Reference _ref;
        if (desiredAttr.equalsIgnoreCase("conrefend")){
            _ref = t.conrefend;
        }    else if (desiredAttr.equalsIgnoreCase("conref")){
            _ref = t.conref;
        } else if (desiredAttr.equalsIgnoreCase("data")) {
            _ref = t.data;
        } else {
            // Only the three attribute names above are accepted.
            throw new UnsupportedOperationException();
        }
        if (_ref.getResourcePath() == null || _ref.getResourcePath().equals(source.getResourcePath())) {
            return;
        }
        DitaLink ref = new DitaLink();
        Event evt = new Event();
        evt.setType(type);
        evt.setDitaLink(ref);
        ref._class = t._class;
        String target = _ref.getResourcePath();
        evt.setTarget(rf.getReference(null, target));
        String data = _ref.extractHash();//get the hash and preserve it
        if (desiredAttr.equalsIgnoreCase("conrefend")){
            // The back-link keeps the original fragment on the source path. A null fragment gives
            // the literal text "null".
            ref.conrefend = rf.getReference(null, source.getResourcePath() + "#" + data);
        } else if (desiredAttr.equalsIgnoreCase("conref")){
            ref.conref = rf.getReference(null, source.getResourcePath() + "#" + data);
        } else if (desiredAttr.equalsIgnoreCase("data")) {
            // A data link points back at the whole source reference; no fragment is kept.
            ref.data = source;
        }
        res.add(evt);
    }

    /**
     * Removes the elements common to the two lists from both lists
     *
     * @param left  the left
     * @param right the right
     * @return the left list
     */
    private List<DitaLink> diff(List<DitaLink> left, List<DitaLink> right) {
        Iterator<DitaLink> iter_r1 = left.listIterator();
        Iterator<DitaLink> iter_r2 = right.listIterator();
        while (iter_r1.hasNext()) {
            DitaLink ref1 = iter_r1.next();
            iter_r2 = right.listIterator();
            while (iter_r2.hasNext()) {
                DitaLink ref2 = iter_r2.next();
                if (ref1.isEqual(ref2)) {
                    iter_r1.remove();
                    iter_r2.remove();
                    break;
                }
            }
        }
        return left;
    }
}
