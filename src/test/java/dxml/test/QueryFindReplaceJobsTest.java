/*
 * Checks the references query, the uuid URL resolver, find, replace and the post-processing status
 * endpoint against one fixed set of topics and maps. BeforeAll imports every file once through
 * importFiles, each into a subfolder of D, so fmUuid and reference data are written before any
 * test runs. Tests share that content: the replace test changes files under REPL and the status
 * test adds a folder of its own, while the find tests keep to FIND. Results are read from the JSON
 * answers and, for file content, straight from the original rendition in the repository.
 */
package dxml.test;

import static dxml.test.HostSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * References query, UUID URL resolver, find, replace and post-processing status, on topics and a map
 * imported, then post-processed by the program (the host's launcher).
 */
class QueryFindReplaceJobsTest {

    /**
     * Root of all content in this class; each group of files has its own subfolder so queries over
     * one group don't reach another.
     */
    static final String D = "/content/dam/qfr";
    static final String REFS = D + "/refs";
    static final String FIND = D + "/find";
    static final String OTHER = D + "/other";
    static final String REPL = D + "/replace";

    /**
     * Only topic and p carry class attributes. The text inside p is what find and replace match.
     */
    static String topic(String id, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic id=\"" + id + "\" class=\"- topic/topic \"><title>Topic "
                + id + "</title><body><p class=\"- topic/p \">" + text + "</p></body></topic>";
    }

    /**
     * One topicref per href, each relative to the map's own folder.
     */
    static String map(String... hrefs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map class=\"- map/map \"><title>Map</title>");
        for (String href : hrefs) {
            sb.append("<topicref class=\"- map/topicref \" href=\"").append(href).append("\"/>");
        }
        return sb.append("</map>").toString();
    }

    /**
     * Creates the parent folder and saves it so the import request can see it, then imports the
     * single file under its last path segment.
     */
    static void put(String path, String content) throws Exception {
        String folder = path.substring(0, path.lastIndexOf('/'));
        Session session = resolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath(folder, "sling:Folder", session);
        session.save();
        importFiles(folder, Map.of(), path.substring(folder.length() + 1), content);
    }

    @BeforeAll
    static void content() throws Exception {
        // The text is chosen for the matching rules. In FIND, a and c hold rose as a whole word, b
        // only inside roses, and m.ditamap references only a.dita; d.dita in OTHER lies outside
        // FIND.
        put(REFS + "/t.dita", topic("t", "Referenced topic."));
        put(REFS + "/m.ditamap", map("t.dita"));
        put(FIND + "/a.dita", topic("a", "A red rose blooms."));
        put(FIND + "/b.dita", topic("b", "Many roses bloom."));
        put(FIND + "/c.dita", topic("c", "A rose, a rosebud."));
        put(FIND + "/m.ditamap", map("a.dita"));
        put(OTHER + "/d.dita", topic("d", "Another rose."));
        // In REPL, r1 holds both rose and roses, and single.dita starts with a capital Rose.
        put(REPL + "/r1.dita", topic("r1", "Old rose and roses."));
        put(REPL + "/r2.dita", topic("r2", "A rose."));
        put(REPL + "/single.dita", topic("s", "Rose alone."));
    }

    static String fmUuid(String path) throws Exception {
        Session session = resolver().adaptTo(Session.class);
        // Refreshes first so values written by the host's post-processing are seen.
        session.refresh(false);
        return session.getNode(path + "/jcr:content").getProperty("fmUuid").getString();
    }

    static String data(String path) throws Exception {
        Session session = resolver().adaptTo(Session.class);
        session.refresh(false);
        // Reads the original rendition's binary directly rather than over HTTP, after a refresh so
        // a replacement just made is visible.
        return IOUtils.toString(session.getNode(path + "/jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
    }

    /**
     * Asserts 200 with the body as the failure message, then parses the body as a JSON object.
     */
    static JSONObject ok(HostSupport.Answer a) {
        assertEquals(200, a.status, a.body);
        return new JSONObject(a.body);
    }

    /**
     * Each path is followed by one space, which is why the map test expects a trailing space after
     * its single hit.
     */
    static String hitPaths(JSONObject result) {
        JSONArray hits = result.getJSONArray("hits");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hits.length(); i++) {
            sb.append(hits.getJSONObject(i).getString("path")).append(' ');
        }
        return sb.toString();
    }

    // references of the items given
    @Test
    void referencesOfItems() throws Exception {
        // The map refers to the topic and is not in the request, so the topic counts as referenced
        // and lists the map as its backward reference.
        JSONObject topicOnly = ok(post("/bin/fmdita/query/references", Map.of("items", REFS + "/t.dita")));
        assertEquals(1, topicOnly.getInt("referencedFilesCount"), topicOnly.toString());
        JSONObject ref = topicOnly.getJSONArray("backwardRefs").getJSONObject(0);
        assertEquals(REFS + "/t.dita", ref.getString("path"));
        assertEquals(REFS + "/m.ditamap", ref.getJSONArray("refs").getString(0));

        // the map goes too: the topic is no longer held, both can be deleted
        JSONObject both = ok(post("/bin/fmdita/query/references", Map.of("items", REFS + "/t.dita;" + REFS + "/m.ditamap")));
        assertEquals(0, both.getInt("referencedFilesCount"), both.toString());
        assertEquals(2, both.getInt("unreferencedFilesCount"), both.toString());

        // a folder whose files all go is reported as the folder itself
        JSONObject folder = ok(post("/bin/fmdita/query/references", Map.of("items", REFS + "/")));
        assertEquals("[\"" + REFS + "\"]", folder.getJSONArray("unreferencedFiles").toString());
    }

    /**
     * Uses its own client because HostSupport's Answer drops headers, and these checks need
     * Location. A client from newHttpClient does not follow redirects, so the 302 itself comes
     * back. Keys are not encoded, only values.
     */
    static HttpResponse<String> resolve(Map<String, String> params) throws Exception {
        StringBuilder q = new StringBuilder();
        params.forEach((k, v) -> q.append(q.length() == 0 ? "?" : "&").append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl() + "/bin/fmdita/urlresolver" + q))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    // a UUID resolved to the editor or preview URL of its file
    @Test
    void uuidResolvedToUrls() throws Exception {
        String uuid = fmUuid(REFS + "/t.dita");
        // The path has no characters to escape, so its encoded form is the path as written.
        String encoded = REFS + "/t.dita";
        HttpResponse<String> preview = resolve(Map.of("uuid", uuid, "target", "PREVIEW"));
        assertEquals(302, preview.statusCode());
        assertTrue(preview.headers().firstValue("Location").get().endsWith("/assetdetails.html" + encoded),
                preview.headers().toString());
        HttpResponse<String> editor = resolve(Map.of("uuid", uuid, "target", "EDITOR"));
        assertTrue(editor.headers().firstValue("Location").get().endsWith("/libs/fmdita/clientlibs/xmleditor/page.html?src=" + encoded),
                editor.headers().toString());
        // by default a map opens in the report view
        HttpResponse<String> mapDefault = resolve(Map.of("uuid", fmUuid(REFS + "/m.ditamap")));
        assertTrue(mapDefault.headers().firstValue("Location").get().endsWith("/libs/fmdita/report/report.html"
                + REFS + "/m.ditamap"), mapDefault.headers().toString());
    }

    @Test
    void uuidResolverErrors() throws Exception {
        // No uuid parameter gives 432. A well-formed uuid that no file carries gives 404 with "not
        // found" in the body.
        assertEquals(432, resolve(Map.of()).statusCode());
        HttpResponse<String> unknown = resolve(Map.of("uuid", "GUID-00000000-0000-0000-0000-000000000000"));
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("not found"), unknown.body());
    }

    // text found in DITA files under a path
    @Test
    void findUnderPath() throws Exception {
        // not exact: the text may be part of a word
        JSONObject partial = ok(post("/bin/fmdita/find", Map.of("path", FIND, "text", "rose")));
        assertEquals(3, partial.getInt("totalCount"), partial.toString());
        // nextOffset is the offset plus the hits returned: 0 + 3 here, and 2 + 1 in the paged call
        // below.
        assertEquals(3, partial.getInt("nextOffset"));
        assertTrue(partial.getJSONArray("hits").getJSONObject(0).getString("excerpt").contains("<strong>"), partial.toString());
        // exact: whole words only; GET answers as POST
        JSONObject exact = ok(get("/bin/fmdita/find", Map.of("path", FIND, "text", "rose", "exact", "true")));
        String paths = hitPaths(exact);
        // b.dita holds only roses, so the exact search leaves it out.
        assertEquals(2, exact.getInt("totalCount"), paths);
        assertTrue(paths.contains(FIND + "/a.dita") && paths.contains(FIND + "/c.dita"), paths);
        // paged: from offset 2 the last hit
        JSONObject page = ok(post("/bin/fmdita/find", Map.of("path", FIND, "text", "rose", "offset", "2")));
        assertEquals(1, page.getJSONArray("hits").length());
        assertEquals(3, page.getInt("nextOffset"));
    }

    @Test
    void findInMapAndErrors() throws Exception {
        // type MAP: only the topics of the map, wherever they are
        JSONObject inMap = ok(post("/bin/fmdita/find", Map.of("path", FIND + "/m.ditamap", "text", "rose", "type", "map")));
        // b and c sit beside the map but are not referenced by it, and d.dita is elsewhere, so
        // only a.dita is found.
        assertEquals(FIND + "/a.dita ", hitPaths(inMap));
        // no text: an empty result, nothing searched
        assertEquals(0, ok(post("/bin/fmdita/find", Map.of("path", FIND))).getInt("totalCount"));
        // folder is not an accepted type, and a non-numeric offset is refused the same way.
        assertEquals(400, post("/bin/fmdita/find", Map.of("path", FIND, "text", "rose", "type", "folder")).status);
        assertEquals(400, post("/bin/fmdita/find", Map.of("path", FIND, "text", "rose", "offset", "x")).status);
    }

    /**
     * Versioning is always on in these requests. exact is sent only when given, so null leaves it
     * out of the request.
     */
    static Map<String, String> replace(String path, String hitCount, String find, String replace, String exact) {
        Map<String, String> params = new HashMap<>(Map.of("path", path, "hitCount", hitCount, "findtext", find,
                "replacetext", replace, "createversion", "true", "verioncomments", "replaced"));
        if (exact != null) {
            params.put("exact", exact);
        }
        return params;
    }

    // text replaced in DITA files, with versions when asked
    @Test
    void replaceUnderPath() throws Exception {
        // The count is taken before the replace, so the check below holds whatever earlier runs
        // left.
        long versions = versions(REPL + "/r2.dita");
        JSONObject result = ok(post("/bin/fmdita/replace", replace(REPL, "-1", "rose", "tulip", "true")));
        // the finder matches r1, r2 and single; exact replacing leaves "roses" and changes "Rose" (case ignored)
        assertEquals(3, result.getInt("countReplaced"), result.toString());
        assertTrue(data(REPL + "/r1.dita").contains("Old tulip and roses."), data(REPL + "/r1.dita"));
        assertTrue(data(REPL + "/r2.dita").contains("A tulip."));
        assertTrue(data(REPL + "/single.dita").contains("tulip alone."));
        // createversion true adds exactly one version to a changed file, checked here on r2.
        assertEquals(versions + 1, versions(REPL + "/r2.dita"));

        // one file (hitCount not -1), not exact: parts of words too
        assertEquals(405, get("/bin/fmdita/replace", replace(REPL + "/r1.dita", "1", "tulip", "lily", null)).status);
        // Not exact, on r1 alone: tulip is replaced, and roses, which holds no tulip, stays.
        JSONObject one = ok(post("/bin/fmdita/replace", replace(REPL + "/r1.dita", "1", "tulip", "lily", null)));
        assertEquals(1, one.getInt("countReplaced"), one.toString());
        assertTrue(data(REPL + "/r1.dita").contains("Old lily and roses."));
    }

    @Test
    void replaceErrors() throws Exception {
        Map<String, String> missing = replace(REPL, "-1", "rose", "tulip", null);
        missing.remove("findtext");
        // Without findtext the request gets 400; an unknown type value gets 400 too.
        assertEquals(400, post("/bin/fmdita/replace", missing).status);
        assertEquals(400, post("/bin/fmdita/replace", Map.of("path", REPL, "hitCount", "-1", "findtext", "a",
                "replacetext", "b", "createversion", "false", "verioncomments", "", "type", "nope")).status);
    }

    // the post-processing status of each file path given: an edited file once post-processed,
    // a copy outside the launcher's paths (its record is not its own), a missing file
    @Test
    void postProcessStatus() throws Exception {
        // The file is edited through replace so it is post-processed again, and the test waits for
        // that before asking for the status.
        put(D + "/status/k.dita", topic("k", "Boil the kettle."));
        ok(post("/bin/fmdita/replace", Map.of("path", D + "/status", "hitCount", "-1", "findtext", "kettle",
                "replacetext", "teapot", "createversion", "false", "verioncomments", "x")));
        awaitIdle();
        Session session = resolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/qfr-copy", "sling:Folder", session);
        session.save();
        // Workspace.copy writes straight to the workspace with no save, and the copy carries the
        // original's properties with it.
        session.getWorkspace().copy(D + "/status/k.dita", "/content/qfr-copy/k.dita");
        HostSupport.Answer a = postBody("/bin/fmdita/postprocess-status", "application/json",
                "{\"filePaths\":[\"" + D + "/status/k.dita\",\"/content/qfr-copy/k.dita\",\"" + D + "/none.dita\"]}");
        assertEquals(200, a.status, a.body);
        // Entries come back in the order the paths were sent, so each index matches its request
        // path.
        JSONArray list = new JSONArray(a.body);
        assertEquals(D + "/status/k.dita", list.getJSONObject(0).getString("filePath"));
        assertEquals("COMPLETED", list.getJSONObject(0).getString("status"));
        assertEquals("PENDING", list.getJSONObject(1).getString("status"));
        assertEquals("NOT_FOUND", list.getJSONObject(2).getString("status"));
    }

    @Test
    void postProcessStatusErrors() throws Exception {
        // A body without filePaths gets 400.
        assertEquals(400, postBody("/bin/fmdita/postprocess-status", "application/json", "{\"paths\":[]}").status);
        JSONArray many = new JSONArray();
        // A list of 101 paths is refused with 413; none of these files is ever created.
        for (int i = 0; i < 101; i++) {
            many.put(D + "/f" + i + ".dita");
        }
        assertEquals(413, postBody("/bin/fmdita/postprocess-status", "application/json",
                new JSONObject().put("filePaths", many).toString()).status);
    }
}
