/*
 * Exercises the /bin/linkmanager endpoint over HTTP on a small DITA set that is imported once for
 * the class. The set has a map with two keydefs and three topicrefs, three topics that point at
 * one another by xref, image, conref, keyref and conkeyref, and a PNG. Most tests post a form that
 * holds an operation name and a semicolon-separated items list, and then read JSON from the
 * answer. The move, copy and CSV tests import extra files into their own folders, and the move and
 * copy tests check that links cached as uuids still name the right paths afterwards.
 */
package dxml.test;

import static dxml.test.HostSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adobe.fmdita.common.DirectDependencyParser;
import com.adobe.fmdita.common.JsontoCSV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /bin/linkmanager (LinkManagerAPI, LinkManager) on topics and a map imported, their references stored as uuids. */
class LinkManagerJobsTest {

    static final String LM = "/bin/linkmanager";
    /**
     * Folder of the class-wide import. Assertions spell full paths as D plus a file name.
     */
    static final String D = "/content/dam/linkmgr";

    /**
     * The id is used both as the root id and in the title. The body is put in raw, so callers pass
     * markup.
     */
    static String topic(String id, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic id=\"" + id + "\" class=\"- topic/topic \"><title>Topic "
                + id + "</title><body>" + body + "</body></topic>";
    }

    static String xref(String href) {
        return "<xref class=\"- topic/xref \" href=\"" + href + "\"/>";
    }

    /**
     * intro holds four kinds of reference: an xref to the step1 element of install, an image of
     * logo.png, a conref to the warn paragraph of shared, and a keyref to k-install. The map
     * defines that key as install.dita.
     */
    static final String INTRO = topic("intro", "<p>See " + xref("install.dita#install/step1")
            + " <image class=\"- topic/image \" href=\"logo.png\"/></p><p class=\"- topic/p \" conref=\"shared.dita#shared/warn\"/>"
            + "<p><ph class=\"- topic/ph \" keyref=\"k-install\"/></p>");
    /**
     * Tests that resolve keys pass this map as the ditamap parameter. k-shared is used only by the
     * conkeyref in install.
     */
    static final String MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map class=\"- map/map \"><title>Map</title>"
            + "<keydef class=\"+ map/topicref mapgroup-d/keydef \" keys=\"k-install\" href=\"install.dita\"/>"
            + "<keydef class=\"+ map/topicref mapgroup-d/keydef \" keys=\"k-shared\" href=\"shared.dita\"/>"
            + "<topicref class=\"- map/topicref \" href=\"intro.dita\"/><topicref class=\"- map/topicref \" href=\"install.dita\"/>"
            + "<topicref class=\"- map/topicref \" href=\"shared.dita\"/></map>";

    /**
     * Runs once before any test. All files go in one import call as name and content pairs, and
     * importFiles waits until the jobs it started are idle, so the uuids and the reference cache
     * are written before any test reads them.
     */
    @BeforeAll
    static void content() throws Exception {
        // the import writes each reference as its target's uuid ("GUID-....dita") and caches it
        assertEquals(200, importFiles(D, Map.of(), "logo.png", "png",
                "shared.dita", topic("shared", "<p id=\"warn\">Warn</p><p id=\"note\">Note</p>"),
                "install.dita", topic("install", "<p id=\"step1\">Step</p><p class=\"- topic/p \" conkeyref=\"k-shared/note\"/>"),
                "intro.dita", INTRO, "guide.ditamap", MAP).status);
    }

    static JSONObject postJson(Map<String, String> params) throws Exception {
        // postJson asserts status 200 before it parses the body. The body doubles as the failure
        // message, so an error answer is shown in full.
        HostSupport.Answer a = post(LM, params);
        assertEquals(200, a.status, a.body);
        return new JSONObject(a.body);
    }

