package dxml.test;

import static dxml.test.HostSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adobe.fmdita.postprocess.ReProcessAssetHandler;

import java.util.Map;

import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /bin/linkmanager (LinkManagerAPI, LinkManager) on topics and a map post-processed by the program. */
class LinkManagerJobsTest {

    static final String LM = "/bin/linkmanager";
    static final String D = "/content/dam/linkmgr";

    static String topic(String id, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic id=\"" + id + "\" class=\"- topic/topic \"><title>Topic "
                + id + "</title><body>" + body + "</body></topic>";
    }

    static final String A = topic("a", "<p>See <xref class=\"- topic/xref \" href=\"b.dita\"/> and"
            + " <xref class=\"- topic/xref \" keyref=\"kb\"/>.</p><p conref=\"c.dita#c/p1\"/>"
            + "<image class=\"- topic/image \" href=\"pic.png\"/>");
    static final String MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map class=\"- map/map \"><title>Map</title>"
            + "<keydef class=\"+ map/topicref mapgroup-d/keydef \" keys=\"kb\" href=\"b.dita\"/>"
            + "<topicref class=\"- map/topicref \" href=\"a.dita\"/><topicref class=\"- map/topicref \" href=\"c.dita\"/></map>";

    @BeforeAll
    static void content() throws Exception {
        Session session = resolver().adaptTo(Session.class);
        putAsset(D + "/b.dita", topic("b", "<p id=\"pb\">B</p>"), "application/xml");
        putAsset(D + "/c.dita", topic("c", "<p id=\"p1\">Shared</p>"), "application/xml");
        putAsset(D + "/pic.png", "png", "image/png");
        putAsset(D + "/a.dita", A, "application/xml");
        putAsset(D + "/map.ditamap", MAP, "application/xml");
        // post-processing caches the references, in the order the targets come first
        for (String f : new String[] {"b.dita", "c.dita", "pic.png", "a.dita", "map.ditamap"}) {
            ReProcessAssetHandler.getInstance().startReprocessHandler(session, D + "/" + f);
            awaitIdle();
        }
    }

    static JSONObject postJson(Map<String, String> params) throws Exception {
        HostSupport.Answer a = post(LM, params);
        assertEquals(200, a.status, a.body);
        return new JSONObject(a.body);
    }

    @Test
    void forwardRefsOfAFolder() throws Exception {
        JSONArray refs = postJson(Map.of("operation", "getforwardrefs", "items", D)).getJSONArray("forwardRefs");
        String a = null;
        for (int i = 0; i < refs.length(); i++) {
            if (refs.getJSONObject(i).getString("path").equals(D + "/a.dita")) {
                a = refs.getJSONObject(i).getJSONArray("forwardrefs").toString();
            }
        }
        assertNotNull(a, refs.toString());
        assertTrue(a.contains(D + "/b.dita") && a.contains(D + "/c.dita") && a.contains(D + "/pic.png"), a);
    }

    @Test
    void backwardRefsPlainAndDetailed() throws Exception {
        JSONObject plain = postJson(Map.of("operation", "getbackwardrefs", "items", D + "/c.dita"));
        String s = plain.getJSONArray("backwardRefs").toString();
        assertTrue(s.contains("\"" + D + "/c.dita#c/p1\"") && s.contains(D + "/a.dita"), s);
        assertTrue(s.contains(D + "/map.ditamap"), s);

        HostSupport.Answer detailed = post(LM, Map.of("operation", "getbackwardrefs", "items", D + "/b.dita", "detailed", ""));
        JSONArray arr = new JSONArray(detailed.body);
        // only the maps among the referrers are listed, with their uuid
        JSONObject ref = arr.getJSONObject(0).getJSONArray("refs").getJSONObject(0);
        assertEquals(D + "/map.ditamap", ref.getString("path"));
        assertTrue(ref.getString("guid").startsWith("GUID-"));
        assertFalse(detailed.body.contains(D + "/a.dita"), detailed.body);
    }

    @Test
    void refsForMoveCarryUuids() throws Exception {
        JSONObject json = postJson(Map.of("operation", "getrefs", "items", D + "/c.dita", "subop", "move"));
        assertEquals(D + "/c.dita", json.getJSONArray("allassets").getString(0));
        JSONArray back = json.getJSONArray("backwardRefs");
        assertEquals(2, back.length(), back.toString());
        for (int i = 0; i < back.length(); i++) {
            assertTrue(back.getJSONObject(i).getString("uuid").startsWith("GUID-"), back.toString());
        }
    }

    @Test
    void fullRefsAndConrefsInAMap() throws Exception {
        JSONObject full = postJson(Map.of("operation", "getfullrefs", "items", D + "/a.dita", "ditamap", D + "/map.ditamap"));
        String f = full.getJSONArray("forwardRefs").getJSONObject(0).getJSONArray("forwardrefs").toString();
        assertTrue(f.contains("\"b.dita\"") && f.contains("\"pic.png\""), f);

        JSONObject con = postJson(Map.of("operation", "getconrefs", "items", D + "/a.dita", "ditamap", D + "/map.ditamap"));
        assertEquals("[\"c.dita#c/p1\"]", con.getJSONArray("conRefs").getJSONObject(0).getJSONArray("conrefs").toString());
    }

