/*
 * Tests the admin servlets of a running host through HTTP: site activation with progress tracking,
 * clean-up of temp nodes that carry workflow states, the async export inbox redirect, the package
 * status answer, the DITA project check, and tag create, update and list. Most tests first write
 * content through a JCR session taken from the shared resolver and save it, so the servlet's own
 * session can see it. They then call a servlet over HTTP and re-read the repository with a
 * refreshed session to check what the servlet wrote. The tests share no fields, only fixed
 * repository paths under /content and /var/dxml.
 */
package dxml.test;

import static dxml.test.HostSupport.get;
import static dxml.test.HostSupport.host;
import static dxml.test.HostSupport.post;
import static dxml.test.HostSupport.postMultipart;
import static dxml.test.HostSupport.resolver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.common.ExportDitamapUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.vault.fs.io.ImportOptions;
import org.apache.jackrabbit.vault.packaging.JcrPackage;
import org.apache.jackrabbit.vault.packaging.PackagingService;
import org.junit.jupiter.api.Test;

/** Jobs 22-27: activation, temp node clean-up, export inbox, package status, DITA project check, tags. */
class AdminJobsTest {

    /**
     * Adapts the shared resolver on each call; refresh(false) drops unsaved changes and updates
     * the session to the latest persisted state, so writes made by a servlet's own session become
     * visible.
     */
    private static Session session() throws Exception {
        Session session = resolver().adaptTo(Session.class);
        session.refresh(false);
        return session;
    }

    /** GET with a body, as the activation client sends its rules. */
    private static HttpResponse<String> getWithBody(String pathAndQuery, String body) throws Exception {
        // HttpRequest.Builder.GET() takes no body, so method("GET", ...) is used to attach the
        // JSON rules to a GET.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl() + pathAndQuery))
                .header("Content-Type", "application/json")
                .method("GET", HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void activationReplicatesThePackageAndTracksProgress() throws Exception {
        Session session = session();
        // autoSave is false here and on the next calls, so nothing reaches the servlet until the
        // save below; jcr:content is added because the assertions read cq:lastReplicationAction
        // from it.
        Node page = JcrUtils.getOrCreateByPath("/content/admin/site", "sling:Folder", "cq:Page", session, false);
        page.addNode("jcr:content", "cq:PageContent");
        // Target of the trackProgress query parameter; the servlet is expected to write a status
        // and a jcr:data log here.
        JcrUtils.getOrCreateByPath("/var/dxml/admin/progress", "sling:Folder", "nt:unstructured", session, false);
        session.save();

        HttpResponse<String> answer = getWithBody("/bin/fmdita/activate?trackProgress=/var/dxml/admin/progress",
                "{\"activate\":true,\"rules\":[{\"rootPath\":\"/content/admin/site\"}]}");

        // Each assertion passes the body as its message, so a failure shows the servlet's full
        // output.
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Adding root path /content/admin/site"), answer.body());
        assertTrue(answer.body().contains("Replicated successfully"), answer.body());
        assertTrue(answer.body().contains("AEM Site Activation is successful"), answer.body());
        // A fresh refreshed session is needed to see the replication action and the progress node
        // written during the request.
        session = session();
        assertEquals("Activate", session.getProperty("/content/admin/site/jcr:content/cq:lastReplicationAction").getString());
        assertEquals("Successful", session.getProperty("/var/dxml/admin/progress/status").getString());
        assertTrue(session.getProperty("/var/dxml/admin/progress/jcr:data").getString().contains("Replicated successfully"));
    }

    @Test
    void activationWithoutRulesReportsFailureInItsOutput() throws Exception {
        // The request has no rules array: the servlet still answers 200 and reports the failure in
        // its text output.
        HttpResponse<String> answer = getWithBody("/bin/fmdita/activate", "{\"activate\":true}");

        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("AEM Site Activation : FAILURE"), answer.body());
        // The absence of any "Replicating" line shows that nothing was replicated.
        assertFalse(answer.body().contains("Replicating"), answer.body());
    }

    @Test
    void tempPublishNodesWithWorkflowStatesAreDeleted() throws Exception {
        Session session = session();
        // Only this node carries workflow-states; the sibling created next has none and must
        // survive the clean-up.
        JcrUtils.getOrCreateByPath("/var/dxml/temp/admin-job", "sling:Folder", "nt:unstructured", session, false)
                .setProperty("workflow-states", "running");
        JcrUtils.getOrCreateByPath("/var/dxml/temp/admin-other", "sling:Folder", "nt:unstructured", session, false);
        session.save();

        // The GET is refused with 405 and removes nothing, as the following existence check shows.
        assertEquals(405, get("/bin/fmdita/deleteTempNodes", Map.of()).status);
        assertTrue(session().nodeExists("/var/dxml/temp/admin-job"));
        assertEquals(200, post("/bin/fmdita/deleteTempNodes", Map.of()).status);

        session = session();
        assertFalse(session.nodeExists("/var/dxml/temp/admin-job"));
        assertTrue(session.nodeExists("/var/dxml/temp/admin-other"));

        // A marked node directly under /var/dxml, with a different state value, is also removed,
        // so the clean-up is not limited to /var/dxml/temp or to the value "running".
        JcrUtils.getOrCreateByPath("/var/dxml/admin-job", "sling:Folder", "nt:unstructured", session, false)
                .setProperty("workflow-states", "done");
        session.save();
        assertEquals(200, post("/bin/fmdita/deleteTempNodes", Map.of()).status);
        assertFalse(session().nodeExists("/var/dxml/admin-job"));
    }

    @Test
    void exportInboxRedirectsToTheExportOfTheTask() throws Exception {
        // A temporary folder holding one map file is zipped into a repository node; that node's
        // name is the inbox item.
        Path folder = Files.createTempDirectory("mapexport_");
        Files.writeString(folder.resolve("map.ditamap"), "<map/>");
        Session session = session();
        Node export = new ExportDitamapUtils().exportMapAsZipNode(folder, session);

        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(host().baseUrl() + "/bin/dxml/async-export/inbox?item=" + export.getName())).build(),
                HttpResponse.BodyHandlers.ofString());