    /** The forward references that getforwardrefs lists for path among those of the folder. */
    static String forwardRefs(String folder, String path) throws Exception {
        // getforwardrefs answers with one entry of path and forwardrefs for each file in the
        // folder. The loop picks the entry for path and returns its list as JSON text, so that
        // callers can check it with contains.
        JSONArray refs = postJson(Map.of("operation", "getforwardrefs", "items", folder)).getJSONArray("forwardRefs");
        for (int i = 0; i < refs.length(); i++) {
            if (refs.getJSONObject(i).getString("path").equals(path)) {
                return refs.getJSONObject(i).getJSONArray("forwardrefs").toString();
            }
        }
        // fail always throws. Its generic return type lets it be returned here, and it reports the
        // whole list when no entry matches path.
        return fail(refs.toString());
    }

    @Test
    void forwardRefsOfAFolder() throws Exception {
        String a = forwardRefs(D, D + "/intro.dita");
        // The targets of the xref, conref and image of intro must come back as full paths, even
        // though the stored hrefs are uuids.
        assertTrue(a.contains(D + "/install.dita") && a.contains(D + "/shared.dita") && a.contains(D + "/logo.png"), a);
    }

    @Test
    void forwardRefsBesideAPeerLinkWithOnlyAKeyref() throws Exception {
        String f = "/content/dam/linkmgr-peer";
        // p links to t by href and to a peer key named ext that no map defines. The plain href's
        // target must still be listed next to it.
        importFiles(f, Map.of(), "t.dita", topic("t", "<p>t</p>"), "p.dita", topic("p", "<p>" + xref("t.dita")
                + "<xref class=\"- topic/xref \" keyref=\"ext\" scope=\"peer\"/></p>"));
        String p = forwardRefs(f, f + "/p.dita");
        assertTrue(p.contains(f + "/t.dita"), p);
    }

    @Test
    void backwardRefOfAConrefOnALinkNamesTheReferringFile() throws Exception {
        String f = "/content/dam/linkmgr-conref";
        // The one xref in both.dita carries an href to other.dita and a conref to the warn
        // paragraph of shared.
        importFiles(f, Map.of(), "shared.dita", topic("shared", "<p id=\"warn\">W</p>"), "other.dita", topic("other", "<p/>"),
                "both.dita", topic("both", "<p><xref class=\"- topic/xref \" href=\"other.dita\" conref=\"shared.dita#shared/warn\"/></p>"));
        JSONArray refs = postJson(Map.of("operation", "getbackwardrefs", "items", f + "/shared.dita")).getJSONArray("backwardRefs");
        String warn = "";
        for (int i = 0; i < refs.length(); i++) {
            // Backward refs are grouped per element, so the conref target appears with its
            // fragment, as shared.dita#shared/warn.
            if (refs.getJSONObject(i).getString("path").equals(f + "/shared.dita#shared/warn")) {
                warn = refs.getJSONObject(i).getJSONArray("refs").toString();
            }
        }
        // warn stays empty when no entry matches, and the expected one-element array then fails
        // with the whole answer shown.
        assertEquals("[\"" + f + "/both.dita\"]", warn, refs.toString());
    }

    @Test
    void backwardRefsPlainAndDetailed() throws Exception {
        JSONObject plain = postJson(Map.of("operation", "getbackwardrefs", "items", D + "/shared.dita"));
        String s = plain.getJSONArray("backwardRefs").toString();
        // shared is reached by the conref of intro, listed under the element's fragment path, and
        // by the keydef and topicref of the map.
        assertTrue(s.contains("\"" + D + "/shared.dita#shared/warn\"") && s.contains(D + "/intro.dita"), s);
        assertTrue(s.contains(D + "/guide.ditamap"), s);

        // Passing detailed, even with an empty value, turns the answer into a bare JSON array. For
        // install, only the map is expected, with its uuid, although intro also links to install.
        HostSupport.Answer detailed = post(LM, Map.of("operation", "getbackwardrefs", "items", D + "/install.dita", "detailed", ""));
        JSONArray arr = new JSONArray(detailed.body);
        // only the maps among the referrers are listed, with their uuid
        JSONObject ref = arr.getJSONObject(0).getJSONArray("refs").getJSONObject(0);
        assertEquals(D + "/guide.ditamap", ref.getString("path"));
        assertTrue(ref.getString("guid").startsWith("GUID-"));
        assertFalse(detailed.body.contains(D + "/intro.dita"), detailed.body);
    }

