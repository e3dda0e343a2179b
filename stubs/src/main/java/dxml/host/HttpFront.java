// Part of the host stand-in (not the project's code): the HTTP front, Sling's request processing in short.
package dxml.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockServletContext;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP on 127.0.0.1: a path that a Servlet service names in sling.servlet.paths goes to that servlet
 * (PATH, PATH.selectors.extension, PATH/suffix), else to the resource PATH of PATH.selectors.extension, as a Sling request; REQUEST-scope filters run around
 * every request and COMPONENT-scope filters where their sling.filter.selectors match. A GET of any other
 * repository path returns that file's content, else 404. As the host's SlingRequestProcessor it processes a
 * request built in the process (an internal request: a Sling mock request with its path info set) the same way.
 * An HTTP request is served holding the given lock (the host's work on its worker waits for it to end).
 */
final class HttpFront implements SlingRequestProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(HttpFront.class);

    private final SlingContextImpl ctx;
    private final BundleContext bc;
    private HttpServer server;
    private final ExecutorService threads = Executors.newFixedThreadPool(8);
    private final ServletContext servletContext = new MockServletContext();
    private final Map<Object, Boolean> initialized = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Lock serving;

    HttpFront(SlingContextImpl ctx, Lock serving) {
        this.ctx = ctx;
        this.bc = ctx.bundleContext();
        this.serving = serving;
    }

    /** Serves HTTP on the port (0: any free port). */
    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
        threads.shutdownNow();
    }

    /** An internal request: its resource (or the one at its resource path), the filters, the servlet or the file. */
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res, ResourceResolver resolver)
            throws ServletException, IOException {
        // Sling's processor takes any HttpServletRequest and resolves its path itself; here the
        // request must be a servlet-helpers mock request whose path info is already set, and any
        // other request fails on this cast.
        MockSlingHttpServletRequest request = (MockSlingHttpServletRequest) req;
        String path = request.getRequestPathInfo().getResourcePath();
        if (request.getResource() == null) {
            Resource resource = resolver.getResource(path);
            request.setResource(resource != null ? resource : new NonExistingResource(resolver, path));
        }
        try {
            Map.Entry<String, ServiceReference<?>> servlet = servletFor(path);
            chain(request, res, request.getRequestPathInfo().getSelectors(),
                    servlet == null ? null : (Servlet) bc.getService(servlet.getValue()));
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            throw new ServletException(e);
        }
    }

    /** The servlet whose sling.servlet.paths entry is the longest start of the path (PATH, PATH.x, PATH/x), with that entry. */
    private Map.Entry<String, ServiceReference<?>> servletFor(String path) throws org.osgi.framework.InvalidSyntaxException {
        ServiceReference<?> servlet = null;
        String servletPath = null;
        // Only sling.servlet.paths binds a servlet here; Sling also selects servlets registered by
        // sling.servlet.resourceTypes with their selectors, extensions and methods, which this
        // stub never chooses, so such requests go on to the filters and sendFile.
        ServiceReference<?>[] servlets = bc.getServiceReferences(Servlet.class.getName(), null);
        for (ServiceReference<?> ref : servlets == null ? new ServiceReference<?>[0] : servlets) {
            for (String p : strings(ref.getProperty("sling.servlet.paths"))) {
                if ((path.equals(p) || path.startsWith(p + ".") || path.startsWith(p + "/"))
                        && (servletPath == null || p.length() > servletPath.length())) {
                    servletPath = p;
                    servlet = ref;
                }
            }
        }
        return servlet == null ? null : new java.util.AbstractMap.SimpleEntry<>(servletPath, servlet);
    }

    private void handle(HttpExchange exchange) throws IOException {
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        serving.lock();
        try {
            // The server's threads don't inherit the mock adapter manager's thread-local context.
            org.apache.sling.testing.mock.sling.MockSling.setAdapterManagerBundleContext(bc);
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Each HTTP request runs with a service resolver opened from an empty map and no
            // authentication takes place; Sling's engine authenticates each request and opens the
            // resolver for its credentials or for anonymous access.
            try (ResourceResolver resolver = ctx.getService(ResourceResolverFactory.class)
                    .getServiceResourceResolver(new HashMap<>())) {
                service(exchange, body, resolver, response);
            }
            reply(exchange, response);
        } catch (Throwable t) {
            LOG.error("Request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), t);
            byte[] message = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
            headers(exchange, response);
            exchange.sendResponseHeaders(500, message.length);
            exchange.getResponseBody().write(message);
        } finally {
            serving.unlock();
            exchange.close();
        }
    }

    private void service(HttpExchange exchange, byte[] body, ResourceResolver resolver,
            MockSlingHttpServletResponse response) throws Exception {
        String path = exchange.getRequestURI().getPath();
        org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest request =
                new org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest(resolver, bc) {
                    @Override
                    public String getProtocol() {
                        return exchange.getProtocol();
                    }
                };
        request.setMethod(exchange.getRequestMethod());
        request.setServerName("127.0.0.1");
        request.setServerPort(port());
        request.setRemoteAddr(exchange.getRemoteAddress().getAddress().getHostAddress());
        request.setPathInfo(path);
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> request.addHeader(name, v)));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String encoding = "UTF-8";
        if (contentType != null) {
            request.setContentType(contentType);
            int charset = contentType.toLowerCase().indexOf("charset=");
            if (charset >= 0) {
                encoding = contentType.substring(charset + "charset=".length()).split(";")[0].trim();
            }
        }
        request.setCharacterEncoding(encoding);
        if (exchange.getRequestURI().getRawQuery() != null) {
            request.setQueryString(exchange.getRequestURI().getRawQuery());
        }
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, encoding).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    request.addRequestParameter(URLDecoder.decode(kv[0], encoding),
                            kv.length > 1 ? URLDecoder.decode(kv[1], encoding) : "");
                }
            }
        } else if (contentType != null && contentType.startsWith("multipart/")) {
            addMultipart(request, body, contentType, encoding);
        }
        request.setContent(body);

        Map.Entry<String, ServiceReference<?>> match = servletFor(path);
        Servlet servlet = match == null ? null : (Servlet) bc.getService(match.getValue());
        String servletPath = match == null ? null : match.getKey();
        String resourcePath = servletPath != null ? servletPath : path;
        if (servletPath == null && resolver.getResource(path) == null) {
            // As Sling resolves PATH.selectors.extension: the longest existing resource cut at a dot of the name.
            int slash = path.lastIndexOf('/');
            // Only dots in the last name are tried, so for /content/page.html/a/b the last dot
            // lies before the last slash, the loop does not run and the whole path stays the
            // resource path; Sling would resolve it to /content/page with extension html and
            // suffix /a/b.
            for (int dot = path.lastIndexOf('.'); dot > slash; dot = path.lastIndexOf('.', dot - 1)) {
                if (resolver.getResource(path.substring(0, dot)) != null) {
                    resourcePath = path.substring(0, dot);
                    break;
                }
            }
        }
        MockRequestPathInfo info = (MockRequestPathInfo) request.getRequestPathInfo();
        info.setResourcePath(resourcePath);
        String rest = path.substring(resourcePath.length());
        if (rest.startsWith(".")) {
            int slash = rest.indexOf('/');
            String dotted = slash < 0 ? rest.substring(1) : rest.substring(1, slash);
            int lastDot = dotted.lastIndexOf('.');
            info.setExtension(dotted.substring(lastDot + 1));
            info.setSelectorString(lastDot < 0 ? null : dotted.substring(0, lastDot));
            info.setSuffix(slash < 0 ? null : rest.substring(slash));
        } else if (rest.startsWith("/")) {
            info.setSuffix(rest);
        }
        Resource resource = resolver.getResource(resourcePath);
        request.setResource(resource != null ? resource : new NonExistingResource(resolver, resourcePath));
        chain(request, response, info.getSelectors(), servlet);
    }

    /** Runs the request through the filters, then the servlet (none: the repository file). */
    private void chain(SlingHttpServletRequest request, ServletResponse response, String[] selectors, Servlet target)
            throws ServletException, IOException {
        List<Filter> filters;
        try {
            filters = filters(selectors);
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            throw new ServletException(e);
        }
        new FilterChain() {
            private int next;

            @Override
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
                if (next < filters.size()) {
                    filters.get(next++).doFilter(req, res, this);
                } else if (target != null) {
                    init(target);
                    target.service(req, res);
                } else {
                    sendFile(request, (HttpServletResponse) res);
                }
            }
        }.doFilter(request, response);
    }

    /** REQUEST-scope filters, then the COMPONENT-scope ones whose selectors match; higher ranking first. */
    private List<Filter> filters(String[] selectors) throws org.osgi.framework.InvalidSyntaxException, ServletException {
        ServiceReference<?>[] refs = bc.getServiceReferences(Filter.class.getName(), null);
        List<ServiceReference<?>> request = new ArrayList<>();
        List<ServiceReference<?>> component = new ArrayList<>();
        for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
            List<String> scopes = strings(ref.getProperty("sling.filter.scope"));
            // Sling applies sling.filter.selectors and its other conditions, such as
            // sling.filter.extensions and sling.filter.methods, to filters of every scope; here a
            // REQUEST-scope filter runs on every request whatever those say, and only selectors
            // are checked, for COMPONENT filters.
            if (scopes.isEmpty() || scopes.stream().anyMatch("REQUEST"::equalsIgnoreCase)) {
                request.add(ref);
            }
            if (scopes.stream().anyMatch("COMPONENT"::equalsIgnoreCase)) {
                List<String> wanted = strings(ref.getProperty("sling.filter.selectors"));
                if (wanted.isEmpty() || Arrays.stream(selectors).anyMatch(wanted::contains)) {
                    component.add(ref);
                }
            }
        }
        Comparator<ServiceReference<?>> byRanking = Comparator.comparingInt(r -> {
            Object ranking = r.getProperty(Constants.SERVICE_RANKING);
            return ranking instanceof Integer ? -(Integer) ranking : 0;
        });
        request.sort(byRanking);
        component.sort(byRanking);
        List<Filter> filters = new ArrayList<>();
        for (ServiceReference<?> ref : request) {
            filters.add(init((Filter) bc.getService(ref)));
        }
        for (ServiceReference<?> ref : component) {
            filters.add(init((Filter) bc.getService(ref)));
        }
        return filters;
    }

    private static List<String> strings(Object value) {
        if (value instanceof String[]) {
            return Arrays.asList((String[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value.toString());
    }

    private Filter init(Filter filter) throws ServletException {
        // Sling initialises a filter or servlet when its service is registered and destroys it
        // when it goes; here init runs on first use, once per instance, and destroy is never
        // called.
        if (initialized.putIfAbsent(filter, Boolean.TRUE) == null) {
            filter.init(new Config(filter));
        }
        return filter;
    }

    private void init(Servlet servlet) throws ServletException {
        if (initialized.putIfAbsent(servlet, Boolean.TRUE) == null) {
            servlet.init(new Config(servlet));
        }
    }

    /** The configuration of a filter or servlet: named by its class, with no init parameters. */
    private final class Config implements FilterConfig, ServletConfig {
        private final String name;

        Config(Object target) {
            name = target.getClass().getName();
        }

        @Override
        public String getFilterName() {
            return name;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return servletContext;
        }

        @Override
        public String getInitParameter(String parameterName) {
            return null;
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }
    }

    /** GET (or an internal request without method) of a repository file: nt:file content (or an asset's original rendition), else 404. */
    private static void sendFile(SlingHttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Resource resource = request.getResource();
        InputStream in = null;
        if ((request.getMethod() == null || "GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()))
                && !(resource instanceof NonExistingResource)) {
            in = resource.adaptTo(InputStream.class);
            Resource original = resource.getChild("jcr:content/renditions/original");
            if (in == null && original != null) {
                resource = original;
                in = original.adaptTo(InputStream.class);
            }
        }
        // Sling's default GET servlet also renders resources without a stream, e.g. as JSON for a
        // .json request, and its POST servlet writes to any resource; here both cases end in 404.
        if (in == null) {
            response.sendError(404, "Not found: " + request.getPathInfo());
            return;
        }
        String mimeType = resource.getResourceMetadata().getContentType();
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        try (InputStream content = in) {
            content.transferTo(response.getOutputStream());
        }
    }

    private static void addMultipart(org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest request, byte[] body, String contentType,
            String encoding) throws Exception {
        List<FileItem> items = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return encoding;
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            @Deprecated
            public int getContentLength() {
                return body.length;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        });
        for (FileItem item : items) {
            if (item.isFormField()) {
                request.addRequestParameter(item.getFieldName(), item.getString(encoding));
            } else {
                request.addRequestParameter(item.getFieldName(), item.get(), item.getContentType(), item.getName());
            }
            request.addPart(new BytesPart(item));
        }
    }

    /** A multipart part kept in memory. */
    private static final class BytesPart implements Part {
        private final FileItem item;

        BytesPart(FileItem item) {
            this.item = item;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(item.get());
        }

        @Override
        public String getContentType() {
            return item.getContentType();
        }

        @Override
        public String getName() {
            return item.getFieldName();
        }

        @Override
        public String getSubmittedFileName() {
            return item.getName();
        }

        @Override
        public long getSize() {
            return item.getSize();
        }

        @Override
        public void write(String fileName) throws IOException {
            // The Servlet API resolves a relative file name against the multipart location; here
            // it is taken relative to the process's working directory.
            java.nio.file.Files.write(java.nio.file.Paths.get(fileName), item.get());
        }

        @Override
        public void delete() {
            item.delete();
        }

        @Override
        public String getHeader(String name) {
            return item.getHeaders() == null ? null : item.getHeaders().getHeader(name);
        }

        @Override
        public Collection<String> getHeaders(String name) {
            return item.getHeaders() == null ? Collections.emptyList() : list(item.getHeaders().getHeaders(name));
        }

        @Override
        public Collection<String> getHeaderNames() {
            return item.getHeaders() == null ? Collections.emptyList() : list(item.getHeaders().getHeaderNames());
        }

        private static List<String> list(java.util.Iterator<String> it) {
            List<String> list = new ArrayList<>();
            it.forEachRemaining(list::add);
            return list;
        }
    }

    private static void reply(HttpExchange exchange, MockSlingHttpServletResponse response) throws IOException {
        headers(exchange, response);
        byte[] output = response.getOutput();
        // Sling renders an error status through its error handler, by default as an HTML page;
        // here an error response without output gets only its status message as its body.
        if (output.length == 0 && response.getStatus() >= 400 && response.getStatusMessage() != null) {
            output = response.getStatusMessage().getBytes(StandardCharsets.UTF_8);
        }
        boolean noBody = output.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.getStatus(), noBody ? -1 : output.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(output);
            }
        }
    }

    /** The headers set on the response so far. */
    private static void headers(HttpExchange exchange, MockSlingHttpServletResponse response) {
        for (String name : response.getHeaderNames()) {
            for (String value : response.getHeaders(name)) {
                exchange.getResponseHeaders().add(name, value);
            }
        }
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
    }
}
