/*
 * Tests the work the host starts by itself: resource event handlers reacting to moves and to
 * output job tracker nodes, the topology callback, the correlation ID and flattening filters, the
 * asset sorter, and what components leave in the repository at activation. Most tests write
 * content through HostSupport.putAsset or a resource resolver, then call awaitIdle so the
 * asynchronous handlers finish before anything is asserted. Services come from the host's context
 * through service(); text() reads an asset's original rendition, and topic() builds the minimal
 * DITA topics the tests store.
 */
package dxml.test;

import static dxml.test.HostSupport.awaitIdle;
import static dxml.test.HostSupport.get;
import static dxml.test.HostSupport.host;
import static dxml.test.HostSupport.post;
import static dxml.test.HostSupport.putAsset;
import static dxml.test.HostSupport.resolver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.service.TopologyUpdateProvider;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.dam.commons.sort.ResourceSorter;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.settings.SlingSettingsService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Jobs the host starts: the resource event handlers (AsyncMoveObservation, OutputJobManager), the topology
 * listener, the request and component filters, the asset sorter, and the work components do at activation.
 */
class HostStartedJobsTest {

    /**
     * Every asset these tests create lives under this DAM folder.
     */
    private static final String ROOT = "/content/dam/hoststarted";

    /**
     * Looks the service up in the running host's context.
     */
    private static <T> T service(Class<T> type) throws Exception {
        return host().context().getService(type);
    }

    /**
     * Reads the asset's original rendition as UTF-8 text, which is the stored file content after
     * any post-processing.
     */
    private static String text(ResourceResolver resolver, String assetPath) throws Exception {
        Resource original = resolver.getResource(assetPath + "/jcr:content/renditions/original");
        try (InputStream in = original.adaptTo(InputStream.class)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a minimal DITA topic whose id is also its title, wrapping the given body markup.
     */
    private static String topic(String id, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic id=\"" + id + "\"><title>" + id
                + "</title><body>" + body + "</body></topic>";
    }

    // 30: as the UI moves a file: its references (getrefs, subop move), the file marked for an async move
    // (addasyncmoveprop), then moved; the ADDED event at its new place has the link manager patch the files
    // referring to it, and the mark is removed.
    @Test
    void asyncMoveFixesTheLinksToTheMovedFile() throws Exception {
        String dir = ROOT + "/move";
        String src = dir + "/b.dita";
        String dest = ROOT + "/moved/b.dita";
        ResourceResolver resolver = resolver();
        Session session = resolver.adaptTo(Session.class);
        putAsset(src, topic("b", "<p>B</p>"), "application/xml");
        putAsset(dir + "/a.dita", topic("a", "<p><xref class=\"- topic/xref \" href=\"b.dita\"/></p>"),
                "application/xml");
        // Each file is reprocessed and the host left idle before the next, so both are
        // post-processed before the move begins.
        for (String f : new String[] {src, dir + "/a.dita"}) {
            ReProcessAssetHandler.getInstance().startReprocessHandler(session, f);
            awaitIdle();
        }
        // The destination folder must exist and be saved before the move request names it.
        JcrUtils.getOrCreateByPath(ROOT + "/moved", "sling:Folder", session);
        session.save();

        // getrefs with subop move answers the files that refer to the source; their uuids become
        // the backwardRefs of the next request.
        Map<String, String> params = new HashMap<>();
        params.put("operation", "getrefs");
        params.put("subop", "move");
        params.put("items", src);
        JSONObject refs = new JSONObject(post("/bin/linkmanager", params).body);
        JSONArray back = refs.getJSONArray("backwardRefs");
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < back.length(); i++) {
            uuids.add(back.getJSONObject(i).getString("uuid"));
        }
        params.clear();
        params.put("operation", "addasyncmoveprop");
        params.put("srcPath", src);
        params.put("destPath", ROOT + "/moved");
        params.put("destNames", dest);
        params.put("forwardRefs", "");
        // The referring uuids are joined with ";"; forwardRefs is left empty.
        params.put("backwardRefs", String.join(";", uuids));
        params.put("allassets", src);
        params.put("rename", "false");
        assertEquals(200, post("/bin/linkmanager", params).status);
        // Refreshes so the fmaisasyncmove property written by the servlet's session is visible
        // here.
        resolver.refresh();
        assertTrue(session.getNode(src + "/jcr:content").hasProperty("fmaisasyncmove"));

        // The move goes through the JCR session; the ADDED event at the new path starts the link
        // update, and awaitIdle waits for it.
        session.move(src, dest);
        session.save();
        awaitIdle();

        // post-processing made the link a uuid reference: it holds, and now leads to the new place
        assertFalse(session.getNode(dest + "/jcr:content").hasProperty("fmaisasyncmove"));
        // The link in a.dita is read as a GUID reference and resolved back to a path, which must
        // be the new location.
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"(GUID-[^\"]+)\"")
                .matcher(text(resolver, dir + "/a.dita"));
        assertTrue(href.find(), text(resolver, dir + "/a.dita"));
        assertEquals(dest, UuidUtils.getPathFromUUID(href.group(1), session));
    }