    @Test
    void refsForMoveCarryUuids() throws Exception {
        // getrefs with subop move lists the assets to move, with shared first, and the referrers
        // of those assets. Exactly two referrers are expected, each with a uuid that starts with
        // GUID-.
        JSONObject json = postJson(Map.of("operation", "getrefs", "items", D + "/shared.dita", "subop", "move"));
        assertEquals(D + "/shared.dita", json.getJSONArray("allassets").getString(0));
        JSONArray back = json.getJSONArray("backwardRefs");
        assertEquals(2, back.length(), back.toString());
        for (int i = 0; i < back.length(); i++) {
            assertTrue(back.getJSONObject(i).getString("uuid").startsWith("GUID-"), back.toString());
        }
    }

    @Test
    void fullRefsAndConrefsInAMap() throws Exception {
        // a key's target is the path that the uuid in its keydef stands for
        JSONObject full = postJson(Map.of("operation", "getfullrefs", "items", D + "/intro.dita", "ditamap", D + "/guide.ditamap"));
        // The forward list of intro, read with the map as context, must hold install.dita and
        // logo.png as quoted full paths.
        String f = full.getJSONArray("forwardRefs").getJSONObject(0).getJSONArray("forwardrefs").toString();
        assertTrue(f.contains("\"" + D + "/install.dita\"") && f.contains("\"" + D + "/logo.png\""), f);

        // The two items are split on ';' and the answers come back in the same order. For install,
        // the conkeyref k-shared/note resolves through the map to shared.dita#note. For intro, the
        // plain conref keeps its topic id, giving shared.dita#shared/warn.
        JSONObject con = postJson(Map.of("operation", "getconrefs", "items", D + "/install.dita;" + D + "/intro.dita",
                "ditamap", D + "/guide.ditamap"));
        JSONArray conrefs = con.getJSONArray("conRefs");
        assertEquals("[\"" + D + "/shared.dita#note\"]", conrefs.getJSONObject(0).getJSONArray("conrefs").toString());
        assertEquals("[\"" + D + "/shared.dita#shared/warn\"]", conrefs.getJSONObject(1).getJSONArray("conrefs").toString());
    }

    @Test
    void linkStatus() throws Exception {
        // Five items are sent: an existing element, a missing element id, a missing file, a web
        // URL and a relative path. The answer maps each judged item to a boolean.
        JSONObject json = postJson(Map.of("operation", "linkstatus",
                "items", D + "/install.dita#step1;" + D + "/install.dita#zz;" + D + "/none.dita;http://example.org/x;rel.dita"));
        assertTrue(json.getBoolean(D + "/install.dita#step1"));
        assertFalse(json.getBoolean(D + "/install.dita#zz"));
        assertFalse(json.getBoolean(D + "/none.dita"));
        // The web URL is reported as true.
        assertTrue(json.getBoolean("http://example.org/x"));
        // a relative link is not judged
        assertFalse(json.has("rel.dita"));
    }

    @Test
    void categorizeLinks() throws Exception {
        // intro's image reference, stored as the logo's uuid, makes the logo an image
        JSONObject json = postJson(Map.of("operation", "categorizelinks",
                "items", D + "/intro.dita;" + D + "/logo.png;" + D + "/install.dita"));
        // The items are sorted into xrefs and images. The two topics keep their input order under
        // xrefs, and the PNG goes to images.
        assertEquals("[\"" + D + "/intro.dita\",\"" + D + "/install.dita\"]", json.getJSONArray("xrefs").toString());
        assertEquals("[\"" + D + "/logo.png\"]", json.getJSONArray("images").toString());
    }

