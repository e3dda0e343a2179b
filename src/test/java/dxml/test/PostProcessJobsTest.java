/*
 * Drives the host's background processing of DITA assets and checks what it leaves in the
 * repository. This covers the document state written by a workflow step, the uuids, titles,
 * dependents and rewritten hrefs written by reprocessing, and the entries in the uuid and version
 * reference caches. The queue-draining worker is also run directly on its own thread. Assets go in
 * either through putAsset, which lets the launcher post-process them, or through putSkipped, which
 * flags them to be passed over once. Every step that starts background work is followed by
 * awaitIdle, and the version test also polls, because that work runs on another thread.
 */
package dxml.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.PostProcessService;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/**
 * Jobs started by the host: the document-state workflow step, the reprocessing workflow with its
 * post-processing job, the version post-processing of DITA files under /content/dam, and the
 * post-processing worker of uuid.concrete.
 */
class PostProcessJobsTest {

    private static final String ROOT = "/content/dam/postprocess";
    private static final String STATE_MODEL = "/var/workflow/models/postprocess-docstate";

    private static Session session() throws Exception {
        return HostSupport.resolver().adaptTo(Session.class);
    }

    /** A topic with its DITA class attributes written out (no DOCTYPE needed). */
    private static String topic(String id, String title, String body) {
        // The body text is wrapped in a single p, so a caller can put an xref there.
        return "<topic class=\"- topic/topic \" id=\"" + id + "\"><title class=\"- topic/title \">" + title
                + "</title><body class=\"- topic/body \"><p class=\"- topic/p \">" + body + "</p></body></topic>";
    }

    private static String xref(String href) {
        return "<xref class=\"- topic/xref \" href=\"" + href + "\"/>";
    }

    /**
     * Returns null when the property is absent, so a missing value can be compared like any other
     * value.
     */
    private static String prop(String path, String name) throws Exception {
        Node node = session().getNode(path);
        return node.hasProperty(name) ? node.getProperty(name).getString() : null;
    }

    /** Starts the model on the payload through the host's workflow service, as the host does. */
    private static void startWorkflow(String model, String payloadType, String payload) throws Exception {
        // The workflow session is opened on this class's session, and the model is looked up by
        // its path. awaitIdle then waits for the steps to run.
        WorkflowSession wf = HostSupport.host().context().getService(WorkflowService.class).getWorkflowSession(session());
        wf.startWorkflow(wf.getModel(model), wf.newWorkflowData(payloadType, payload));
        HostSupport.awaitIdle();
    }

    private static void reprocess(String asset) throws Exception {
        // Starts reprocessing of one asset through the host's handler service. awaitIdle then
        // waits for the post-processing job it starts.
        HostSupport.host().context().getService(ReProcessAssetHandler.class).startReprocessHandler(session(), asset);
        HostSupport.awaitIdle();
    }

    /**
     * The nodeExists check and the creation run under the class lock, so the model is built only
     * once in the shared repository. It has one step whose PROCESS_ARGS value, Approved, is the
     * state the tests expect.
     */
    private static synchronized void stateModel() throws Exception {
        Session session = session();
        if (!session.nodeExists(STATE_MODEL)) {
            Node step = JcrUtils.getOrCreateByPath(STATE_MODEL + "/steps/state", "nt:unstructured", session);
            step.setProperty("process", "Set Document State for any DAM asset");
            step.addNode("metaData", "nt:unstructured").setProperty("PROCESS_ARGS", "Approved");
            session.save();
        }
    }

    @Test
    void theWorkerRunsEachChainItTakesFromTheQueue() throws Exception {
        String asset = ROOT + "/worker/a.dita";
        HostSupport.putSkipped(asset, topic("a", "A", "a"));
        CountDownLatch ran = new CountDownLatch(1);
        // The chain's only step counts down the latch. setNextCOR returns its argument without
        // storing it, so nothing follows the step.
        COR<CORPostProcessPOJO> step = new COR<CORPostProcessPOJO>() {
            public void execute(CORPostProcessPOJO pojo) {
                ran.countDown();
            }

            public COR<CORPostProcessPOJO> setNextCOR(COR<CORPostProcessPOJO> cor) {
                return cor;
            }
        };
        LinkedList<CORChain> queue = new LinkedList<>();
        queue.add(new CORChain(new CORPostProcessPOJO(0, asset, null, session(), null, null), step));
        PostProcessService worker = new PostProcessService(0, queue, new String[1]);
        Thread thread = new Thread(worker);
        thread.start();
        // The step must run within 5 seconds of the thread starting. The worker is then stopped
        // with abort, and its thread is interrupted.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        worker.abort();
        thread.interrupt();
    }

    @Test
    void setDocumentStateStepSetsTheStateFromItsArguments() throws Exception {
        String asset = ROOT + "/state/a.dita";
        HostSupport.putAsset(asset, topic("a", "A", ""), "application/xml");
        stateModel();
        HostSupport.awaitIdle();

        // With a JCR_PATH payload, the step writes its argument as docstate on the asset's
        // metadata node.
        startWorkflow(STATE_MODEL, "JCR_PATH", asset);

        assertEquals("Approved", prop(asset + "/jcr:content/metadata", "docstate"));
    }