    @Test
    void linkStatus() throws Exception {
        JSONObject json = postJson(Map.of("operation", "linkstatus",
                "items", D + "/b.dita#pb;" + D + "/b.dita#zz;" + D + "/none.dita;http://example.org/x;rel.dita"));
        assertTrue(json.getBoolean(D + "/b.dita#pb"));
        assertFalse(json.getBoolean(D + "/b.dita#zz"));
        assertFalse(json.getBoolean(D + "/none.dita"));
        assertTrue(json.getBoolean("http://example.org/x"));
        // a relative link is not judged
        assertFalse(json.has("rel.dita"));
    }

    @Test
    void categorizeLinks() throws Exception {
        JSONObject json = postJson(Map.of("operation", "categorizelinks", "items", D + "/a.dita;" + D + "/b.dita"));
        assertEquals("[\"" + D + "/a.dita\",\"" + D + "/b.dita\"]", json.getJSONArray("xrefs").toString());
        assertEquals(0, json.getJSONArray("images").length());
    }

    @Test
    void appendUuid() throws Exception {
        JSONObject labels = postJson(Map.of("operation", "appenduuid", "items", D + "/a.dita;" + D + "/b.dita"))
                .getJSONObject("labels");
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        assertEquals(s.getNode(D + "/a.dita/jcr:content").getProperty("fmUuid").getString(), labels.getString(D + "/a.dita"));
        assertTrue(labels.getString(D + "/b.dita").startsWith("GUID-"));
    }

    @Test
    void reuseReportAndCsv() throws Exception {
        HostSupport.Answer report = get(LM, Map.of("operation", "getReuseReport", "folderPath", D));
        JSONObject json = new JSONObject(report.body);
        assertEquals(3, json.getInt("totalTopics"));
        String list = json.getJSONArray("topicList").toString();
        assertTrue(list.contains("\"path\":\"" + D + "/c.dita\""), list);

        HostSupport.Answer csv = get(LM, Map.of("operation", "reusereporttocsv", "folderPath", D));
        assertEquals(200, csv.status);
        assertTrue(csv.body.startsWith("file,"), csv.body);
        assertTrue(csv.body.contains(D + "/c.dita"), csv.body);
    }

    @Test
    void asyncMovePropertyAddedAndRemoved() throws Exception {
        String f = "/content/dam/linkmgr-async/t.dita";
        putAsset(f, topic("t", "<p>t</p>"), "application/xml");
        awaitIdle();
        postJson(Map.of("operation", "addasyncmoveprop", "srcPath", f, "destPath", "/content/dam/linkmgr-async/to",
                "destNames", "t.dita", "forwardRefs", "", "backwardRefs", D + "/a.dita", "allassets", f, "rename", "true"));
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        javax.jcr.Node content = s.getNode(f + "/jcr:content");
        assertTrue(content.getProperty("fmaisasyncmove").getBoolean());
        String obj = new String(content.getProperty("fmasyncmoveobj").getBinary().getStream().readAllBytes(), "UTF-8");
        assertTrue(obj.contains("\"destPath\":\"/content/dam/linkmgr-async/to\"") && obj.contains("\"rename\":true"), obj);

        postJson(Map.of("operation", "removeasyncmoveprop", "srcPath", f));
        s.refresh(false);
        assertFalse(content.hasProperty("fmaisasyncmove"));
        assertFalse(content.hasProperty("fmasyncmoveobj"));
    }

    @Test
    void bulkMoveMovesFolders() throws Exception {
        String root = "/content/dam/linkmgr-bulk";
        putAsset(root + "/src/x.dita", topic("x", "<p>x</p>"), "application/xml");
        putAsset(root + "/dest/keep.txt", "k", "text/plain");
        awaitIdle();
        HostSupport.Answer started = post(LM, Map.of("operation", "bulkmove", "json",
                "{\"flag\":false,\"flag2\":false,\"batchsize\":10,\"sleep\":0,\"srcpaths\":[\"" + root + "/src\"],"
                        + "\"destpath\":\"" + root + "/dest\"}"));
        assertEquals("200 Success", started.toString());
        // the client polls until the count is -1: the move has ended
        String msgs = "";
        for (int i = 0; i < 300 && !msgs.startsWith("-1\n"); i++) {
            msgs = post(LM, Map.of("operation", "bulkmove.msgs", "counter", "0")).body;
            Thread.sleep(100);
        }
        assertTrue(msgs.startsWith("-1\n") && msgs.contains("DONE"), msgs);
        assertTrue(msgs.contains("Moving  " + root + "/src to " + root + "/dest/src"), msgs);
        Session s = resolver().adaptTo(Session.class);
        s.refresh(false);
        assertTrue(s.nodeExists(root + "/dest/src/x.dita"));
        assertFalse(s.nodeExists(root + "/src"));
    }

    @Test
    void bulkMoveWithBadJsonIsABadRequest() throws Exception {
        HostSupport.Answer a = post(LM, Map.of("operation", "bulkmove", "json", "not json"));
        assertEquals(400, a.status);
    }

    @Test
    void missingOrBlankItems() throws Exception {
        assertEquals("200 {}", post(LM, Map.of("operation", "getforwardrefs", "items", " ")).toString());
        assertEquals("200 ", post(LM, Map.of("operation", "getbackwardrefs")).toString());
        // getrefs and linkstatus read items without a check: the error answer
        assertEquals(432, post(LM, Map.of("operation", "getrefs")).status);
        assertEquals(432, post(LM, Map.of("operation", "linkstatus")).status);
        // addasyncmoveprop needs all its parameters but uncheckedbackwardRefs
        assertEquals(432, post(LM, Map.of("operation", "addasyncmoveprop", "srcPath", D + "/a.dita")).status);
        // fixlinks without srcPaths
        assertEquals(432, post(LM, Map.of("operation", "fixlinks")).status);
    }
}