    @Test
    void appendUuid() throws Exception {
        JSONObject labels = postJson(Map.of("operation", "appenduuid", "items", D + "/intro.dita;" + D + "/install.dita"))
                .getJSONObject("labels");
        // refresh(false) drops the session's cached view, so the fmUuid read next is the value the
        // request just stored.
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        // The label returned for intro must equal the fmUuid stored on its jcr:content.
        assertEquals(s.getNode(D + "/intro.dita/jcr:content").getProperty("fmUuid").getString(), labels.getString(D + "/intro.dita"));
        assertTrue(labels.getString(D + "/install.dita").startsWith("GUID-"));
    }

    @Test
    void directDependenciesOfATopicAreItsOwnReferences() throws Exception {
        Session s = resolver().adaptTo(Session.class);
        Node intro = s.getNode(D + "/intro.dita");
        Map<Node, List<String>> refs = new HashMap<>();
        Map<Node, List<String>> keyRefs = new HashMap<>();
        // Calls the parser directly with intro as the only file and the map for key resolution.
        // The results are written into the two maps that are passed in, keyed by node.
        DirectDependencyParser.getDirectDependencySet(List.of(intro), s.getNode(D + "/guide.ditamap"), s, refs, keyRefs);
        // refs holds the href and conref values of intro in their relative form, fragments
        // included, in this order.
        assertEquals("[install.dita#install/step1, logo.png, shared.dita#shared/warn]", refs.get(intro).toString());
        // keyRefs holds the full path that k-install resolves to through the map.
        assertEquals("[" + D + "/install.dita]", keyRefs.get(intro).toString());
    }

    @Test
    void reuseReportAndCsv() throws Exception {
        HostSupport.Answer report = get(LM, Map.of("operation", "getReuseReport", "folderPath", D));
        JSONObject json = new JSONObject(report.body);
        // totalTopics counts the three topics of D, so the map and the PNG are not counted.
        assertEquals(3, json.getInt("totalTopics"));
        String list = json.getJSONArray("topicList").toString();
        assertTrue(list.contains("\"path\":\"" + D + "/shared.dita\""), list);

        HostSupport.Answer csv = get(LM, Map.of("operation", "reusereporttocsv", "folderPath", D));
        assertEquals(200, csv.status);
        // The CSV answer begins with a header row whose first column is file.
        assertTrue(csv.body.startsWith("file,"), csv.body);
        assertTrue(csv.body.contains(D + "/shared.dita"), csv.body);

        // a title with a comma stays one cell
        String f = "/content/dam/linkmgr-csv";
        String conref = "<p class=\"- topic/p \" conref=\"notes.dita#notes/n\"/>";
        // The title of notes.dita contains a comma, and a and b both reuse its paragraph through a
        // conref, so notes appears in the report.
        importFiles(f, Map.of(), "notes.dita", "<topic id=\"notes\" class=\"- topic/topic \"><title class=\"- topic/title \">"
                + "Warnings, notes</title><body><p id=\"n\">N</p></body></topic>", "a.dita", topic("a", conref), "b.dita", topic("b", conref));
        csv = get(LM, Map.of("operation", "reusereporttocsv", "folderPath", f));
        // The title cell must be quoted, so that its comma does not split the row.
        assertTrue(csv.body.contains(",\"Warnings, notes\","), csv.body);

        // cells of other types, and keys missing from a row, keep the header's columns; the header
        // comes from the first object with keys
        String n = System.lineSeparator();
        // Worked example: the first object has no keys, so the header a,b comes from the second
        // object. The empty object yields no row. The third object lacks a, so its row starts with
        // an empty cell. Every line ends with a comma and the system line separator.
        assertEquals("a,b," + n + "x,true," + n + ",1.5," + n,
                JsontoCSV.ConverttoCSV(new JSONArray("[{}, {\"a\": \"x\", \"b\": true}, {\"b\": 1.5}]")));
    }

