/*
 * Exercises the host's schema, validation, configuration and conversion endpoints over HTTP, all
 * against one shared fixture. schemaProfile runs once before any test. It uploads a catalog, a
 * DTD, an XSD and a note document, then creates an authoring profile whose catalog covers the
 * folder holding that document, so every request naming TOPIC resolves its DTD and XSD through the
 * catalog. xsd2json sends its own form POST because the reply may be gzip-encoded, and element
 * picks one named entry out of the JSON array that comes back. The other tests use the HostSupport
 * helpers and check status codes and bodies; the conversion test also checks the repository nodes
 * and workflow instances left behind.
 */
package dxml.test;

import static dxml.test.HostSupport.get;
import static dxml.test.HostSupport.post;
import static dxml.test.HostSupport.postMultipart;
import static dxml.test.HostSupport.putAsset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schema and validation jobs: /bin/xsd2json, /bin/validatexml, /bin/fmdita/schematron, and the
 * configuration and conversion servlets. Files under /content/dam/schemas/xml get an authoring
 * profile (made through /bin/fmdita/profiles) whose catalog maps a DTD and an XSD.
 */
class SchemaValidationJobsTest {

    /**
     * Public identifier that the catalog maps to note.dtd; it is used both for xsd2json lookups
     * and in DOCTYPE declarations, so it must match the catalog's publicId exactly.
     */
    private static final String NOTE_DTD = "-//JOBS8//DTD Note//EN";
    /**
     * Lies under the profile's path, so passing it as file lets the host pick the profile and its
     * catalog.
     */
    private static final String TOPIC = "/content/dam/schemas/xml/n.xml";

    /** DITA-OT settings of a profile that uses no DITA-OT. */
    static JSONObject ditaot() {
        // Every field is empty, zero or false except plugins; only schemaProfile calls this, when
        // it builds the profile data.
        return new JSONObject().put("timeout", 0).put("pdfArgs", "").put("siteArgs", "").put("buildXML", "")
                .put("antScript", "").put("temppath", "").put("zip", "").put("overwrite", false).put("syscatalog", false)
                .put("envVars", new JSONArray()).put("catalogs", new JSONArray()).put("plugins", "plugins");
    }

    @BeforeAll
    static void schemaProfile() throws Exception {
        // The catalog's uri values are relative and resolve against the catalog's own folder, so
        // note.dtd and note.xsd must sit beside it.
        putAsset("/content/dam/schemas/schema/catalog.xml", "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">"
                + "<public publicId=\"" + NOTE_DTD + "\" uri=\"note.dtd\"/>"
                + "<system systemId=\"urn:schemas:note.xsd\" uri=\"note.xsd\"/></catalog>", "application/xml");
        // kind is declared as the second attribute of note, with short listed first;
        // dtdAndXsdToJson reads attribute index 1 and enumeration index 0 on that layout.
        putAsset("/content/dam/schemas/schema/note.dtd", "<!ELEMENT note (to+,body?)>\n<!ATTLIST note id ID #REQUIRED"
                + " kind (short|long) \"short\">\n<!ELEMENT to (#PCDATA)>\n<!ELEMENT body (#PCDATA)>\n", "application/xml-dtd");
        putAsset("/content/dam/schemas/schema/note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"memo\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"line\" type=\"xs:string\" maxOccurs=\"unbounded\"/></xs:sequence>"
                + "<xs:attribute name=\"id\" type=\"xs:ID\" use=\"required\"/></xs:complexType></xs:element>"
                + "</xs:schema>", "application/xml");
        // The stored document is valid against the DTD: it has the required id and one to.
        putAsset(TOPIC, "<note id=\"n\"><to>A</to></note>", "application/xml");
        // paths ties the profile to the folder holding TOPIC, and schema.catalogs names the
        // catalog uploaded above.
        String data = new JSONObject().put("id", "schemas-schema").put("name", "Schemas schema").put("reuse", false)
                .put("paths", new JSONArray().put("/content/dam/schemas/xml")).put("profilePath", "")
                .put("schema", new JSONObject().put("catalogs", new JSONArray().put("/content/dam/schemas/schema/catalog.xml"))
                        .put("syscatalog", false))
                .put("ditaot", ditaot()).put("nodejs", new JSONObject()).toString();
        // A non-200 answer fails the setup before any test runs.
        assertEquals(200, post("/bin/fmdita/profiles", Map.of("operation", "updateprofile", "mode", "create", "data", data)).status);
    }

