/*
 * Tests version selection and baseline creation against the repository of the host that
 * HostSupport starts once for the run. Each test builds its own nodes through a session adapted
 * from the shared resolver. It then calls the selectors or BaselineUtils directly and checks one
 * outcome: the version picked, the start of an error message, or a node that must outlast a failed
 * edit. The three tests use separate paths, so the nodes of one are not touched by another.
 */
package dxml.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.baselines.DateVersionSelector;
import com.adobe.fmdita.baselines.DirectVersionSelector;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;
import com.day.cq.dam.api.Asset;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.junit.jupiter.api.Test;

/** Version selection, and baselines made at a date or edited (baselines.BaselineUtils), on the host's repository. */
class BaselinesTest {

    @Test
    void aDateSelectorHandsAFileWithOnlyItsRootVersionOnToTheNextSelector() throws Exception {
        // The session comes from the host's resolver, which the other test classes also use.
        Session session = HostSupport.resolver().adaptTo(Session.class);
        Node file = JcrUtils.getOrCreateByPath("/content/baselines/unversioned.dita", "nt:unstructured", session);
        // After the save, the mixin gives the node a version history that holds only its root
        // version.
        file.addMixin("mix:versionable");
        session.save();
        // With a DirectVersionSelector set as the next selector, the expected active version is
        // the label given to that selector. This shows that the date selector handed the path on
        // instead of choosing a version itself.
        assertEquals("1.0", new DateVersionSelector(new Date(), session).setNext(new DirectVersionSelector("1.0"))
                .select(file.getPath()).activeVersion);
    }

    @Test
    void aBaselineAtADateFailsWhenASubmapHasNoVersion() throws Exception {
        // the submap is put without post-processing, which would version it
        String root = "/content/dam/baselines/root.ditamap";
        ResourceResolver resolver = HostSupport.resolver();
        Session session = resolver.adaptTo(Session.class);
        // The submap goes in through putSkipped, so its post-processing is passed over once. The
        // root map goes in through putAsset and refers to the submap by a relative href.
        HostSupport.putSkipped("/content/dam/baselines/sub.ditamap", "<map class=\"- map/map \"><title>Sub</title></map>");
        HostSupport.putAsset(root, "<map class=\"- map/map \"><title>Root</title>"
                + "<mapref class=\"+ map/topicref mapgroup-d/mapref \" format=\"ditamap\" href=\"sub.ditamap\"/></map>",
                "application/xml");
        // Waits for the background work started by both puts to end, so that nothing is still
        // running on the maps when the revision and the baseline are made.
        HostSupport.awaitIdle();
        resolver.getResource(root).adaptTo(Asset.class).createRevision("", "");
        // Baselining the root at the current date must throw, because the submap it refers to has
        // no version to pick.
        Exception failed = assertThrows(Exception.class, () -> BaselineUtils.createBaselineForGivenDateAndTime(
                HostSupport.host().context().getService(ResourceResolverFactory.class), session, root, "dated",
                new Date(), false));
        // Drops whatever the failed call left unsaved in the shared session, so that later tests
        // read only saved state.
        session.refresh(false);
        // The check is on the message prefix only, so the details that follow it may change.
        assertTrue(failed.getMessage().startsWith("Create baseline with version as on given date and time : Failed"));
    }

    @Test
    void aFailedEditKeepsTheBaseline() throws Exception {
        ResourceResolver resolver = HostSupport.resolver();
        Session session = resolver.adaptTo(Session.class);
        String map = "/content/baselines/m.ditamap";
        // Creates the map as a plain node path with a baseline b1 that holds an empty JSON object
        // and no file content.
        JcrUtils.getOrCreateByPath(map + "/jcr:content/metadata/baselines/b1", "nt:unstructured", session)
                .setProperty("baselineObj", "{}");
        session.save();
        // the map has no version and none may be created
        assertThrows(DxmlInvalidResourceException.class, () -> BaselineUtils.createBaselineGeneric(resolver, session,
                map, "b1", "b1", false, null, null, true));
        // The existing baseline node must still be there after createBaselineGeneric has thrown.
        assertTrue(session.nodeExists(map + "/jcr:content/metadata/baselines/b1"));
    }
}