    @Test
    void asyncMovePropertyAddedAndRemoved() throws Exception {
        String f = "/content/dam/linkmgr-async/t.dita";
        importFiles("/content/dam/linkmgr-async", Map.of(), "t.dita", topic("t", "<p>t</p>"));
        // addasyncmoveprop records a pending move on the source. rename goes in as the text true
        // and must come back as a JSON boolean in the stored object.
        postJson(Map.of("operation", "addasyncmoveprop", "srcPath", f, "destPath", "/content/dam/linkmgr-async/to",
                "destNames", "t.dita", "forwardRefs", "", "backwardRefs", D + "/intro.dita", "allassets", f, "rename", "true"));
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        javax.jcr.Node content = s.getNode(f + "/jcr:content");
        assertTrue(content.getProperty("fmaisasyncmove").getBoolean());
        // The move object is kept as a binary property, so it is read as a stream and decoded as
        // UTF-8.
        String obj = new String(content.getProperty("fmasyncmoveobj").getBinary().getStream().readAllBytes(), "UTF-8");
        assertTrue(obj.contains("\"destPath\":\"/content/dam/linkmgr-async/to\"") && obj.contains("\"rename\":true"), obj);

        // removeasyncmoveprop must drop both properties. content is the same node object, so it is
        // checked again after the refresh.
        postJson(Map.of("operation", "removeasyncmoveprop", "srcPath", f));
        s.refresh(false);
        assertFalse(content.hasProperty("fmaisasyncmove"));
        assertFalse(content.hasProperty("fmasyncmoveobj"));
    }

    @Test
    void bulkMoveMovesFoldersAndTheLinksFollow() throws Exception {
        String root = "/content/dam/linkmgr-bulk";
        // p in src1 links to q in keep, and q links to both source files and conrefs the pp
        // paragraph of p, so links run both into and out of the moved folders.
        importFiles(root + "/src1", Map.of(), "p.dita", topic("p", "<p id=\"pp\">See " + xref("../keep/q.dita") + "</p>"));
        importFiles(root + "/src2", Map.of(), "r.dita", topic("r", "<p>r</p>"));
        importFiles(root + "/keep", Map.of(), "q.dita", topic("q", "<p>" + xref("../src1/p.dita") + xref("../src2/r.dita")
                + "</p><p class=\"- topic/p \" conref=\"../src1/p.dita#p/pp\"/>"));
        // The destination folder is created by importing a placeholder PNG into it.
        importFiles(root + "/dest", Map.of(), "keep.png", "k");
        // The move is configured by a JSON string with a batch size of 5 and a sleep of 0. It
        // moves both source folders into destpath.
        HostSupport.Answer started = post(LM, Map.of("operation", "bulkmove", "json",
                "{\"flag\":false,\"flag2\":true,\"batchsize\":5,\"sleep\":0,\"srcpaths\":[\"" + root + "/src1\",\"" + root
                        + "/src2\"],\"destpath\":\"" + root + "/dest\"}"));
        // The start answers 200 with the body Success, and the move goes on in the background.
        assertEquals("200 Success", started.toString());
        // the client polls until the count is -1: the move has ended
        String msgs = "";
        // Polls up to 300 times at 100 ms intervals, about 30 seconds in all. The message body
        // starts with -1 and a newline once the move has ended.
        for (int i = 0; i < 300 && !msgs.startsWith("-1\n"); i++) {
            msgs = post(LM, Map.of("operation", "bulkmove.msgs", "counter", "0")).body;
            Thread.sleep(100);
        }
        assertTrue(msgs.startsWith("-1\n") && msgs.contains("DONE"), msgs);
        // Two spaces after Moving, exactly as in the messages the move writes.
        assertTrue(msgs.contains("Moving  " + root + "/src1 to " + root + "/dest/src1"), msgs);
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        assertTrue(s.nodeExists(root + "/dest/src1/p.dita"));
        assertFalse(s.nodeExists(root + "/src1"));
        // the cached links hold uuids: those to and from the moved files name the paths after the move
        String q = forwardRefs(root, root + "/keep/q.dita");
        // The forward refs of q must name both moved files at their new paths.
        assertTrue(q.contains("\"" + root + "/dest/src1/p.dita\"") && q.contains("\"" + root + "/dest/src2/r.dita\""), q);
        // The forward refs of p must hold only q, which has not moved.
        assertEquals("[\"" + root + "/keep/q.dita\"]", forwardRefs(root, root + "/dest/src1/p.dita"));
    }

