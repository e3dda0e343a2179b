// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

/**
 * Runs a predicate map as a JCR-SQL2 query. Predicates: path (descendants of), type (node type),
 * nodename (wildcards * and ?), fulltext (whole words, with wildcards * and ?, and "phrases" that must
 * all occur, -word must not), property (a relative property path; with property.value, one of its values),
 * groups ("group.", "N_group.") combined with AND, or OR when "p.or" is true, and the options p.offset,
 * p.limit (-1 is all; default 10) and p.excerpt. type, path and nodename go into the SQL (nodename
 * patterns as bound values); the repository has no full-text index, so fulltext is matched here on the
 * text of the node, its jcr:content and metadata properties and its original rendition.
 */
public class JcrQueryBuilder implements QueryBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(JcrQueryBuilder.class);

    @Override
    public Query createQuery(PredicateGroup predicates, Session session) {
        return new JcrQuery(predicates.getParameters(), session);
    }

    /** One predicate, or a group of them. */
    private static final class Cond {
        final String name;
        final String value;
        final List<Cond> children = new ArrayList<>();
        boolean or;
        String operand;

        Cond(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private static Cond parse(Map<String, String> parameters) {
        Cond group = new Cond("group", null);
        group.or = "true".equalsIgnoreCase(parameters.get("p.or"));
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String key = entry.getKey();
            // Every p. option is skipped as a predicate, and only p.or, p.offset and p.limit are
            // read later. Options the host's QueryBuilder honours, such as p.guessTotal, p.hits or
            // p.properties, have no effect in this stub.
            if (key.startsWith("p.")) {
                continue;
            }
            int dot = key.indexOf('.');
            String head = dot < 0 ? key : key.substring(0, dot);
            String name = head.replaceFirst("^[0-9]+_", "");
            if ("group".equals(name) && dot > 0) {
                groups.computeIfAbsent(head, k -> new LinkedHashMap<>()).put(key.substring(dot + 1), entry.getValue());
            } else if (dot < 0 && (name.equals("path") || name.equals("type") || name.equals("nodename") || name.equals("fulltext"))) {
                group.children.add(new Cond(name, entry.getValue()));
            } else if (dot < 0 && name.equals("property")) {
                Cond cond = new Cond(name, entry.getValue());
                cond.operand = parameters.get(head + ".value");
                group.children.add(cond);
            } else if (name.equals("property") && key.equals(head + ".value")) {
                continue;
            } else {
                // The host's QueryBuilder evaluates many more predicates, such as orderby,
                // daterange, tagid or property.operation. This stub only logs and drops them, so
                // results are neither sorted nor filtered by them.
                LOG.warn("Query predicate {} is not supported by the host stand-in; ignored", key);
            }
        }
        for (Map<String, String> sub : groups.values()) {
            group.children.add(parse(sub));
        }
        return group;
    }

    private static final class JcrQuery implements Query {
        private final Map<String, String> parameters;
        private final Session session;

        JcrQuery(Map<String, String> parameters, Session session) {
            this.parameters = parameters;
            this.session = session;
        }

        @Override
        public SearchResult getResult() {
            Cond root = parse(parameters);
            long offset = parseLong(parameters.get("p.offset"), 0);
            long limit = parseLong(parameters.get("p.limit"), 10);
            List<JcrHit> matches = new ArrayList<>();
            try {
                String type = "nt:base";
                String path = null;
                List<String> where = new ArrayList<>();
                Map<String, String> binds = new LinkedHashMap<>();
                // With p.or at the top level, nothing goes into the SQL, because one unmet
                // condition must not exclude a node. The query then reads every node of nt:base,
                // and matches() does all the filtering.
                for (Cond cond : root.or ? new ArrayList<Cond>() : root.children) {
                    if (cond.name.equals("type") && session.getWorkspace().getNodeTypeManager().hasNodeType(cond.value)) {
                        type = cond.value;
                    } else if (cond.name.equals("path") && path == null) {
                        if (!session.nodeExists(cond.value)) {
                            return new JcrResult(matches, offset, limit);
                        }
                        path = session.getNode(cond.value).getPath();
                    } else {
                        String sql = nameSql(cond, binds);
                        if (sql != null) {
                            where.add(sql);
                        }
                    }
                }
                if (path != null && !"/".equals(path)) {
                    where.add(0, "ISDESCENDANTNODE(s, [" + path.replace("]", "]]") + "])");
                }
                String statement = "SELECT * FROM [" + type + "] AS s" + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
                QueryManager qm = session.getWorkspace().getQueryManager();
                javax.jcr.query.Query query = qm.createQuery(statement, javax.jcr.query.Query.JCR_SQL2);
                for (Map.Entry<String, String> bind : binds.entrySet()) {
                    query.bindValue(bind.getKey(), session.getValueFactory().createValue(bind.getValue()));
                }
                NodeIterator nodes = query.execute().getNodes();
                while (nodes.hasNext()) {
                    Node node = nodes.nextNode();
                    TextHolder text = new TextHolder(node);
                    if (matches(root, node, text)) {
                        matches.add(new JcrHit(node.getPath(), excerpt(root, text)));
                    }
                }
            } catch (RepositoryException e) {
                LOG.warn("Query {} failed", parameters, e);
            }
            return new JcrResult(matches, offset, limit);
        }
    }

    /** SQL for a nodename predicate, or a group of only nodename predicates; null when it has none. */
    private static String nameSql(Cond cond, Map<String, String> binds) {
        if (cond.name.equals("nodename")) {
            String var = "n" + binds.size();
            binds.put(var, cond.value.replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_'));
            return "NAME(s) LIKE $" + var;
        }
        if (cond.name.equals("group") && !cond.children.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Cond child : cond.children) {
                String sql = nameSql(child, binds);
                if (sql == null) {
                    return null;
                }
                parts.add(sql);
            }
            return "(" + String.join(cond.or ? " OR " : " AND ", parts) + ")";
        }
        return null;
    }

    private static boolean matches(Cond cond, Node node, TextHolder text) throws RepositoryException {
        switch (cond.name) {
            case "type":
                return node.isNodeType(cond.value);
            case "path":
                return node.getPath().startsWith(cond.value.endsWith("/") ? cond.value : cond.value + "/");
            case "nodename":
                return wildcard(cond.value).matcher(node.getName()).matches();
            case "fulltext":
                return fulltext(cond.value, text.get());
            case "property":
                if (!node.hasProperty(cond.value)) {
                    return false;
                }
                Property prop = node.getProperty(cond.value);
                for (javax.jcr.Value v : prop.isMultiple() ? prop.getValues() : new javax.jcr.Value[] { prop.getValue() }) {
                    if (cond.operand == null || cond.operand.equals(v.getString())) {
                        return true;
                    }
                }
                return false;
            default:
                if (cond.children.isEmpty()) {
                    return true;
                }
                for (Cond child : cond.children) {
                    boolean match = matches(child, node, text);
                    if (cond.or && match) {
                        return true;
                    }
                    if (!cond.or && !match) {
                        return false;
                    }
                }
                return !cond.or;
        }
    }

    private static Pattern wildcard(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString());
    }

    private static final Pattern TERM = Pattern.compile("(-?)(?:\"([^\"]*)\"|(\\S+))");

    private static List<String[]> terms(String fulltext) {
        List<String[]> terms = new ArrayList<>();
        Matcher m = TERM.matcher(fulltext == null ? "" : fulltext);
        while (m.find()) {
            String term = m.group(2) != null ? m.group(2) : m.group(3);
            if (!term.isEmpty()) {
                terms.add(new String[] { m.group(1), term.toLowerCase(Locale.ROOT) });
            }
        }
        return terms;
    }

    /**
     * The host runs fulltext through the repository's full-text index. This stub scans the
     * gathered text with a whole-word regex instead. A term is rejected when its presence equals
     * its negation: a plain term that is missing fails, and a -term that is found fails. For
     * example, "cat -dog" over "a cat" passes.
     */
    private static boolean fulltext(String fulltext, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String[] term : terms(fulltext)) {
            boolean found = termPattern(term[1]).matcher(lower).find();
            if (found == "-".equals(term[0])) {
                return false;
            }
        }
        return true;
    }

    /** A term (word or phrase, * any letters, ? one) as whole words, as a full-text index matches them. */
    private static Pattern termPattern(String term) {
        StringBuilder regex = new StringBuilder("(?<![\\p{L}\\p{N}])");
        for (char c : term.toCharArray()) {
            regex.append(c == '*' ? "[\\p{L}\\p{N}]*" : c == '?' ? "[\\p{L}\\p{N}]" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.append("(?![\\p{L}\\p{N}])").toString());
    }

    /** Up to about 200 characters around the first fulltext term, the term in <strong>; else the text's start. */
    private static String excerpt(Cond root, TextHolder holder) throws RepositoryException {
        String term = firstTerm(root);
        if (term == null) {
            return "";
        }
        String text = holder.get();
        Matcher m = termPattern(term).matcher(text.toLowerCase(Locale.ROOT));
        if (!m.find()) {
            return text.substring(0, Math.min(200, text.length()));
        }
        int at = m.start();
        int end = m.end();
        int from = Math.max(0, at - 100);
        int to = Math.min(text.length(), end + 100);
        return (from > 0 ? "..." : "") + text.substring(from, at) + "<strong>" + text.substring(at, end)
                + "</strong>" + text.substring(end, to) + (to < text.length() ? "..." : "");
    }

    private static String firstTerm(Cond cond) {
        if (cond.name.equals("fulltext")) {
            for (String[] term : terms(cond.value)) {
                if (!"-".equals(term[0])) {
                    return term[1];
                }
            }
        }
        for (Cond child : cond.children) {
            String term = firstTerm(child);
            if (term != null) {
                return term;
            }
        }
        return null;
    }

    /** The searchable text of a node, read once when needed: markup removed, white space collapsed. */
    private static final class TextHolder {
        private final Node node;
        private String text;

        TextHolder(Node node) {
            this.node = node;
        }

        String get() throws RepositoryException {
            if (text == null) {
                StringBuilder sb = new StringBuilder();
                appendStrings(node, sb);
                if (node.hasNode("jcr:content")) {
                    appendStrings(node.getNode("jcr:content"), sb);
                }
                if (node.hasNode("jcr:content/metadata")) {
                    appendStrings(node.getNode("jcr:content/metadata"), sb);
                }
                String data = "jcr:content/renditions/original/jcr:content/jcr:data";
                if (node.hasProperty(data)) {
                    try (InputStream in = node.getProperty(data).getBinary().getStream()) {
                        sb.append(IOUtils.toString(in, StandardCharsets.UTF_8)).append(' ');
                    } catch (IOException e) {
                        LOG.debug("Could not read {}", node.getPath(), e);
                    }
                }
                text = sb.toString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            }
            return text;
        }

        private static void appendStrings(Node node, StringBuilder sb) throws RepositoryException {
            PropertyIterator props = node.getProperties();
            while (props.hasNext()) {
                Property prop = props.nextProperty();
                if (prop.getType() != PropertyType.STRING || prop.getName().startsWith("cq:") || (prop.getName().startsWith("jcr:")
                        && !prop.getName().equals("jcr:title") && !prop.getName().equals("jcr:description"))) {
                    continue;
                }
                if (prop.isMultiple()) {
                    for (javax.jcr.Value v : prop.getValues()) {
                        sb.append(v.getString()).append(' ');
                    }
                } else {
                    sb.append(prop.getString()).append(' ');
                }
            }
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static final class JcrResult implements SearchResult {
        private final List<Hit> hits;
        private final long total;

        JcrResult(List<JcrHit> matches, long offset, long limit) {
            int from = (int) Math.min(Math.max(offset, 0), matches.size());
            int to = limit < 0 ? matches.size() : (int) Math.min(matches.size(), from + limit);
            this.hits = new ArrayList<Hit>(matches.subList(from, to));
            this.total = matches.size();
        }

        @Override
        public long getTotalMatches() {
            return total;
        }

        @Override
        public List<Hit> getHits() {
            return hits;
        }
    }

    private static final class JcrHit implements Hit {
        private final String path;
        private final String excerpt;

        JcrHit(String path, String excerpt) {
            this.path = path;
            this.excerpt = excerpt;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getExcerpt() {
            return excerpt;
        }
    }
}
