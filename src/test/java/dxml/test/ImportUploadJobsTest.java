/*
 * Drives the import and upload jobs over HTTP against the shared host from HostSupport, then
 * checks the results in the repository through a JCR session taken from the host's resolver. Each
 * test uses a folder name of its own under ROOT, so files from one test don't show up in another
 * even though the host and repository last for the whole run. Helpers build DITA topics with their
 * class attributes inline, read fmUuid and other jcr:content properties, and fetch a file's body
 * with a GET of its asset path. Calls that start asynchronous work go through importFiles or are
 * followed by awaitIdle before any assertion reads their results.
 */
package dxml.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Import and upload jobs: the import servlet's COR chain, asset upload, conflicts, names, move, re-reference, copy. */
class ImportUploadJobsTest {

    /**
     * Parent of every per-test folder; the copy test also writes its target folder directly under
     * it.
     */
    private static final String ROOT = "/content/dam/imports";
    /**
     * A file name shaped like a generated uuid plus .dita. The move test expects the import to
     * take the file's uuid from this name without the extension, rather than making a new one.
     * That is why importing the same name into a second folder clashes by uuid.
     */
    private static final String GUID_NAME = "GUID-0a0b0c0d-1111-2222-3333-444455556666.dita";

    /** A topic with its DITA class attributes written out (no DTD needed). */
    private static String topic(String id, String title, String body) {
        // Writing the class attributes lets the import recognise topic, title and body without
        // resolving a DTD. Title and body are inserted as raw markup, so callers pass ready-made
        // elements or text with nothing to escape.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic class=\"- topic/topic \" id=\"" + id
                + "\"><title class=\"- topic/title \">" + title + "</title><body class=\"- topic/body \">" + body
                + "</body></topic>";
    }

    /**
     * A paragraph holding one xref whose href is exactly the argument. The import tests pass a
     * plain relative file name so they can check that it is rewritten to the target's uuid.
     */
    private static String xref(String href) {
        return "<p class=\"- topic/p \">See <xref class=\"- topic/xref \" href=\"" + href + "\"/></p>";
    }

    /**
     * Adapts the host's resolver to a JCR session, used for direct node reads and writes that
     * bypass HTTP.
     */
    private static Session session() throws Exception {
        return HostSupport.resolver().adaptTo(Session.class);
    }