    // 31: tracker nodes under /var/dxml/outputJobManager written elsewhere: added, changed, removed.
    @Test
    void outputJobTrackersDriveTheJobList() throws Exception {
        OutputJobManager manager = service(OutputJobManager.class);
        String id = UUID.randomUUID().toString();
        // The tracker node is named job-PDF-<id> and written directly, not through the manager, so
        // only the event handler can bring it into the job list.
        String path = "/var/dxml/outputJobManager/job-PDF-" + id;
        ResourceResolver resolver = resolver();
        Map<String, Object> tracker = new HashMap<>();
        tracker.put("jobId", id);
        tracker.put("map", ROOT + "/out/guide.ditamap");
        tracker.put("outputType", "PDF");
        tracker.put("mapTitle", "Guide");
        tracker.put("initiator", "author");
        // startTime is stored as a long so the job reports the same 42.
        tracker.put("startTime", 42L);
        resolver.create(resolver.getResource("/var/dxml/outputJobManager"), "job-PDF-" + id, tracker);
        resolver.commit();
        // Lets the event handler read the new tracker before the manager is queried.
        awaitIdle();

        OutputJob job = manager.getJob(id);
        assertNotNull(job);
        assertEquals("Guide", job.getMapTitle());
        assertEquals("author", job.getInitiator());
        assertEquals(42L, job.getStartTime());
        // The "PDF" string of the tracker becomes the preset's output type.
        assertEquals(OutputType.PDF, job.getPreset().outputType);

        // Changing one property and committing must reach the cached job after the handler runs.
        resolver.getResource(path).adaptTo(ModifiableValueMap.class).put("mapTitle", "Guide 2");
        resolver.commit();
        awaitIdle();
        assertEquals("Guide 2", manager.getJob(id).getMapTitle());

        // Deleting the tracker removes the job, so getJob then answers null.
        resolver.delete(resolver.getResource(path));
        resolver.commit();
        awaitIdle();
        assertNull(manager.getJob(id));
    }

    // 33: the host's TOPOLOGY_INIT (this instance, the leader) as TopologyUpdateProvider tells a new user.
    @Test
    void topologyUpdateProviderTellsTheLeaderState() throws Exception {
        // AtomicReference holds the callback's values, since the lambda cannot assign the test's
        // local variables.
        AtomicReference<String> id = new AtomicReference<>();
        AtomicReference<Boolean> leader = new AtomicReference<>();
        // The assertions follow with no wait, so they rely on the callback having already run
        // inside onTopologyUpdate with the current state.
        service(TopologyUpdateProvider.class).onTopologyUpdate((slingId, isLeader) -> {
            id.set(slingId);
            leader.set(isLeader);
        });
        assertEquals(service(SlingSettingsService.class).getSlingId(), id.get());
        assertTrue(leader.get());
    }