    @Test
    void bulkMoveOfFoldersWhoseNamesShareABeginning() throws Exception {
        String root = "/content/dam/linkmgr-prefix";
        importFiles(root + "/docs", Map.of(), "a.dita", topic("a", "<p>a</p>"));
        // docs is a prefix of docs-old, so the move has to keep the two folders apart.
        importFiles(root + "/docs-old", Map.of(), "b.dita", topic("b", "<p>b</p>"));
        importFiles(root + "/dest", Map.of(), "keep.png", "k");
        post(LM, Map.of("operation", "bulkmove", "json", "{\"flag\":false,\"flag2\":true,\"batchsize\":5,\"sleep\":0,"
                + "\"srcpaths\":[\"" + root + "/docs\",\"" + root + "/docs-old\"],\"destpath\":\"" + root + "/dest\"}"));
        String msgs = "";
        for (int i = 0; i < 300 && !msgs.startsWith("-1\n"); i++) {
            msgs = post(LM, Map.of("operation", "bulkmove.msgs", "counter", "0")).body;
            Thread.sleep(100);
        }
        assertTrue(msgs.contains("DONE"), msgs);
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        // Both folders must arrive under dest, each with its own name and file.
        assertTrue(s.nodeExists(root + "/dest/docs/a.dita") && s.nodeExists(root + "/dest/docs-old/b.dita"), msgs);
    }

    @Test
    void copyWithNewUuidsRefersToTheSameFiles() throws Exception {
        String c = "/content/dam/linkmgr-copy";
        importFiles(c, Map.of(), "keep.png", "k");
        // The body is sent raw because srcs appears twice, which Map.of cannot express. The two
        // sources are copied into c with new uuids.
        assertEquals(200, postBody(LM, "application/x-www-form-urlencoded", "operation=uuid.fixlinks&srcs=" + D
                + "/intro.dita&srcs=" + D + "/shared.dita&dest=" + c).status);
        awaitIdle();
        // The two items come back in order, and the loop checks both of them.
        JSONArray back = postJson(Map.of("operation", "getbackwardrefs", "items", D + "/logo.png;" + D + "/install.dita"))
                .getJSONArray("backwardRefs");
        for (int i = 0; i < 2; i++) {
            String refs = back.getJSONObject(i).getJSONArray("refs").toString();
            // The copy of intro points at the same logo and install files, so each of those files
            // must list the original intro and its copy as referrers.
            assertTrue(refs.contains("\"" + D + "/intro.dita\"") && refs.contains("\"" + c + "/intro.dita\""), refs);
        }
    }

    @Test
    void bulkMoveWithBadJsonIsABadRequest() throws Exception {
        HostSupport.Answer a = post(LM, Map.of("operation", "bulkmove", "json", "not json"));
        // A json value that does not parse is answered with 400 rather than 432.
        assertEquals(400, a.status);
    }

    @Test
    void missingOrBlankItems() throws Exception {
        // Blank items give 200 with an empty object, and getbackwardrefs without items gives 200
        // with an empty body.
        assertEquals("200 {}", post(LM, Map.of("operation", "getforwardrefs", "items", " ")).toString());
        assertEquals("200 ", post(LM, Map.of("operation", "getbackwardrefs")).toString());
        // getrefs and linkstatus read items without a check: the error answer
        assertEquals(432, post(LM, Map.of("operation", "getrefs")).status);
        assertEquals(432, post(LM, Map.of("operation", "linkstatus")).status);
        // addasyncmoveprop needs all its parameters but uncheckedbackwardRefs
        assertEquals(432, post(LM, Map.of("operation", "addasyncmoveprop", "srcPath", D + "/intro.dita")).status);
        // fixlinks without srcPaths
        assertEquals(432, post(LM, Map.of("operation", "fixlinks")).status);
    }
}