    /**
     * Creates the folder and any missing parents as sling:Folder and saves at once, so the folder
     * exists before any HTTP call names it; the upload test shows that a missing folder gets 400.
     * An existing folder is reused as it is.
     */
    private static String folder(String name) throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath(ROOT + "/" + name, "sling:Folder", session);
        session.save();
        return ROOT + "/" + name;
    }

    /**
     * The jcr:content child holds fmUuid, fmDependents, metadata and the post-processing stamp.
     * getNode throws PathNotFoundException when the file is absent.
     */
    private static Node content(String path) throws Exception {
        return session().getNode(path + "/jcr:content");
    }

    /**
     * The uuid that the import assigned. It fails if the property was never written or was
     * removed.
     */
    private static String uuid(String path) throws Exception {
        return content(path).getProperty("fmUuid").getString();
    }

    /**
     * Only the body is kept. If the file is missing, the result is whatever body the error answer
     * carries.
     */
    private static String file(String path) throws Exception {
        return HostSupport.get(path, Map.of()).body;
    }

    /**
     * Pairs up alternate arguments as keys and values in their order. An odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static Map<String, String> form(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A form with a repeated "file" field, as the upload helpers send it. */
    private static HostSupport.Answer postFiles(String path, String key, String value, String... files) throws Exception {
        // The body is built by hand because a Map can hold the key file only once; here each entry
        // of files becomes its own file= field. The value of key is URL-encoded but key itself is
        // not.
        StringBuilder body = new StringBuilder(key + "=" + java.net.URLEncoder.encode(value, "UTF-8"));
        for (String f : files) {
            body.append("&file=").append(java.net.URLEncoder.encode(f, "UTF-8"));
        }
        return HostSupport.postBody(path, "application/x-www-form-urlencoded", body.toString());
    }

    @Test
    void importAssignsUuidsRewritesAndCachesReferences() throws Exception {
        String folder = folder("import");
        // Both files go in one multipart request. importFiles returns only once the work the
        // import started is idle, so the uuids and the reference cache are already written when
        // the checks run.
        HostSupport.Answer answer = HostSupport.importFiles(folder, Map.of(),
                "t1.dita", topic("t1", "Topic one", xref("t2.dita")), "t2.dita", topic("t2", "Topic two", "<p>Two</p>"));
        assertEquals(200, answer.status);

        String t1 = uuid(folder + "/t1.dita");
        String t2 = uuid(folder + "/t2.dita");
        assertTrue(t1.startsWith("GUID-") && t2.startsWith("GUID-"));
        // the reference to t2.dita is written with t2's uuid, and recorded both ways in the cache
        assertTrue(file(folder + "/t1.dita").contains("href=\"" + t2 + ".dita\""));
        // The forward reference is stored as the target's uuid name, not as the path written in
        // the source.
        assertEquals(t2 + ".dita", content(folder + "/t1.dita").getProperty("fmDependents").getValues()[0].getString());
        // The backward side is a BTree under this node, keyed by the referenced file's uuid. Its
        // value lists the referencing files by their uuid names.
        Node cache = session().getNode("/var/dxml/btree/uuid-references");
        String backward = new com.adobe.fmdita.postprocess.BTree(cache).getProperty(t2).getString();
        assertTrue(backward.contains(t1 + ".dita"));
        // metadata, document state and the stage of post-processing (13: create complete)
        assertEquals("Topic one", content(folder + "/t1.dita").getProperty("metadata/dc:title").getString());
        assertEquals("Draft", content(folder + "/t1.dita").getProperty("metadata/docstate").getString());
        assertTrue(content(folder + "/t2.dita").getProperty("fmPostProcessedAt").getString().endsWith("|13|0"));
    }

    @Test
    void importedFilesGetAVersionThroughPostProcessing() throws Exception {
        String folder = folder("revision");
        // createRevisionOfUploadedFile asks for a version on the first import, which
        // post-processing makes on top of the root version.
        HostSupport.importFiles(folder, form("createRevisionOfUploadedFile", "true"), "v.dita", topic("v", "V", "<p/>"));
        assertEquals(2, HostSupport.versions(folder + "/v.dita")); // the root version and 1.0
        // an overwrite asking for a version of the upload flags it; post-processing takes the flag
        HostSupport.importFiles(folder, form("resolutionname", "OVERWRITE", "overwritesubob", "OVERWRITENOVERSION",
                "createRevisionOfUploadedFile", "true"), "v.dita", topic("v", "V", "<p>2</p>"));
        // The flag is gone once the awaited post-processing has run, which shows it was consumed.
        // The version count is not checked this second time.
        assertFalse(content(folder + "/v.dita").hasProperty("dxmlCreateVersion"));
    }

    @Test
    void importParsesTopicsThroughTheirDitaDoctype() throws Exception {
        // no class attributes written out: they come from the DITA DTD that the profile's catalog resolves
        String folder = folder("doctype");
        // The topic gives only a public identifier and a relative system id. The parse succeeds
        // only if the profile's catalog maps them, and the title found in metadata shows the
        // content was parsed, not just stored.
        assertEquals(200, HostSupport.importFiles(folder, Map.of(), "d.dita", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
                + "<topic id=\"d\"><title>Typed topic</title><body><p>text</p></body></topic>").status);
        assertTrue(uuid(folder + "/d.dita").startsWith("GUID-"));
        assertEquals("Typed topic", content(folder + "/d.dita").getProperty("metadata/dc:title").getString());
    }

    @Test
    void importReportsAndResolvesNameConflicts() throws Exception {
        String folder = folder("names");
        HostSupport.importFiles(folder, Map.of(), "a.dita", topic("a", "A", "<p>first</p>"));
        String uuid = uuid(folder + "/a.dita");

        // Importing the same name again with no resolution gets 409 and a JSON array with one
        // entry per clashing file; the stored content stays the first.
        HostSupport.Answer conflict = HostSupport.importFiles(folder, Map.of(), "a.dita", topic("a", "A", "<p>second</p>"));
        assertEquals(409, conflict.status);
        JSONObject clash = new JSONArray(conflict.body).getJSONObject(0);
        assertEquals("a.dita", clash.getString("name"));
        assertEquals(uuid, clash.getString("uuid"));
        // False here because a.dita is a plain name, unlike the uuid-shaped name in the move test.
        assertFalse(clash.getBoolean("isRefAGuid"));
        assertTrue(file(folder + "/a.dita").contains("first"));

        // overwrite, keeping a version of the original
        assertEquals(200, HostSupport.importFiles(folder, form("resolutionname", "OVERWRITE", "overwritesubob", "OVERWRITEVERSION"),
                "a.dita", topic("a", "A", "<p>second</p>")).status);
        assertTrue(file(folder + "/a.dita").contains("second"));
        // Overwriting keeps the existing uuid, so references written earlier with that uuid still
        // point at the file.
        assertEquals(uuid, uuid(folder + "/a.dita"));
        // the root version, the first one that post-processing made, and the one of the original
        assertEquals(3, HostSupport.versions(folder + "/a.dita"));

        // keep both: the new file goes under a free name, with a uuid of its own
        assertEquals(200, HostSupport.importFiles(folder, form("resolutionname", "KEEPBOTH"), "a.dita", topic("a", "A", "<p>third</p>")).status);
        // The free name puts a counter before the extension, starting at 0: a.dita becomes
        // a0.dita. The name generator test checks the same scheme.
        assertTrue(file(folder + "/a0.dita").contains("third"));
        assertFalse(uuid.equals(uuid(folder + "/a0.dita")));
    }

    @Test
    void importMovesTheFileWithTheSameUuid() throws Exception {
        String from = folder("uuid-a");
        String to = folder("uuid-b");
        HostSupport.importFiles(from, Map.of(), GUID_NAME, topic("g", "G", "<p>old</p>"));
        assertEquals("GUID-0a0b0c0d-1111-2222-3333-444455556666", uuid(from + "/" + GUID_NAME));

        // Importing the same uuid name into another folder is a uuid clash rather than a name
        // clash. otherpath points at the existing file, and isMovable offers to move it.
        HostSupport.Answer conflict = HostSupport.importFiles(to, Map.of(), GUID_NAME, topic("g", "G", "<p>new</p>"));
        assertEquals(409, conflict.status);
        JSONObject clash = new JSONArray(conflict.body).getJSONObject(0);
        assertEquals(from + "/" + GUID_NAME, clash.getString("otherpath"));
        assertTrue(clash.getBoolean("isMovable") && clash.getBoolean("isRefAGuid"));

        // MOVE resolves the clash by taking the existing file out of the source folder and writing
        // the new content in the target, so the old path no longer exists.
        assertEquals(200, HostSupport.importFiles(to, form("resolutionuuid", "MOVE"), GUID_NAME, topic("g", "G", "<p>new</p>")).status);
        assertFalse(session().nodeExists(from + "/" + GUID_NAME));
        assertTrue(file(to + "/" + GUID_NAME).contains("new"));
    }

    @Test
    void importOverAFileWithoutUuidWritesTheNewContent() throws Exception {
        String folder = folder("no-uuid");
        HostSupport.importFiles(folder, Map.of(), "n.dita", topic("n", "N", "<p>old</p>"));
        Session session = session();
        // Removing fmUuid leaves a file the import has no uuid for. The second import still
        // answers 200 and writes the new content over it instead of reporting a clash.
        session.getProperty(folder + "/n.dita/jcr:content/fmUuid").remove();
        session.save();

        assertEquals(200, HostSupport.importFiles(folder, Map.of(), "n.dita", topic("n", "N", "<p>new</p>")).status);
        assertTrue(file(folder + "/n.dita").contains("<p>new</p>"), file(folder + "/n.dita"));
    }

    @Test
    void importReportsDuplicatesAndBadNames() throws Exception {
        String folder = folder("dup");
        HostSupport.importFiles(folder, Map.of(), "logo.txt", "same bytes");

        // operation=duplicates only reports. Each new file whose bytes equal an existing asset's
        // is listed with the paths it duplicates, so copy.txt maps to logo.txt, and other.txt,
        // which matches nothing, is left out.
        HostSupport.Answer dup = HostSupport.importFiles(folder, form("operation", "duplicates"), "copy.txt", "same bytes", "other.txt", "other");
        assertEquals("[[\"copy.txt\",[\"" + folder + "/logo.txt\"]]]", dup.body);

        // A space in the name makes the import refuse that file. The answer array gives the name
        // and a reason, checked here as "417", and no node is created.
        HostSupport.Answer bad = HostSupport.importFiles(folder, Map.of(), "bad name.dita", topic("b", "B", "<p/>"));
        JSONObject error = new JSONArray(bad.body).getJSONObject(0);
        assertEquals("bad name.dita", error.getString("name"));
        assertEquals("417", error.getString("reason"));
        assertFalse(session().nodeExists(folder + "/bad name.dita"));
    }

    @Test
    void uploadCreatesAFileThenOverwritesIt() throws Exception {
        String folder = folder("upload");
        // The first upload sends the content as a plain fileData field with no file part. The
        // answer body is the path it created.
        HostSupport.Answer first = HostSupport.postMultipart("/bin/fmdita/asset/upload",
                form("folder", folder, "fileName", "u.dita", "fileData", topic("u", "U", "<p>one</p>")), Map.of());
        HostSupport.awaitIdle();
        assertEquals(200, first.status);
        assertEquals(folder + "/u.dita", first.body.trim());
        String uuid = uuid(folder + "/u.dita");

        // The second upload sends a real file part under the same name. It overwrites in place
        // without a conflict answer and keeps the uuid.
        HostSupport.Answer again = HostSupport.postMultipart("/bin/fmdita/asset/upload", form("folder", folder, "fileName", "u.dita"),
                Map.of("file", new String[]{"u.dita", topic("u", "U", "<p>two</p>")}));
        HostSupport.awaitIdle();
        assertEquals(200, again.status);
        assertTrue(file(folder + "/u.dita").contains("two"));
        assertEquals(uuid, uuid(folder + "/u.dita"));

        // A folder that doesn't exist is refused with 400 and a message naming the problem.
        HostSupport.Answer missing = HostSupport.postMultipart("/bin/fmdita/asset/upload",
                form("folder", ROOT + "/nowhere", "fileName", "x.txt", "fileData", "x"), Map.of());
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains("folder path does not exist"));
    }

    @Test
    void conflictsTellWhichFilesClashAndHow() throws Exception {
        String folder = folder("conflicts");
        String other = folder("conflicts-other");
        HostSupport.importFiles(folder, Map.of(), "c.dita", topic("c", "C", "<p/>"));
        String guid = "GUID-99999999-1111-2222-3333-444455556666.dita";
        HostSupport.importFiles(other, Map.of(), guid, topic("g", "G", "<p/>"));

        // Nothing is imported here; the endpoint only classifies the names against folder. c.dita
        // clashes by name in the same folder, the uuid name clashes with the file in other, and
        // new.dita is free. Clashes come back in the order the files were sent.
        HostSupport.Answer answer = postFiles("/bin/dxml/import/conflicts", "folder", folder, "c.dita", "new.dita", guid);
        assertEquals(200, answer.status);
        JSONObject details = new JSONObject(answer.body);
        assertEquals("new.dita", details.getJSONArray("nonConflictedFiles").getJSONObject(0).getString("name"));
        JSONArray clashes = details.getJSONArray("conflictedFiles");
        assertEquals("NAME_CONFLICT", clashes.getJSONObject(0).getString("conflictType"));
        assertFalse(clashes.getJSONObject(0).getBoolean("movable"));
        assertEquals("UUID_CONFLICT", clashes.getJSONObject(1).getString("conflictType"));
        assertEquals(other + "/" + guid, clashes.getJSONObject(1).getString("existingFilePath"));
        assertTrue(clashes.getJSONObject(1).getBoolean("movable"));

        // A folder without a leading slash is rejected as not absolute.
        HostSupport.Answer relative = postFiles("/bin/dxml/import/conflicts", "folder", "content/dam", "c.dita");
        assertEquals(400, relative.status);
        assertTrue(relative.body.contains("absolute path"));
    }

    @Test
    void nameGeneratorGivesFreeNames() throws Exception {
        String folder = folder("names-free");
        // putAsset goes straight through the DAM API, so n.dita exists without any import; only
        // its name matters to the generator.
        HostSupport.putAsset(folder + "/n.dita", topic("n", "N", "<p/>"), "application/xml");

        // Each requested name comes back paired with a free one, in request order. A taken name
        // gets 0 before its extension, and a free name is returned unchanged.
        HostSupport.Answer answer = postFiles("/bin/dxml/file/namegenerator", "folder", folder, "n.dita", "m.dita");
        assertEquals("{\"filenames\":[{\"oldName\":\"n.dita\",\"newName\":\"n0.dita\"},"
                + "{\"oldName\":\"m.dita\",\"newName\":\"m.dita\"}]}", answer.body);

        HostSupport.Answer missing = postFiles("/bin/dxml/file/namegenerator", "folder", ROOT + "/nowhere", "n.dita");
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains("Folder missing"));
    }

    @Test
    void moveRenamesClashingFiles() throws Exception {
        String src = folder("move-src");
        String dst = folder("move-dst");
        HostSupport.putAsset(src + "/x.txt", "x from src", "text/plain");
        HostSupport.putAsset(src + "/y.txt", "y", "text/plain");
        HostSupport.putAsset(dst + "/x.txt", "x in dst", "text/plain");

        // Sources are sent as full paths. A name already used in the destination is moved under a
        // free name instead of failing, and it is reported apart from the plain moves.
        HostSupport.Answer answer = postFiles("/bin/dxml/file/move", "destination", dst, src + "/x.txt", src + "/y.txt");
        HostSupport.awaitIdle();
        assertEquals("{\"movedFiles\":[\"y.txt\"],\"movedWithNameChange\":[{\"oldName\":\"x.txt\",\"newName\":\"x0.txt\"}]}",
                answer.body);
        assertEquals("x from src", file(dst + "/x0.txt"));
        assertFalse(session().nodeExists(src + "/y.txt"));

        // A missing source makes the call answer 400, with that path in the message.
        HostSupport.Answer missing = postFiles("/bin/dxml/file/move", "destination", dst, src + "/gone.txt");
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains(src + "/gone.txt not present for moving"));
    }

    @Test
    void rereferencePatchesReferencesOfUploadedFiles() throws Exception {
        String folder = folder("patch");
        HostSupport.importFiles(folder, Map.of(), "q.dita", topic("q", "Q", "<p/>"), "p.dita", topic("p", "P", "<p/>"));
        String q = uuid(folder + "/q.dita");
        // a new content of p.dita, uploaded by the host's DAM alone: its reference is still a path
        HostSupport.putAsset(folder + "/p.dita", topic("p", "P", xref("q.dita")), "application/xml");
        // Waits for the post-processing that putAsset started, so the re-reference runs on the
        // settled file.
        HostSupport.awaitIdle();

        assertEquals(200, HostSupport.post("/bin/dxml/rereference", Map.of("file", folder + "/p.dita")).status);
        // the patching runs on the bundle's thread pool: wait for its result
        String patched = "";
        // Polls every 100 ms, about 10 seconds at most, until q's uuid appears. On timeout the
        // assertion below fails and shows the last body seen.
        for (int i = 0; i < 100 && !patched.contains(q); i++) {
            Thread.sleep(100);
            patched = file(folder + "/p.dita");
        }
        assertTrue(patched.contains("href=\"" + q + ".dita\""), patched);

        // A request without the file parameter is refused with 400.
        assertEquals(400, HostSupport.post("/bin/dxml/rereference", Map.of()).status);
    }

    @Test
    void copyMakesAFolderWithTheSourceChildren() throws Exception {
        String src = folder("copy-src");
        HostSupport.putAsset(src + "/k.txt", "k", "text/plain");

        // The target folder does not exist beforehand. The copy creates it, titles it with its
        // last path segment, and copies the source's children into it.
        HostSupport.Answer answer = HostSupport.post("/bin/aem/guides/copy", form("sourcePath", src, "targetPath", ROOT + "/copy-dst"));
        HostSupport.awaitIdle();
        assertEquals(200, answer.status);
        assertEquals("k", file(ROOT + "/copy-dst/k.txt"));
        assertEquals("copy-dst", session().getNode(ROOT + "/copy-dst/jcr:content").getProperty("title").getString());

        // Copying again onto the target, which now exists, is refused instead of merged.
        HostSupport.Answer again = HostSupport.post("/bin/aem/guides/copy", form("sourcePath", src, "targetPath", ROOT + "/copy-dst"));
        assertEquals(400, again.status);
        assertTrue(again.body.contains("Target folder already exists"));
    }
}