    /** A POST to /bin/xsd2json, its gzip body unpacked. */
    private static HostSupport.Answer xsd2json(String publicId, String systemId) throws Exception {
        // Each value is URL-encoded so that slashes and spaces survive the form body; for example,
        // -//JOBS8//DTD Note//EN becomes -%2F%2FJOBS8%2F%2FDTD+Note%2F%2FEN.
        String form = "file=" + URLEncoder.encode(TOPIC, StandardCharsets.UTF_8) + "&publicId="
                + URLEncoder.encode(publicId, StandardCharsets.UTF_8) + "&systemId=" + URLEncoder.encode(systemId, StandardCharsets.UTF_8);
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(HostSupport.host().baseUrl() + "/bin/xsd2json"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
        byte[] body = response.body();
        // Only a Content-Encoding of exactly gzip is unpacked; without the header the bytes are
        // used as sent.
        if (response.headers().firstValue("Content-Encoding").orElse("").equals("gzip")) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        // Decoded as UTF-8 and paired with the status, the same shape the HostSupport helpers
        // return.
        return new HostSupport.Answer(response.statusCode(), new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Linear search for the first object whose name matches; returning null makes a missing
     * element show up as a NullPointerException in the caller.
     */
    private static JSONObject element(String json, String name) {
        JSONArray elements = new JSONArray(json);
        for (int i = 0; i < elements.length(); i++) {
            if (name.equals(elements.getJSONObject(i).getString("name"))) {
                return elements.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void dtdAndXsdToJson() throws Exception {
        HostSupport.Answer dtd = xsd2json(NOTE_DTD, "note.dtd");
        assertEquals(200, dtd.status, dtd.body);
        JSONObject note = element(dtd.body, "note");
        assertEquals("(to+,body?)", note.getString("particle"));
        // Index 1 assumes attributes keep their declaration order, id then kind.
        JSONObject kind = note.getJSONArray("attributes").getJSONObject(1);
        assertEquals("kind", kind.getString("name"));
        assertEquals("short", kind.getJSONArray("enumeration").getString(0));

        // With an empty public id, the lookup goes through the catalog's system entry alone.
        HostSupport.Answer xsd = xsd2json("", "urn:schemas:note.xsd");
        assertEquals(200, xsd.status, xsd.body);
        JSONObject memo = element(xsd.body, "memo");
        // maxOccurs unbounded with the default minOccurs of 1 is expected to render as line+.
        assertEquals("(line+)", memo.getString("particle"));
        assertEquals("id", memo.getJSONArray("attributes").getJSONObject(0).getString("name"));
    }

    @Test
    void schemaOfUnknownIdsOrFileIsAnError() throws Exception {
        // Identifiers the catalog does not map give 400.
        assertEquals(400, xsd2json("-//JOBS8//DTD None//EN", "none.dtd").status);
        // This request has neither a file nor a systemId.
        assertEquals(400, post("/bin/xsd2json", Map.of("publicId", NOTE_DTD)).status);
    }

    @Test
    void validateXmlAgainstTheProfileDtd() throws Exception {
        // The DOCTYPE gives the public id and a relative system id, so the DTD is found through
        // the profile catalog.
        String doctype = "<!DOCTYPE note PUBLIC \"" + NOTE_DTD + "\" \"note.dtd\">";
        HostSupport.Answer invalid = post("/bin/validatexml", Map.of("file", TOPIC, "validate", "1",
                "data", doctype + "<note><body>x</body></note>"));
        assertEquals(200, invalid.status, invalid.body);
        JSONArray messages = new JSONArray(invalid.body);
        // Expects at least one message per fault; only the type of the first message is checked.
        assertTrue(messages.length() >= 2, invalid.body);
        assertEquals("Validation Error", messages.getJSONObject(0).getString("type"));

        HostSupport.Answer valid = post("/bin/validatexml", Map.of("file", TOPIC, "validate", "1",
                "data", doctype + "<note id=\"n\"><to>A</to></note>"));
        // A valid document yields an empty JSON array, compared as exact text.
        assertEquals("[]", valid.body);
    }

    @Test
    void validateXmlErrorAnswers() throws Exception {
        // wellformed asks only for a parse check; the expected text is the parser's wording for a
        // mismatched end tag.
        HostSupport.Answer broken = post("/bin/validatexml", Map.of("file", TOPIC, "wellformed", "1", "data", "<note><to></note>"));
        assertTrue(broken.body.contains("must be terminated by the matching end-tag"), broken.body);
        HostSupport.Answer noFile = post("/bin/validatexml", Map.of("data", "<note/>"));
        // The error comes back in the body; the status is not checked.
        assertTrue(noFile.body.contains("missing file parameter"), noFile.body);
    }

    @Test
    void schematronValidatesAnUploadedFile() throws Exception {
        putAsset("/content/dam/schemas/rules/title.sch", "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\">"
                + "<pattern><rule context=\"topic\"><assert test=\"title\">A topic needs a title</assert></rule></pattern>"
                + "</schema>", "application/xml");
        Map<String, String> path = Map.of("path", "/content/dam/schemas/rules/title.sch");
        // The servlet answers the literal text true when every assertion holds.
        assertEquals("true", postMultipart("/bin/fmdita/schematron", path,
                Map.of("file", new String[] {"a.dita", "<topic id=\"a\"><title>A</title></topic>"})).body);
        // b.dita has no title, so the assert fails and the answer is false.
        assertEquals("false", postMultipart("/bin/fmdita/schematron", path,
                Map.of("file", new String[] {"b.dita", "<topic id=\"b\"><body/></topic>"})).body);
        assertEquals(400, postMultipart("/bin/fmdita/schematron", Map.of("path", "/content/dam/schemas/rules/none.sch"),
                Map.of("file", new String[] {"b.dita", "<topic/>"})).status);
    }

    @Test
    void configurationValues() throws Exception {
        HostSupport.Answer one = get("/bin/fmdita/configuration", Map.of("configName", "valid.characters"));
        assertEquals(200, one.status);
        // A single configName returns the raw value, not JSON.
        assertEquals("[a-zA-Z0-9_. -]", one.body);
        HostSupport.Answer list = get("/bin/fmdita/configuration",
                Map.of("configNames", "[\"valid.characters\",\"output.defaulttemplate\"]"));
        // Values come back in the requested order, unquoted and joined by a comma and a space.
        assertEquals("[[a-zA-Z0-9_. -], /libs/fmdita/config/templates/default]", list.body);
        assertEquals(400, get("/bin/fmdita/configuration", Map.of("configNames", "[\"schemas.none\"]")).status);
    }

    @Test
    void conversionStartsItsWorkflow() throws Exception {
        // The content is placeholder text, not a real document; the test checks only that history
        // is recorded and the workflow starts.
        putAsset("/content/dam/schemas/conv/a.docx", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        HostSupport.Answer answer = get("/bin/fmdita/conversion", Map.of("operation", "word2dita",
                "inputFile", "/content/dam/schemas/conv/a.docx", "destPath", "/content/dam/schemas/conv/out", "createRev", "false"));
        assertEquals(200, answer.status, answer.body);
        // Waits for the host's queued work to finish before the repository is inspected.
        HostSupport.awaitIdle();
        Session session = HostSupport.resolver().adaptTo(Session.class);
        // refresh(false) drops pending changes and picks up the latest saved state.
        session.refresh(false);
        // The history node is keyed by the asset's JCR identifier, not by its path.
        String uuid = session.getNode("/content/dam/schemas/conv/a.docx").getIdentifier();
        assertTrue(session.nodeExists("/var/dxml/metadata/conversionHistory/" + uuid));
        boolean started = false;
        for (NodeIterator it = session.getNode("/var/workflow/instances").getNodes(); it.hasNext();) {
            Node instance = it.nextNode();
            // OR-accumulated over all instances, so one match on both payload and model passes
            // even when instances from other tests exist.
            started |= instance.getProperty("payload").getString().equals("/content/dam/schemas/conv/a.docx")
                    && instance.getProperty("modelId").getString().equals("/etc/workflow/models/word2dita/jcr:content/model");
        }
        assertTrue(started);

        // An input file that does not exist gives 400; createRev is omitted here.
        assertEquals(400, get("/bin/fmdita/conversion", Map.of("operation", "word2dita",
                "inputFile", "/content/dam/schemas/conv/none.docx", "destPath", "/content/dam/schemas/conv/out")).status);
    }
}