        // HttpClient.newHttpClient() does not follow redirects by default, so the 302 itself and
        // its Location header can be checked.
        assertEquals(302, answer.statusCode(), answer.body());
        String location = answer.headers().firstValue("Location").orElse("");
        assertEquals("/var/dxml/exports/" + export.getName(), location);
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(host().baseUrl() + location)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        // "PK" is the signature that starts a ZIP local file header.
        assertEquals("PK", new String(zip.body(), 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    void packageStatusAnswersTheBuildDetailsOfTheInstalledPackage() throws Exception {
        // Builds a content package in memory: properties.xml gives its group, name and version,
        // filter.xml limits it to /apps/fmdita/status, and jcr_root holds the properties file the
        // servlet reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "META-INF/vault/properties.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
                    + "<entry key=\"group\">admin</entry><entry key=\"name\">status</entry>"
                    + "<entry key=\"version\">4.2.0</entry></properties>");
            entry(zip, "META-INF/vault/filter.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<workspaceFilter version=\"1.0\"><filter root=\"/apps/fmdita/status\"/></workspaceFilter>");
            // The spaces around the build value check that the answer reports "1234" without them.
            entry(zip, "jcr_root/apps/fmdita/status/status.properties", "version=4.2.0\nbuild =  1234 \n");
        }
        Session session = session();
        // Uploads with replace set to true, then installs, which writes the package content under
        // /apps/fmdita/status.
        JcrPackage pkg = PackagingService.getPackageManager(session).upload(new ByteArrayInputStream(bytes.toByteArray()), true);
        pkg.install(new ImportOptions());

        HostSupport.Answer answer = get("/bin/dxml/pkgStatus", Map.of());

        assertEquals(200, answer.status, answer.body);
        JsonObject details = JsonParser.parseString(answer.body).getAsJsonObject().getAsJsonObject("buildDetails");
        assertEquals("4.2.0", details.get("version").getAsString());
        assertEquals("1234", details.get("build").getAsString());
        // The active bundle list is compared as exact JSON, so it must hold this one symbolic name
        // and nothing else.
        assertEquals("[\"com.adobe.fmdita.dxml\"]", JsonParser.parseString(answer.body).getAsJsonObject().get("activeBundles").toString());
    }

