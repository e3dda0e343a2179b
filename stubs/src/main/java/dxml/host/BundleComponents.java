// Part of the host stand-in (not the project's code): finds and starts the bundle's components.
package dxml.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.testing.mock.osgi.HostBundleContext;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle as the host sees it: its roots on the class path (the directories holding OSGI-INF, or
 * the paths in the system property host.bundle), from which it loads
 * <ul>
 * <li>repository content: jcr_root/PATH/NAME becomes the file node /PATH/NAME (nt:file), and
 * jcr_root/PATH/.content.json gives the node /PATH its properties and child nodes; beside it, the
 * host's own DITA DTDs under /libs/fmdita/dita_resources;</li>
 * <li>OSGi configurations: config/PID.json, a JSON object of properties;</li>
 * <li>components: OSGI-INF/*.xml, each activated with osgi-mock once its mandatory references are there.</li>
 * </ul>
 */
final class BundleComponents {

    private static final Logger LOG = LoggerFactory.getLogger(BundleComponents.class);

    private final SlingContextImpl ctx;
    private final List<Path> roots = new ArrayList<>();
    private final Map<String, Map<String, Object>> configs = new HashMap<>();
    private final Map<String, HostComponentRuntime.Description> descriptions = new LinkedHashMap<>();

    BundleComponents(SlingContextImpl ctx) throws Exception {
        this.ctx = ctx;
        String given = System.getProperty("host.bundle");
        if (given != null && !given.isEmpty()) {
            for (String path : given.split(",")) {
                roots.add(Paths.get(path.trim()));
            }
        } else {
            Enumeration<URL> urls = loader().getResources("OSGI-INF");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(Paths.get(url.toURI()).getParent());
                }
            }
        }
        LOG.info("Bundle roots: {}", roots);
    }

    private static ClassLoader loader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /** The files under prefix in every root, by their name relative to the root, sorted. */
    private Map<String, byte[]> files(String prefix) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(prefix);
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            files.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                        if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.put(entry.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            }
        }
        return files;
    }

    /** Loads jcr_root/ into the repository: .content.json files first, then the other files as nt:file. */
    void loadContent(Session session) throws Exception {
        Map<String, byte[]> files = files("jcr_root/");
        MimeTypeService mime = ctx.getService(MimeTypeService.class);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = file.getKey().substring("jcr_root".length());
            if (path.endsWith("/.content.json")) {
                String nodePath = path.substring(0, path.length() - "/.content.json".length());
                JsonObject json = Json.createReader(new StringReader(new String(file.getValue(), "UTF-8"))).readObject();
                Node node = nodePath.isEmpty() ? session.getRootNode()
                        : JcrUtils.getOrCreateByPath(nodePath, "sling:Folder", primaryType(json, "nt:unstructured"), session, false);
                setNode(node, json);
                LOG.info("Loaded content {}", nodePath.isEmpty() ? "/" : nodePath);
            }
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = file.getKey().substring("jcr_root".length());
            if (!path.endsWith("/.content.json")) {
                putFile(session, mime, path, file.getValue());
                LOG.info("Loaded file {}", path);
            }
        }
        // The DITA DTDs and their catalog, which the host product keeps under /libs/fmdita/dita_resources:
        // taken from Debian's dita-ot package where it is installed (setting host.dita.dir).
        Path dita = Paths.get(System.getProperty("host.dita.dir", "/usr/share/dita-ot"));
        if (Files.isRegularFile(dita.resolve("catalog-dita.xml"))) {
            try (Stream<Path> walk = Files.walk(dita.resolve("dtd"))) {
                for (Path file : (Iterable<Path>) Stream.concat(Stream.of(dita.resolve("catalog-dita.xml")),
                        walk.filter(Files::isRegularFile))::iterator) {
                    putFile(session, mime, DITA_RESOURCES + "/" + dita.relativize(file).toString().replace('\\', '/'),
                            Files.readAllBytes(file));
                }
            }
            LOG.info("Loaded the DITA DTDs of {} into {}", dita, DITA_RESOURCES);
        } else {
            LOG.warn("No DITA DTDs at {} (Debian package dita-ot): documents with a DITA DOCTYPE will not parse", dita);
        }
        session.save();
    }

    private static final String DITA_RESOURCES = "/libs/fmdita/dita_resources";

    private static void putFile(Session session, MimeTypeService mime, String path, byte[] data) throws RepositoryException {
        int slash = path.lastIndexOf('/');
        Node folder = slash == 0 ? session.getRootNode()
                : JcrUtils.getOrCreateByPath(path.substring(0, slash), "sling:Folder", session);
        String name = path.substring(slash + 1);
        String type = mime == null ? null : mime.getMimeType(name);
        JcrUtils.putFile(folder, name, type == null ? "application/octet-stream" : type, new ByteArrayInputStream(data));
    }

    private static String primaryType(JsonObject json, String orElse) {
        return json.containsKey("jcr:primaryType") ? json.getString("jcr:primaryType") : orElse;
    }

    /** Sets the JSON's properties on the node; JSON objects are child nodes. */
    private static void setNode(Node node, JsonObject json) throws RepositoryException {
        for (Map.Entry<String, JsonValue> entry : json.entrySet()) {
            String name = entry.getKey();
            JsonValue value = entry.getValue();
            if ("jcr:primaryType".equals(name)) {
                continue;
            } else if ("jcr:mixinTypes".equals(name)) {
                for (Object mixin : (Object[]) value(value)) {
                    node.addMixin(mixin.toString());
                }
            } else if (value instanceof JsonObject) {
                JsonObject child = (JsonObject) value;
                setNode(node.hasNode(name) ? node.getNode(name) : node.addNode(name, primaryType(child, "nt:unstructured")), child);
            } else {
                Object v = value(value);
                if (v instanceof String[]) {
                    node.setProperty(name, (String[]) v);
                } else if (v instanceof Object[]) {
                    Object[] values = (Object[]) v;
                    javax.jcr.Value[] jcrValues = new javax.jcr.Value[values.length];
                    for (int i = 0; i < values.length; i++) {
                        jcrValues[i] = valueOf(node.getSession(), values[i]);
                    }
                    node.setProperty(name, jcrValues);
                } else if (v != null) {
                    node.setProperty(name, valueOf(node.getSession(), v));
                }
            }
        }
    }

    private static javax.jcr.Value valueOf(Session session, Object v) throws RepositoryException {
        javax.jcr.ValueFactory f = session.getValueFactory();
        if (v instanceof Boolean) {
            return f.createValue((Boolean) v);
        } else if (v instanceof Integer || v instanceof Long) {
            return f.createValue(((Number) v).longValue());
        } else if (v instanceof Double) {
            return f.createValue((Double) v);
        }
        return f.createValue(v.toString());
    }

    /** A JSON value as Java: String, Boolean, Integer/Long, Double, String[] or Object[], null. */
    private static Object value(JsonValue value) {
        switch (value.getValueType()) {
            case STRING:
                return ((JsonString) value).getString();
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case NUMBER:
                JsonNumber n = (JsonNumber) value;
                if (!n.isIntegral()) {
                    return n.doubleValue();
                }
                long l = n.longValue();
                return l == (int) l ? (Object) (int) l : (Object) l;
            case ARRAY:
                JsonArray array = (JsonArray) value;
                boolean strings = array.stream().allMatch(v -> v instanceof JsonString);
                Object[] values = strings ? new String[array.size()] : new Object[array.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(array.get(i));
                }
                return values;
            default:
                return null;
        }
    }

    /** Reads config/PID.json files and hands them to the configuration admin under their PID. */
    void loadConfigs() throws Exception {
        for (Map.Entry<String, byte[]> file : files("config/").entrySet()) {
            String name = file.getKey().substring("config/".length());
            if (name.endsWith(".json") && !name.contains("/")) {
                String pid = name.substring(0, name.length() - ".json".length());
                JsonObject json = Json.createReader(new StringReader(new String(file.getValue(), "UTF-8"))).readObject();
                Map<String, Object> props = new HashMap<>();
                for (Map.Entry<String, JsonValue> entry : json.entrySet()) {
                    props.put(entry.getKey(), value(entry.getValue()));
                }
                configs.put(pid, props);
                MockOsgi.setConfigForPid(ctx.bundleContext(), pid, props);
                LOG.info("Loaded configuration {}", pid);
            }
        }
    }

    /** One component of the descriptors: what the host needs to decide when to activate it. */
    private static final class Component {
        String name;
        String implementation;
        String configurationPid;
        String policy;
        boolean factory;
        final List<String[]> mandatory = new ArrayList<>(); // interface, target filter

        String missing(SlingContextImpl ctx) throws InvalidSyntaxException {
            for (String[] ref : mandatory) {
                if (ctx.bundleContext().getServiceReferences(ref[0], ref[1]) == null) {
                    return ref[0] + (ref[1] == null ? "" : " " + ref[1]);
                }
            }
            return null;
        }
    }

    private List<Component> readDescriptors() throws Exception {
        List<Component> components = new ArrayList<>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        for (Map.Entry<String, byte[]> file : files("OSGI-INF/").entrySet()) {
            if (!file.getKey().endsWith(".xml") || file.getKey().indexOf('/', "OSGI-INF/".length()) >= 0) {
                continue; // metatype/, l10n/ ...
            }
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(file.getValue()));
            NodeList list = doc.getElementsByTagNameNS("*", "component");
            if (list.getLength() == 0 && "component".equals(doc.getDocumentElement().getLocalName())) {
                list = doc.getChildNodes();
            }
            for (int i = 0; i < list.getLength(); i++) {
                if (!(list.item(i) instanceof Element)) {
                    continue;
                }
                Element e = (Element) list.item(i);
                Component c = new Component();
                c.name = e.getAttribute("name");
                c.configurationPid = e.getAttribute("configuration-pid");
                c.policy = e.getAttribute("configuration-policy");
                c.factory = !e.getAttribute("factory").isEmpty();
                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (!(children.item(j) instanceof Element)) {
                        continue;
                    }
                    Element child = (Element) children.item(j);
                    if ("implementation".equals(child.getLocalName())) {
                        c.implementation = child.getAttribute("class");
                    } else if ("reference".equals(child.getLocalName())
                            && !child.getAttribute("cardinality").startsWith("0")) {
                        String target = child.getAttribute("target");
                        c.mandatory.add(new String[] {child.getAttribute("interface"), target.isEmpty() ? null : target});
                    }
                }
                HostComponentRuntime.Description d = new HostComponentRuntime.Description();
                d.name = c.name;
                d.implementationClass = c.implementation;
                d.defaultEnabled = !"false".equals(e.getAttribute("enabled"));
                d.immediate = "true".equals(e.getAttribute("immediate"));
                d.configurationPolicy = c.policy.isEmpty() ? "optional" : c.policy;
                d.configurationPid = c.configurationPid.isEmpty() ? c.name : c.configurationPid;
                descriptions.put(c.name, d);
                if (!d.defaultEnabled) {
                    LOG.info("Component {} not activated: disabled in its descriptor", c.name);
                    continue;
                }
                components.add(c);
            }
        }
        return components;
    }

    /**
     * Registers the ServiceComponentRuntime over the bundle's components, then activates every component once
     * its mandatory references are there; logs those left and why.
     */
    void activateAll() throws Exception {
        List<Component> pending = readDescriptors();
        try {
            ctx.bundleContext().registerService(HostComponentRuntime.TYPE, HostComponentRuntime.create(descriptions),
                    new Hashtable<>());
        } catch (LinkageError e) { // its DTOs need org.osgi.dto, a dependency of the bundle's build
            LOG.warn("No ServiceComponentRuntime: {} is not on the class path", e.getMessage());
        }
        int total = pending.size();
        int activated = 0;
        boolean progress = true;
        // Activation is tried only in these rounds at startup, until a round activates nothing. A
        // component whose mandatory service shows up later is never activated here. Declarative
        // Services, by contrast, activates a component whenever its references become satisfied,
        // and deactivates it when they go away.
        while (progress) {
            progress = false;
            for (Component c : new ArrayList<>(pending)) {
                String pid = c.configurationPid.isEmpty() ? c.name : c.configurationPid;
                // Factory components are logged and skipped here. Declarative Services supports
                // them and creates instances through a ComponentFactory.
                if (c.factory) {
                    LOG.warn("Component {} not activated: factory components are not supported", c.name);
                } else if ("require".equals(c.policy) && !configs.containsKey(pid)) {
                    LOG.warn("Component {} not activated: it requires a configuration (config/{}.json)", c.name, pid);
                } else if (c.missing(ctx) != null) {
                    continue;
                } else {
                    try {
                        // Each satisfied component is activated at once, whatever its immediate
                        // attribute says. Declarative Services would activate a delayed component
                        // that provides a service only when that service is first requested.
                        ctx.registerInjectActivateService(loader().loadClass(c.implementation));
                        LOG.info("Component {} activated", c.name);
                        activated++;
                        progress = true;
                    } catch (Throwable t) {
                        Throwable cause = t;
                        while (cause.getCause() != null) {
                            cause = cause.getCause();
                        }
                        LOG.warn("Component {} not activated: {}", c.name, cause.toString(), t);
                    }
                }
                pending.remove(c);
            }
        }
        for (Component c : pending) {
            LOG.warn("Component {} not activated: missing reference {}", c.name, c.missing(ctx));
        }
        LOG.info("Components: {} activated, {} not activated", activated, total - activated);
        byte[] manifest = files("META-INF/").get("META-INF/MANIFEST.MF");
        if (manifest != null) { // the bundle's own, listed ACTIVE now that its components are up
            Map<String, String> headers = new HashMap<>();
            new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes().forEach((k, v) -> headers.put(k.toString(), v.toString()));
            if (headers.containsKey("Bundle-SymbolicName")) {
                ((HostBundleContext) ctx.bundleContext()).install(headers);
                LOG.info("Bundle {} active", headers.get("Bundle-SymbolicName"));
            }
        }
    }
}