    @Test
    void setDocumentStateStepLeavesOtherPayloadTypesAlone() throws Exception {
        String asset = ROOT + "/state/b.dita";
        HostSupport.putAsset(asset, topic("b", "B", ""), "application/xml");
        stateModel();
        HostSupport.awaitIdle();

        // Read after the launcher's processing. It may be null if no state is set.
        String before = prop(asset + "/jcr:content/metadata", "docstate");

        // A JCR_UUID payload carries the node identifier instead of the path, and the step must
        // leave docstate as it was.
        startWorkflow(STATE_MODEL, "JCR_UUID", session().getNode(asset).getIdentifier());

        assertEquals(before, prop(asset + "/jcr:content/metadata", "docstate"));
    }

    @Test
    void reprocessingWorkflowPostProcessesTheAsset() throws Exception {
        String target = ROOT + "/pp/a.dita";
        String source = ROOT + "/pp/b.dita";
        HostSupport.putSkipped(target, topic("a", "Target", "A"));
        HostSupport.putSkipped(source, topic("b", "Source", xref("a.dita")));
        HostSupport.awaitIdle();
        // the launcher's post-processing skipped them, once: the flag is gone
        assertEquals(null, prop(target + "/jcr:content", "fmUuid"));
        assertFalse(session().getNode(target + "/jcr:content").hasProperty("guidesSkipNextPostProcessing"));

        // target is reprocessed before source, and the xref of source to a.dita is then expected
        // to hold the target's uuid.
        reprocess(target);
        reprocess(source);

        String targetUuid = prop(target + "/jcr:content", "fmUuid");
        String sourceUuid = prop(source + "/jcr:content", "fmUuid");
        assertTrue(targetUuid.startsWith("GUID-"), targetUuid);
        // fmPostProcessedAt is expected to hold a value that contains '|'.
        assertTrue(prop(source + "/jcr:content", "fmPostProcessedAt").contains("|"));
        assertEquals("Source", prop(source + "/jcr:content", "fmditaTitle"));
        // the link is stored by uuid, and the source depends on the target
        String data = IOUtils.toString(session().getNode(source + "/jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream(), "UTF-8");
        assertTrue(data.contains("href=\"" + targetUuid + ".dita\""), data);
        // fmDependents is multi-valued. Each value is turned into a string, with the checked
        // exception wrapped, and the list must be just the uuid file name of the target.
        assertEquals(Arrays.asList(targetUuid + ".dita"), Arrays.asList(session().getNode(source + "/jcr:content")
                .getProperty("fmDependents").getValues()).stream().map(v -> {
                    try {
                        return v.getString();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).collect(java.util.stream.Collectors.toList()));
        // the reference cache holds the link both ways, and the asset got its first version
        Node refs = new com.adobe.fmdita.postprocess.BTree(session().getNode("/var/dxml/btree/uuid-references"))
                .getBTreeNodeForKey(targetUuid);
        assertTrue(refs.getProperty(targetUuid).getString().contains(sourceUuid + ".dita"));
        // jcr:baseVersion points at the version named 1.0, the first one after the root version.
        assertEquals("1.0", session().getNode(source).getProperty("jcr:baseVersion").getNode().getName());
    }

    @Test
    void aNewVersionOfADitaFileIsPostProcessed() throws Exception {
        String target = ROOT + "/ver/a.dita";
        String source = ROOT + "/ver/c.dita";
        HostSupport.putAsset(target, topic("a", "Target", "A"), "application/xml");
        HostSupport.putAsset(source, topic("c", "Versioned", xref("a.dita")), "application/xml");
        HostSupport.awaitIdle(); // the launcher post-processes both
        String sourceUuid = prop(source + "/jcr:content", "fmUuid");
        String targetUuid = prop(target + "/jcr:content", "fmUuid");

        // a user checks in a new version: the change event on the .dita file leads to its version post-processing
        VersionManager versions = session().getWorkspace().getVersionManager();
        // checkin returns the new version, whose name the cache must later contain. checkout makes
        // the node editable again.
        String made = versions.checkin(source).getName();
        versions.checkout(source);
        HostSupport.awaitIdle();

        // the observation's own worker thread does the work: wait for it (at most 10 s)
        String cached = "";
        // Up to 100 rounds of 100 ms. Each round refreshes the session and reads the source's
        // entry in the version-reference tree, or an empty string when that entry is absent.
        for (int i = 0; i < 100 && !cached.contains("\"" + made + "\""); i++) {
            Thread.sleep(100);
            session().refresh(false);
            Node tree = new com.adobe.fmdita.postprocess.BTree(session().getNode("/var/dxml/btree/version-references"))
                    .getBTreeNodeForKey(sourceUuid);
            cached = tree.hasProperty(sourceUuid) ? tree.getProperty(sourceUuid).getString() : "";
        }
        // The cached entry must name the new version and still list the target's uuid file among
        // the links of that version.
        assertTrue(cached.contains("\"" + made + "\"") && cached.contains(targetUuid + ".dita"), cached);
    }
}