    /**
     * Writes one ZIP entry with UTF-8 content; the caller's try-with-resources closes the stream
     * and finishes the archive.
     */
    private static void entry(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    void ditaProjectIsOneMadeFromAnFmditaProjectTemplate() throws Exception {
        // Two projects that differ only in cq:template: one from the fmdita project template, one
        // from the plain project template.
        Session session = session();
        JcrUtils.getOrCreateByPath("/content/projects/admin/dita/jcr:content", "sling:Folder", "nt:unstructured", session, false)
                .setProperty("cq:template", "/libs/fmdita/projects/templates/default");
        JcrUtils.getOrCreateByPath("/content/projects/admin/plain/jcr:content", "sling:Folder", "nt:unstructured", session, false)
                .setProperty("cq:template", "/libs/cq/core/content/projects/templates/default");
        session.save();

        HostSupport.Answer dita = post("/bin/fmdita/isDitaProject", Map.of("item", "/content/projects/admin/dita"));
        assertEquals(200, dita.status);
        // The answer is the bare text "true" or "false".
        assertEquals("true", dita.body);
        assertEquals("false", post("/bin/fmdita/isDitaProject", Map.of("item", "/content/projects/admin/plain")).body);

        // A project path with no node gives 400, yet its body still reads "false".
        HostSupport.Answer missing = post("/bin/fmdita/isDitaProject", Map.of("item", "/content/projects/admin/none"));
        assertEquals(400, missing.status);
        assertEquals("false", missing.body.trim());
        // the servlet serves POST only
        assertEquals(405, get("/bin/fmdita/isDitaProject", Map.of("item", "/content/projects/admin/dita")).status);
    }

    @Test
    void tagsAreCreatedUpdatedAndListed() throws Exception {
        // The multipart "json" part maps tag ids to titles; the second post sends a new title for
        // an existing tag.
        HostSupport.Answer created = postMultipart("/bin/dxml/tags",
                Map.of("json", "{\"tagsList\":{\"admin:colors\":\"Colors\",\"admin:colors/red\":\"Red\"}}"), Map.of());
        assertEquals(200, created.status, created.body);
        HostSupport.Answer updated = postMultipart("/bin/dxml/tags",
                Map.of("json", "{\"tagsList\":{\"admin:colors/red\":\"Crimson\"}}"), Map.of());
        assertEquals(200, updated.status, updated.body);

        HostSupport.Answer listed = get("/bin/dxml/tags", Map.of());

        assertEquals(200, listed.status, listed.body);
        JsonObject tags = JsonParser.parseString(listed.body).getAsJsonObject().getAsJsonObject("tagsList");
        assertTrue(tags.has("admin:colors"), listed.body);
        // The listed value only has to end with the new title, so anything placed before it is
        // accepted.
        assertTrue(tags.get("admin:colors/red").getAsString().endsWith("Crimson"), listed.body);
    }

    @Test
    void tagPostWithoutJsonPartIsAPreconditionFailure() throws Exception {
        // A multipart post without a "json" part is rejected with 412 and a parse message.
        HostSupport.Answer answer = postMultipart("/bin/dxml/tags", Map.of("other", "x"), Map.of());

        assertEquals(412, answer.status, answer.body);
        assertTrue(answer.body.contains("Unable to parse tag JSON"), answer.body);
    }
}