    // 34: every request gets its correlation id; the flattening filter on a GET with its selector.
    @Test
    void correlationIdOnEveryRequest() throws Exception {
        // One existing map and one missing path: both answers must carry the header.
        putAsset(ROOT + "/flat/plain.ditamap", "<map><title>Plain</title></map>", "application/xml");
        HttpClient client = HttpClient.newHttpClient();
        List<String> ids = new ArrayList<>();
        for (String path : new String[] {ROOT + "/flat/plain.ditamap", "/no/such/path"}) {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // UUID.fromString rejects a header not in UUID form, and get() fails when the header
            // is absent.
            ids.add(UUID.fromString(response.headers().firstValue("X-Dxml-Correlation-ID").get()).toString());
        }
        // The two requests must get different IDs.
        assertNotEquals(ids.get(0), ids.get(1));
        // a request whose servlet fails keeps the id on its 500
        HttpResponse<String> failed = client.send(HttpRequest.newBuilder(URI.create(host().baseUrl() + "/bin/fmdita/query/references"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(500, failed.statusCode());
        assertTrue(failed.headers().firstValue("X-Dxml-Correlation-ID").isPresent());
    }

    @Test
    void flatteningFilterRendersAMapIntoItsFlattenedProperty() throws Exception {
        // Both maps get the same content; only the second is later marked for flattening.
        String plain = ROOT + "/flat/plain2.ditamap";
        String marked = ROOT + "/flat/marked.ditamap";
        String map = "<map><title>Flat</title><topicref href=\"a.dita\"/></map>";
        putAsset(plain, map, "application/xml");
        putAsset(marked, map, "application/xml");
        awaitIdle(); // the launcher post-processes both maps: their hrefs come to name uuids
        // The normal rendering of the marked map is taken before marking, to compare with the
        // stored output later.
        String rendered = get(marked, new HashMap<>()).body;
        assertTrue(rendered.contains("<title>Flat</title>"), rendered);
        // A resource not marked for flattening passes through the filter: its own rendering.
        HostSupport.Answer answer = get(plain + ".dxml-flatten.html", new HashMap<>());
        assertEquals(200, answer.status);
        assertEquals(get(plain, new HashMap<>()).body, answer.body);

        // Marked: the internal rendering with the selector stores the output and drops the children.
        ResourceResolver resolver = resolver();
        Resource resource = resolver.getResource(marked);
        // The cq:dxml-flatten property set to "flatten" marks the resource; it is committed before
        // rendering.
        resource.adaptTo(ModifiableValueMap.class).put("cq:dxml-flatten", "flatten");
        resolver.commit();
        // Renders the marked map through the internal request provider with flattening on; the
        // commit after it persists what the rendering wrote.
        FlatteningContext.create(service(InternalServerRequestProvider.class), true).setFlattening(true)
                .doRendering(resource, LoggerFactory.getLogger(getClass()));
        resolver.commit();
        Resource flattened = resolver.getResource(marked);
        // The stored "flattened" property equals the earlier normal rendering; the resource type
        // changes and jcr:content is gone.
        assertEquals(rendered, flattened.getValueMap().get("flattened", String.class));
        assertEquals("fmdita/components/flattened", flattened.getResourceType());
        assertNull(flattened.getChild("jcr:content"));
    }

    // 35: the host's asset listing sorter, column by column.
    @Test
    void resourceSorterSortsAssetsByColumn() throws Exception {
        // Each upload is followed by awaitIdle, so modification times follow the order b-topic,
        // a-map, c-image.
        String dir = ROOT + "/sort";
        putAsset(dir + "/b-topic.dita", topic("b", "<p>Bravo text</p>"), "application/xml");
        awaitIdle();
        putAsset(dir + "/a-map.ditamap", "<map><title>Alpha</title></map>", "application/xml");
        awaitIdle();
        putAsset(dir + "/c-image.png", "PNG", "image/png");
        awaitIdle();
        ResourceResolver resolver = resolver();
        Resource folder = resolver.getResource(dir);
        ResourceSorter sorter = service(ResourceSorter.class);
        // type: the DITA type or display mime type, ascending (the image's before the XML files');
        // modified: newest first, reverse for oldest first
        assertTrue(names(sorter.sort(folder.listChildren(), "type", false, 10, 0, null)).startsWith("c-image.png,"));
        // "modified" without reverse gives newest first, so c-image, a-map, b-topic; reverse gives
        // the opposite order.
        assertEquals("c-image.png,a-map.ditamap,b-topic.dita", names(sorter.sort(folder.listChildren(), "modified", false, 10, 0, null)));
        assertEquals("b-topic.dita,a-map.ditamap,c-image.png", names(sorter.sort(folder.listChildren(), "modified", true, 10, 0, null)));
        // offset and limit page the sorted list; a filter keeps only the matching mime types
        assertEquals("a-map.ditamap", names(sorter.sort(folder.listChildren(), "modified", false, 1, 1, null)));
        // The filter is a regular expression over mime types: image/.* keeps only the PNG.
        assertEquals("c-image.png", names(sorter.sort(folder.listChildren(), "type", false, 10, 0, new String[] {"image/.*"})));
        // an unknown column leaves the listing order
        assertEquals(3, sorter.sort(folder.listChildren(), "unknown", false, 10, 0, null).size());
        assertNull(sorter.getComparator("unknown"));
    }

    /**
     * Joins resource names with commas so a whole order can be checked in one assertion.
     */
    private static String names(List<Resource> resources) {
        return resources.stream().map(Resource::getName).collect(Collectors.joining(","));
    }

    // 36: what the components did at activation, from the settings that ship.
    @Test
    void componentsDidTheirStartWork() throws Exception {
        // Refreshed so state written by the components' own sessions is visible.
        Session session = resolver().adaptTo(Session.class);
        session.refresh(false);
        Node ignored = session.getNode("/var/dxml/postprocess/ignoredPaths");
        // Ignored paths are stored as property names, escaped with escapeIllegalJcrChars because
        // "/" cannot appear in a JCR name.
        assertTrue(ignored.hasProperty(org.apache.jackrabbit.util.Text.escapeIllegalJcrChars(
                "/content/dam/projects/translation_output")));
        assertTrue(session.nodeExists("/var/dxml/outputJobManager"));
        assertTrue(session.nodeExists("/var/dxml/btree/version-references"));
        assertEquals("/libs/fmdita/config/templates/default", Defaults.getDefaultAEMSiteDesign());
        assertEquals("my-topic-v2-dita", service(SanitizeNodeName.class).getValidNodeName("My Topic@v2.dita"));
        // The registered ExecutorService must run a submitted task and return its result.
        assertEquals("done", ((java.util.concurrent.ExecutorService) service(java.util.concurrent.ExecutorService.class)).submit(() -> "done").get());
    }
}
