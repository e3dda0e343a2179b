package dxml.test;

import com.day.cq.dam.api.AssetManager;

import dxml.host.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * The host stand-in, started once for all the tests of a run, and the plain HTTP calls a user makes
 * to it. Tests go in through each job's own start: its HTTP path, workflow, event or job topic.
 */
public final class HostSupport {

    private static Host host;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HostSupport() {
    }

    /** The running host (started on a free port at first use). */
    public static synchronized Host host() throws Exception {
        if (host == null) {
            host = Host.start(0);
        }
        return host;
    }

    public static ResourceResolver resolver() throws Exception {
        return host().resourceResolver();
    }

    /** Waits until the events, jobs and workflows started so far are done. */
    public static void awaitIdle() throws Exception {
        host().awaitIdle(60000);
    }

    /** An answer: status and body. */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static Answer send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    /** GET path?params. */
    public static Answer get(String path, Map<String, String> params) throws Exception {
        String q = query(params);
        return send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path + (q.isEmpty() ? "" : "?" + q))));
    }

    /** POST of a form (application/x-www-form-urlencoded). */
    public static Answer post(String path, Map<String, String> params) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(query(params))));
    }

    /** POST of a body with its content type. */
    public static Answer postBody(String path, String contentType, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** POST of a multipart form: fields, and files as name -> {fileName, content}. */
    public static Answer postMultipart(String path, Map<String, String> fields, Map<String, String[]> files)
            throws Exception {
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String[]> e : files.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + e.getValue()[0] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + e.getValue()[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())));
    }

    /** Imports files (name, content, ...) into the folder through /bin/fmdita/import, then waits for what it starts. */
    public static Answer importFiles(String folder, Map<String, String> params, String... nameAndContent)
            throws Exception {
        Map<String, String> fields = new LinkedHashMap<>(params);
        fields.put("folder", folder);
        Map<String, String[]> files = new LinkedHashMap<>();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            files.put(nameAndContent[i], new String[]{nameAndContent[i], nameAndContent[i + 1]});
        }
        Answer answer = postMultipart("/bin/fmdita/import", fields, files);
        awaitIdle();
        return answer;
    }

    /** The number of versions of the file, its root version included; 0 when it is not versionable. */
    public static long versions(String path) throws Exception {
        Session session = resolver().adaptTo(Session.class);
        session.refresh(false);
        if (!session.getNode(path).isNodeType("mix:versionable")) {
            return 0;
        }
        long n = 0;
        for (javax.jcr.version.VersionIterator it = session.getWorkspace().getVersionManager().getVersionHistory(path)
                .getAllVersions(); it.hasNext(); it.nextVersion()) {
            n++;
        }
        return n;
    }

    /** Puts a file into the repository as the host's DAM does: an asset with its original rendition. */
    public static void putAsset(String path, String content, String mimeType) throws Exception {
        ResourceResolver resolver = resolver();
        resolver.adaptTo(AssetManager.class).createAsset(path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), mimeType, true);
        resolver.commit();
    }

    /** Puts the asset flagged, in the same save, to skip its next post-processing. */
    public static void putSkipped(String path, String content) throws Exception {
        resolver().adaptTo(AssetManager.class).createAsset(path,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), "application/xml", false);
        Session session = resolver().adaptTo(Session.class);
        session.getNode(path + "/jcr:content").setProperty("guidesSkipNextPostProcessing", true);
        session.save();
    }
}
