/*
 * Exercises three profile servlets over HTTP, each dispatching on an operation parameter, and
 * finds profiles by id in the JSON arrays they return. The three constant ids are default profiles
 * the host already has, so tests can pick them out among profiles that other tests create. Writes
 * go through updateprofile or setdocstates and are checked in the answer and, where a node is
 * expected, in the repository after a refresh.
 */
package dxml.test;

import static dxml.test.HostSupport.get;
import static dxml.test.HostSupport.post;
import static dxml.test.HostSupport.putAsset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The profile jobs: authoring profiles (/bin/fmdita/profiles), conditional attribute profiles
 * (/bin/fmdita/conditionalprofiles) and document-state profiles (/bin/fmdita/states), each with the
 * default profile its servlet's activation set up.
 */
class ProfileJobsTest {

    /**
     * Ids of the default profiles, one per servlet; the tests only look them up and never change
     * them.
     */
    private static final String AUTHORING_DEFAULT = "b1aad0a7-9079-e56c-1ed8-6fcababe8166";
    private static final String CONDITIONAL_DEFAULT = "b2aad0a7-9079-e56c-1ed8-6fcababe8166";
    private static final String STATES_DEFAULT = "b3aad0a7-9079-e56c-1ed8-6fcababe8166";

    /**
     * A linear search for the profile whose id matches. It returns null when the id is absent, so
     * a missing profile surfaces in the caller as a NullPointerException rather than an assertion
     * message.
     */
    private static JSONObject byId(String json, String id) {
        JSONArray profiles = new JSONArray(json);
        for (int i = 0; i < profiles.length(); i++) {
            if (id.equals(profiles.getJSONObject(i).getString("id"))) {
                return profiles.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void authoringProfilesListAndCreate() throws Exception {
        HostSupport.Answer all = get("/bin/fmdita/profiles", Map.of("operation", "getallprofiles"));
        assertEquals(200, all.status, all.body);
        JSONObject global = byId(all.body, AUTHORING_DEFAULT);
        assertEquals("/content/dam", global.getJSONArray("paths").getString(0));
        // activation built the default profile's schema from its catalog
        assertEquals("", global.getJSONObject("schema").getString("errors"));
        // The schema folder is named after the profile id, so this suffix shows it belongs to the
        // default profile.
        assertTrue(global.getJSONObject("schema").getString("folder").endsWith("schema-" + AUTHORING_DEFAULT));

        // An empty catalog is enough for the new profile's schema to build without errors. It has
        // to exist in the DAM before the profile refers to it.
        putAsset("/content/dam/profiles/prof/schema/catalog.xml",
                "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>", "application/xml");
        // The whole profile travels as one JSON string in the data field. ditaot comes from
        // SchemaValidationJobsTest, so both tests send the same settings.
        String data = new JSONObject().put("id", "profiles-authoring").put("name", "Profiles").put("reuse", false)
                .put("paths", new JSONArray().put("/content/dam/profiles/prof")).put("profilePath", "")
                .put("schema", new JSONObject().put("catalogs", new JSONArray().put("/content/dam/profiles/prof/schema/catalog.xml"))
                        .put("syscatalog", true))
                .put("ditaot", SchemaValidationJobsTest.ditaot()).put("nodejs", new JSONObject()).toString();
        HostSupport.Answer created = post("/bin/fmdita/profiles",
                Map.of("operation", "updateprofile", "mode", "create", "data", data));
        assertEquals(200, created.status, created.body);
        // The create answer is the full list of profiles, so the new one is found by id, like the
        // defaults.
        JSONObject mine = byId(created.body, "profiles-authoring");
        assertEquals("", mine.getJSONObject("schema").getString("errors"));
        assertEquals("/content/dam/profiles/prof", mine.getJSONArray("paths").getString(0));
        Session session = HostSupport.resolver().adaptTo(Session.class);
        // refresh(false) updates the session to the latest saved state, so the schema node written
        // by the servlet's request is visible here.
        session.refresh(false);
        assertTrue(session.nodeExists("/var/dxml/profiles/profiles-authoring/schema"));
    }

    @Test
    void missingOperationGivesTheErrorAnswer() throws Exception {
        // With no operation parameter each of the three servlets answers 432, whether called by
        // GET or by POST.
        assertEquals(432, get("/bin/fmdita/profiles", Map.of()).status);
        assertEquals(432, post("/bin/fmdita/conditionalprofiles", Map.of()).status);
        assertEquals(432, get("/bin/fmdita/states", Map.of()).status);
    }

    @Test
    void conditionalProfilesCreateAndMerge() throws Exception {
        HostSupport.Answer all = get("/bin/fmdita/conditionalprofiles", Map.of("operation", "getallprofiles"));
        assertEquals(200, all.status, all.body);
        assertEquals("/content/dam", byId(all.body, CONDITIONAL_DEFAULT).getJSONArray("paths").getString(0));

        // One attribute, audience, with a single value and label; the create answer echoes it
        // back.
        String data = new JSONObject().put("id", "profiles-cond").put("name", "Profiles")
                .put("paths", new JSONArray().put("/content/dam/profiles/cond"))
                .put("attributes", new JSONArray().put(new JSONObject().put("name", "audience")
                        .put("values", new JSONArray().put(new JSONObject().put("value", "expert").put("label", "Expert")))))
                .toString();
        HostSupport.Answer created = post("/bin/fmdita/conditionalprofiles",
                Map.of("operation", "updateprofile", "mode", "create", "data", data));
        assertEquals(200, created.status, created.body);
        assertEquals("audience", byId(created.body, "profiles-cond").getJSONArray("attributes").getJSONObject(0).getString("name"));

        // the attributes a subject scheme map defines for a document
        putAsset("/content/dam/profiles/cond/scheme.ditamap", "<subjectScheme class=\"- map/map subjectScheme/subjectScheme \">"
                + "<subjectdef class=\"- map/topicref subjectScheme/subjectdef \" keys=\"os\">"
                + "<subjectdef class=\"- map/topicref subjectScheme/subjectdef \" keys=\"linux\" navtitle=\"Linux\"/>"
                + "</subjectdef>"
                + "<enumerationdef class=\"- map/topicref subjectScheme/enumerationdef \">"
                + "<attributedef class=\"- topic/data subjectScheme/attributedef \" name=\"platform\"/>"
                + "<subjectdef class=\"- map/topicref subjectScheme/subjectdef \" keyref=\"os\"/>"
                + "</enumerationdef></subjectScheme>", "application/xml");
        // getmergedprofile reads the attributes a subject scheme map defines. The enumerationdef
        // binds attribute platform to the subjects under key os, so its one value is the child
        // subject linux.
        HostSupport.Answer merged = get("/bin/fmdita/conditionalprofiles", Map.of("operation", "getmergedprofile",
                "path", "/content/dam/profiles/cond/t.dita", "docpath", "/content/dam/profiles/cond/scheme.ditamap"));
        assertEquals(200, merged.status, merged.body);
        JSONObject platform = new JSONArray(merged.body).getJSONObject(0);
        assertEquals("platform", platform.getString("name"));
        assertEquals("linux", platform.getJSONArray("values").getJSONObject(0).getString("value"));

        // A topic and a map that references it, put straight into the DAM without going through
        // the import.
        putAsset("/content/dam/profiles/cond/t.dita", "<topic id=\"t\"><title>T</title></topic>", "application/xml");
        putAsset("/content/dam/profiles/cond/m.ditamap", "<map><topicref href=\"t.dita\"/></map>", "application/xml");
        HostSupport.Answer forMap = get("/bin/fmdita/conditionalprofiles",
                Map.of("operation", "getprofileforditamap", "path", "/content/dam/profiles/cond/m.ditamap"));
        assertEquals(200, forMap.status, forMap.body);
        // the map's folders have no folder profile (/var/dxml/folderprofiles): nothing to merge
        assertEquals("[]", forMap.body);
    }

    @Test
    void documentStatesSetAndRead() throws Exception {
        HostSupport.Answer all = get("/bin/fmdita/states", Map.of("operation", "getallprofiles"));
        assertEquals(200, all.status, all.body);
        // The default state profile starts documents in Draft, the same state the import test sees
        // on a freshly imported topic.
        assertEquals("Draft", byId(all.body, STATES_DEFAULT).getString("start"));

        putAsset("/content/dam/profiles/states/a.dita", "<topic id=\"a\"><title>A</title></topic>", "application/xml");
        // The new state is written to metadata/docstate of each path given.
        HostSupport.Answer set = post("/bin/fmdita/states",
                Map.of("operation", "setdocstates", "paths", "/content/dam/profiles/states/a.dita", "docstate", "In-Review"));
        assertEquals(200, set.status, set.body);
        Session session = HostSupport.resolver().adaptTo(Session.class);
        session.refresh(false);
        Node metadata = session.getNode("/content/dam/profiles/states/a.dita/jcr:content/metadata");
        assertEquals("In-Review", metadata.getProperty("docstate").getString());

        HostSupport.Answer info = get("/bin/fmdita/states",
                Map.of("operation", "getdocstateinfo", "paths", "/content/dam/profiles/states/a.dita"));
        assertEquals(200, info.status, info.body);
        // The info answer is an object keyed by file path. Each entry gives the current state, the
        // end state and the list of allowed states.
        JSONObject state = new JSONObject(info.body).getJSONObject("/content/dam/profiles/states/a.dita");
        assertEquals("In-Review", state.getString("currentstate"));
        assertEquals("Published", state.getString("end"));
        assertTrue(state.getJSONArray("allowedstates").length() > 0, info.body);
    }

    @Test
    void settingTheStateOfAnUnknownPathFails() throws Exception {
        // A path with no node behind it gets 432, the same code as a missing operation.
        HostSupport.Answer set = post("/bin/fmdita/states",
                Map.of("operation", "setdocstates", "paths", "/content/dam/profiles/states/none.dita", "docstate", "Draft"));
        assertEquals(432, set.status);
    }
}
