// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.commons.jcr;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;

/** JCR helpers: create paths and unique nodes, copy node trees, make values, set properties. */
public class JcrUtil {

    /** Gets or creates the node at an absolute path; missing nodes (intermediate ones too) get nodeType. Not saved. */
    public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException {
        return createPath(absolutePath, nodeType, nodeType, session, false);
    }

    /** Gets or creates the node at an absolute path: missing intermediate nodes get intermediateNodeType, the last one nodeType. */
    public static Node createPath(String absolutePath, String intermediateNodeType, String nodeType, Session session,
            boolean autoSave) throws RepositoryException {
        Node node = session.getRootNode();
        String[] names = absolutePath.split("/");
        int last = names.length - 1;
        while (last >= 0 && names[last].isEmpty()) {
            last--;
        }
        for (int i = 0; i <= last; i++) {
            if (names[i].isEmpty()) {
                continue;
            }
            if (node.hasNode(names[i])) {
                node = node.getNode(names[i]);
            } else {
                String type = (i == last) ? nodeType : intermediateNodeType;
                node = (type == null) ? node.addNode(names[i]) : node.addNode(names[i], type);
            }
        }
        if (autoSave) {
            session.save();
        }
        return node;
    }

    /** Adds a child named nodeName, or nodeName0, nodeName1, ... when that name is taken. */
    public static Node createUniqueNode(Node parent, String nodeName, String nodeType, Session session)
            throws RepositoryException {
        String name = nodeName;
        int i = 0;
        while (parent.hasNode(name)) {
            name = nodeName + i++;
        }
        return parent.addNode(name, nodeType);
    }

    /** Copies src with its properties and subtree under dstParent as name (src's name when null). Not saved. */
    public static Node copy(Node src, Node dstParent, String name) throws RepositoryException {
        String newName = (name == null) ? src.getName() : name;
        Node dst = dstParent.addNode(newName, src.getPrimaryNodeType().getName());
        for (NodeType mixin : src.getMixinNodeTypes()) {
            dst.addMixin(mixin.getName());
        }
        PropertyIterator props = src.getProperties();
        while (props.hasNext()) {
            Property prop = props.nextProperty();
            if (prop.getDefinition().isProtected()) {
                continue;
            }
            if (prop.isMultiple()) {
                dst.setProperty(prop.getName(), prop.getValues(), prop.getType());
            } else {
                dst.setProperty(prop.getName(), prop.getValue());
            }
        }
        NodeIterator children = src.getNodes();
        while (children.hasNext()) {
            Node child = children.nextNode();
            if (!child.getDefinition().isProtected()) {
                copy(child, dst, child.getName());
            }
        }
        return dst;
    }

    /** A JCR value for a Java object of the common property types; anything else as its string. */
    public static Value createValue(Object value, Session session) throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        if (value instanceof Value) {
            return (Value) value;
        } else if (value instanceof String) {
            return factory.createValue((String) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return factory.createValue(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            return factory.createValue(((Number) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return factory.createValue((BigDecimal) value);
        } else if (value instanceof Boolean) {
            return factory.createValue((Boolean) value);
        } else if (value instanceof Calendar) {
            return factory.createValue((Calendar) value);
        } else if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            return factory.createValue(cal);
        } else if (value instanceof InputStream) {
            return factory.createValue(factory.createBinary((InputStream) value));
        } else if (value instanceof Binary) {
            return factory.createValue((Binary) value);
        } else if (value instanceof Node) {
            return factory.createValue((Node) value);
        }
        return factory.createValue(String.valueOf(value));
    }

    /** Sets a property from a Java object or array; null removes it. Not saved. */
    public static void setProperty(Node node, String propertyName, Object propertyValue) throws RepositoryException {
        if (propertyValue == null) {
            node.setProperty(propertyName, (Value) null);
        } else if (propertyValue.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(propertyValue);
            Value[] values = new Value[length];
            for (int i = 0; i < length; i++) {
                values[i] = createValue(java.lang.reflect.Array.get(propertyValue, i), node.getSession());
            }
            node.setProperty(propertyName, values);
        } else {
            node.setProperty(propertyName, createValue(propertyValue, node.getSession()));
        }
    }
}
