/*
 * Turns a JSON list of rules into a content package and, when asked, activates it. execute reads
 * each rule's root path and import mode, then collects filter roots in two ways: node queries give
 * exact subpaths or regexes over paths relative to the root, and property queries give XPath hits
 * whose property values name the roots. A rule with neither falls back to its root path. It then
 * assembles one package from all filters. With activation it stamps replication properties on page
 * roots, replicates the package, replicates its deletion and removes it locally. Every progress
 * line goes to both the log and the writer, which execute closes.
 */
package com.adobe.fmdita.common;

import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.vault.fs.api.ImportMode;
import org.apache.jackrabbit.vault.fs.api.PathFilterSet;
import org.apache.jackrabbit.vault.fs.config.DefaultWorkspaceFilter;
import org.apache.jackrabbit.vault.packaging.JcrPackage;
import org.apache.jackrabbit.vault.packaging.JcrPackageManager;
import org.apache.jackrabbit.vault.packaging.PackagingService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRXActivate {

    public static final Logger log = LoggerFactory.getLogger(CRXActivate.class);
    private final Replicator replicator;
    private final Session session;

    public CRXActivate(Replicator replicator, Session session) {
        this.replicator = replicator;
        this.session = session;
    }

    /**
     * Expects a JSON object with an array "rules"; "activate" defaults to false, in which case the
     * assembled package stays in the repository and only its path is reported. Any exception ends
     * the run with a FAILURE line instead of propagating.
     */
    public void execute(String jsonStr, PrintWriter writer) {

        try {

            JcrPackageManager pkgMgr = null;
            JcrPackage pkg = null;
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // Root paths of cq:Page rules, collected only when activating, for
            // setReplicationProperties.
            List<String> cqPages = new ArrayList<String>();

            JSONObject jsonObj = new JSONObject(jsonStr);
            boolean activate = jsonObj.optBoolean("activate", false);
            JSONArray rules = jsonObj.getJSONArray("rules");
            write(writer, "Rules " + rules.toString());
            // One filter shared by all rules, so every rule's paths end up in the same package.
            DefaultWorkspaceFilter dwf = new DefaultWorkspaceFilter();
            for (int i = 0; i < rules.length(); i++) {
                write(writer, "Rule " + i);
                JSONObject rule = rules.getJSONObject(i);
                // Cleared as soon as a rule has nodeQueries or propertyQueries, even empty arrays,
                // so such a rule never adds its root path.
                boolean includeRootPath = true;
                String rootPath = rule.getString("rootPath");
                write(writer, "Root path " + rootPath);
                ImportMode mode = ImportMode.REPLACE;
                // Mode is only looked at when the key is present; matching ignores case, so
                // "Merge" gives MERGE, and any other value such as "overwrite" keeps REPLACE.
                if (rule.optString("mode", null) != null) {
                    String _mode = rule.optString("mode", "");
                    if (_mode.equalsIgnoreCase("merge")) {
                        mode = ImportMode.MERGE;
                    } else if (_mode.equalsIgnoreCase("update")) {
                        mode = ImportMode.UPDATE;
                    }
                }
                write(writer, "Import Mode " + mode.name());

                JSONArray nodeQueries = rule.optJSONArray("nodeQueries");
                if (nodeQueries != null) {
                    includeRootPath = false;
                    write(writer, "nodeQueries " + nodeQueries.toString());
                    List<Pattern> patterns = new ArrayList<java.util.regex.Pattern>();
                    Set<String> paths = new HashSet<String>();
                    for (int j = 0; j < nodeQueries.length(); j++) {
                        String nodeQuery = nodeQueries.getString(j);
                        write(writer, "Processing node query " + nodeQuery);
                        try {
                            // A query that names an existing node under the root, e.g. root
                            // "/content/site" and query "/en", is taken as that exact path and not
                            // compiled. Strings that are not valid paths, such as many regexes,
                            // can make nodeExists throw; that is swallowed and the string is
                            // treated as a pattern.
                            if (session.nodeExists(rootPath + nodeQuery)) {
                                write(writer, "Node with path " + rootPath + nodeQuery + " exists. Adding path directly instead of traversing ");
                                paths.add(rootPath + nodeQuery);
                                continue;
                            }
                        } catch (Exception ignoredException) {
                        }
                        Pattern p = Pattern.compile(nodeQuery);
                        patterns.add(p);
                    }
                    // The subtree walk runs only when at least one pattern remains.
                    if (!patterns.isEmpty())
                        traverse(patterns, rootPath, rootPath, paths, session);
                    // The set holds each path once, so a node matched by several queries gets a
                    // single filter.
                    for (String path : paths) {
                        write(writer, "Adding path " + path);
                        PathFilterSet pfs = new PathFilterSet(path);
                        pfs.setImportMode(mode);
                        dwf.add(pfs);
                    }
                } else {
                    write(writer, "No node queries found");
                }

                JSONArray queries = rule.optJSONArray("propertyQueries");
                if (queries != null) {
                    includeRootPath = false;
                    write(writer, "//*[@ " + queries.toString());
                    for (int k = 0; k < queries.length(); k++) {
                        JSONObject queryObj = queries.getJSONObject(k);
                        String queryProp = queryObj.getString("property");
                        String queryStr = "/jcr:root" + ISO9075.encodePath(rootPath) + encodeQuery(queryObj.getString("query"));
                        write(writer, "Processing property query " + queryStr);
                        Query query = queryManager.createQuery(queryStr, Query.XPATH);
                        QueryResult result = query.execute();
                        NodeIterator nodes = result.getNodes();
                        while (nodes.hasNext()) {
                            Node node = nodes.nextNode();
                            // Hit nodes lacking the named property are skipped; the property's
                            // string values, not the node paths, become filter roots, one per
                            // value when multi-valued.
                            if (node.hasProperty(queryProp)) {
                                Property prop = node.getProperty(queryProp);
                                if (prop.isMultiple()) {
                                    Value[] values = prop.getValues();
                                    for (Value value : values) {
                                        PathFilterSet qpfs = new PathFilterSet();
                                        write(writer, "Adding path " + value.getString());
                                        qpfs.setRoot(value.getString());
                                        qpfs.setImportMode(mode);
                                        dwf.add(qpfs);
                                    }
                                } else {
                                    Value value = prop.getValue();
                                    PathFilterSet qpfs = new PathFilterSet();
                                    write(writer, "Adding path " + value.getString());
                                    qpfs.setRoot(value.getString());
                                    qpfs.setImportMode(mode);
                                    dwf.add(qpfs);
                                }
                            }
                        }
                    }
                } else {
                    write(writer, "No property queries found");
                }
                // Reached only for rules without either query array.
                if (includeRootPath) {
                    // getNode throws if the root is missing, which ends the whole run through the
                    // outer catch.
                    Node pageNode = session.getNode(rootPath);
                    if (activate && pageNode.isNodeType("cq:Page")) {
                        cqPages.add(rootPath);
                    }
                    PathFilterSet pfs = new PathFilterSet(rootPath);
                    pfs.setImportMode(mode);
                    write(writer, "Adding root path " + rootPath);
                    dwf.add(pfs);
                }
            }
            write(writer, "Creating package..");
            // A random name keeps each run's package distinct within the fixed group.
            String uuid = UUID.randomUUID().toString();
            pkgMgr = PackagingService.getPackageManager(session);
            pkg = pkgMgr.create("com.adobe.fmdita.activation", uuid);
            pkg.getDefinition().setFilter(dwf, true);
            // Assembly happens before replication properties are set, so the package holds content
            // as it stood before those writes.
            pkgMgr.assemble(pkg, null);
            write(writer, "Package created and assembled at " + pkg.getNode().getPath());
            if (activate) {
                try {
                    // A failure setting the properties is only reported; replication still goes
                    // ahead.
                    setReplicationProperties(cqPages, session, writer);
                } catch (Exception e) {
                    write(writer, "Unable to set replication properties due to " + e.getMessage());
                }
                write(writer, "Replicating...");
                // Activates the package node itself; the following DELETE replicates the package's
                // removal, then the local copy is removed. If either replicate call throws, the
                // outer catch reports failure and the package is left in place.
                replicator.replicate(session, ReplicationActionType.ACTIVATE, pkg.getNode().getPath());
                write(writer, "Replicated successfully");
                replicator.replicate(session, ReplicationActionType.DELETE, pkg.getNode().getPath());
                pkgMgr.remove(pkg);
                write(writer, "Removed temporary packages");
                write(writer, "AEM Site Activation is successful");
            }

        } catch (Exception ex) {
            write(writer, "Error : " + ex.getMessage());
            write(writer, "AEM Site Activation : FAILURE");
        } finally {
            // The writer is closed here, so callers must not write to it after execute returns.
            writer.flush();
            writer.close();
        }
    }

    /**
     * Flushes on each message so progress reaches the client while the run is still going.
     */
    private void write(PrintWriter writer, String msg) {
        log.info(msg);
        writer.println(msg);
        writer.flush();
    }

    /**
     * Depth-first over the node at path and all its descendants, including the root itself, whose
     * relative path is empty. A node is added when any pattern fully matches its path with
     * basePath removed, e.g. pattern "/en/.*" matches "/content/site/en/about" for base
     * "/content/site". Recursion depth follows tree depth and repository errors propagate.
     */
    private void traverse(List<Pattern> patterns, String path, String basePath, Set<String> paths, Session session) throws Exception {
        String relPath = path.replace(basePath, "");
        for (Pattern p : patterns) {
            if (p.matcher(relPath).matches()) {
                paths.add(path);
            }
        }
        Node node = session.getNode(path);
        NodeIterator iter = node.getNodes();
        while (iter.hasNext()) {
            traverse(patterns, iter.nextNode().getPath(), basePath, paths, session);
        }
    }

    /**
     * Expands marker calls in a fixed order, each pass working on the previous pass's output:
     * encodePath('...') to an ISO 9075 encoded path, encodeName('...') to an encoded name (e.g.
     * "2col" becomes "_x0032_col"), escapeJcr('...') and escapeSearch('...') through Jackrabbit's
     * Text escapes. The whole marker, quotes included, is replaced by the result.
     */
    private String encodeQuery(String query) {
        query = replaceWith(query, "encodePath\\('(.*?)'\\)", (str)->ISO9075.encodePath(str));
        query = replaceWith(query, "encodeName\\('(.*?)'\\)", (str)->ISO9075.encode(str));
        query = replaceWith(query, "escapeJcr\\('(.*?)'\\)", (str)->Text.escapeIllegalJcrChars(str));
        query = replaceWith(query, "escapeSearch\\('(.*?)'\\)", (str)->Text.escapeIllegalXpathSearchChars(str));
        return query;
    }

    /**
     * Lets each expansion be passed as a lambda.
     */
    private interface Encoder { String encode(String input); }

    /**
     * Group 1 is the text between the quotes, matched lazily, so it ends at the first "')".
     * quoteReplacement stops "$" or "\" in encoded text from being read as group references. A
     * query without the marker comes back unchanged.
     */
    private String replaceWith(String query, String regex, Encoder encoder) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(query);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(encoder.encode(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Writes last-replicated user, time and action onto each page's jcr:content and saves per
     * page, so pages done before a failure stay saved. The time is stored as a string in ISO 8601
     * form with milliseconds and offset, not as a date property. A page without jcr:content throws
     * and stops the loop.
     */
    private void setReplicationProperties(List<String> cqPages, Session session, PrintWriter writer) throws Exception {
        for (String page : cqPages) {
            write(writer, "Setting replication properties on " + page);
            Node node = session.getNode(page);
            Node jcrContent = node.getNode("jcr:content");
            jcrContent.setProperty("cq:lastReplicatedBy", session.getUserID());
            jcrContent.setProperty("cq:lastReplicated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
            jcrContent.setProperty("cq:lastReplicationAction", "Activate");
            session.save();
        }
    }

}
