package com.adobe.fmdita.postprocess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.flat.Rank;
import org.apache.jackrabbit.util.Text;

/**
 * A repository-backed B-tree of key/value properties under one root node (for example
 * /var/dxml/btree/uuid-references), in the layout of Jackrabbit's flat BTreeManager: leaf nodes
 * hold one property per key, named by {@link #fixKey(String)}; inner nodes are named by the
 * smallest key below them when they are made, so a key lives under the child with the greatest name
 * not above it. A node holding more than the maximum of keys (or children) is split: all but the
 * first minimum move to a new sibling. The root only holds nodes, since a repository node cannot
 * have a property and a child of one name. Changes are not saved here; the caller saves.
 */
public class BTree {

	private static final int MIN_CHILD_NODES = 10;
	private static final int MAX_CHILD_NODES = 20;
	private static final String NODE_TYPE = "nt:unstructured";

	private final Node root;
	private final int minChildNodes;
	private final int maxChildNodes;
	private final Comparator<String> order;

	public BTree(Node root) throws RepositoryException {
		this(root, MIN_CHILD_NODES, MAX_CHILD_NODES, Rank.<String>comparableComparator());
	}

	public BTree(Node root, int minChildNodes, int maxChildNodes, Comparator<String> order) throws RepositoryException {
		this.root = root;
		this.minChildNodes = minChildNodes;
		this.maxChildNodes = maxChildNodes;
		this.order = order;
	}

	/**
	 * The tree rooted at the node of the given path; the node must exist.
	 */
	public static BTree getInstance(String path, Session session) throws RepositoryException {
		return new BTree(session.getNode(path));
	}

	/**
	 * The property name a key is stored under: the key itself when it is already a valid JCR name
	 * (a uuid, or a path escaped beforehand), otherwise the key with its illegal characters escaped.
	 */
	public static String fixKey(String key) {
		String escaped = Text.escapeIllegalJcrChars(key);
		// escapeIllegalJcrChars also turns '%' into "%25", so a key that differs only by that is
		// returned unescaped. For example, "a%2Fb" is kept as it is, but "/a/b" becomes
		// "%2Fa%2Fb".
		if (escaped.equals(key.replace("%", "%25"))) {
			return key;
		}
		return escaped;
	}

	/**
	 * The leaf node that holds the key, or would hold it; the root when the tree is empty.
	 */
	public Node getBTreeNodeForKey(String key) throws RepositoryException {
		// A lookup never adds or renames nodes, so reading leaves the tree unchanged.
		return findLeaf(fixKey(key), false);
	}

	/**
	 * The property stored for the key; throws PathNotFoundException when the key is absent.
	 */
	public Property getProperty(String key) throws RepositoryException {
		// On an empty tree this is the root, which holds no keys, so the key is reported absent.
		return getBTreeNodeForKey(key).getProperty(fixKey(key));
	}

	/**
	 * Stores the value for the key, replacing any value stored before.
	 */
	public void addProperty(String key, Value value) throws RepositoryException {
		Node leaf = findLeaf(fixKey(key), true);
		leaf.setProperty(fixKey(key), value);
		// The split runs after the set because a new key may push the leaf past the maximum. A
		// replaced key leaves the count unchanged, and split returns at once.
		split(leaf);
	}

	/**
	 * Stores a multi-valued property for the key, replacing any value stored before.
	 */
	public void addProperty(String key, Value[] values) throws RepositoryException {
		Node leaf = findLeaf(fixKey(key), true);
		leaf.setProperty(fixKey(key), values);
		split(leaf);
	}

	/**
	 * Stores the value for the key in its leaf, the node that getBTreeNodeForKey gave for it (on an
	 * empty tree the first leaf is made here).
	 */
	public void addPropertyToNode(Node leaf, String key, Value value) throws RepositoryException {
		addProperty(key, value);
	}

	/**
	 * Walks down to the leaf for the name. For an add, an empty tree gets its first leaf, and a name
	 * below every child name goes to the first child, which is renamed to it so the names stay the
	 * smallest keys.
	 */
	private Node findLeaf(String name, boolean forAdd) throws RepositoryException {
		if (!root.hasNodes()) {
			// The first leaf is named by its first key, so the rule that a node is named by its
			// smallest key holds from the start.
			return forAdd ? root.addNode(name, NODE_TYPE) : root;
		}
		Node node = root;
		while (node.hasNodes()) {
			Node first = null;
			Node next = null;
			NodeIterator children = node.getNodes();
			while (children.hasNext()) {
				Node child = children.nextNode();
				// Both the smallest child and the greatest child not above the key are found by
				// comparing names, so the iterator's order does not matter.
				if (first == null || order.compare(child.getName(), first.getName()) < 0) {
					first = child;
				}
				// Uses <=, so a key equal to a child name goes to the child it named.
				if (order.compare(child.getName(), name) <= 0
						&& (next == null || order.compare(child.getName(), next.getName()) > 0)) {
					next = child;
				}
			}
			if (next == null) {
				// No child is at or below the key, so the key is below every key under this node.
				// For example, with children "b" and "m" and key "a", an add renames "b" to "a",
				// while a lookup follows "b" and finds no property.
				next = forAdd ? rename(first, name) : first;
			}
			node = next;
		}
		return node;
	}

	/**
	 * Splits the node when it holds more than the maximum of items, then its parent if that grows
	 * too large. The root is first pushed down into a new child.
	 */
	private void split(Node node) throws RepositoryException {
		List<String> names = itemNames(node);
		if (names.size() <= maxChildNodes) {
			return;
		}
		// The root keeps only nodes. Its children move into a new node, which is renamed after the
		// smallest of them and split like any inner node.
		if (node.isSame(root)) {
			// A name no current child has, since the children are still under the root while the
			// new node is added.
			Node child = root.addNode(uniqueName(root), NODE_TYPE);
			for (String name : names) {
				moveItem(root, name, child);
			}
			split(rename(child, names.get(0)));
			return;
		}
		Node parent = node.getParent();
		// With min 10 and max 20, a node of 21 items keeps the first 10 and moves 11, so both
		// halves have at least the minimum.
		List<String> moving = names.subList(minChildNodes, names.size());
		// The sibling is named by its smallest moved item, following the naming rule.
		Node sibling = parent.addNode(moving.get(0), NODE_TYPE);
		for (String name : moving) {
			moveItem(node, name, sibling);
		}
		// The parent has gained a child and may now overflow in turn.
		split(parent);
	}

	// The keys of a leaf or the children of an inner node, sorted.
	private List<String> itemNames(Node node) throws RepositoryException {
		List<String> names = new ArrayList<>();
		if (node.hasNodes()) {
			NodeIterator children = node.getNodes();
			while (children.hasNext()) {
				names.add(children.nextNode().getName());
			}
		} else {
			PropertyIterator properties = node.getProperties();
			while (properties.hasNext()) {
				String name = properties.nextProperty().getName();
				// keys never hold an unescaped ':', so jcr:primaryType and the like are skipped
				if (name.indexOf(':') == -1) {
					names.add(name);
				}
			}
		}
		// Sorted by the tree's comparator, so subList from the minimum onward takes the largest
		// items.
		names.sort(order);
		return names;
	}

	private void moveItem(Node from, String name, Node to) throws RepositoryException {
		if (from.hasNode(name)) {
			// A child node moves with its whole subtree, while a property is copied and then
			// removed.
			from.getSession().move(from.getNode(name).getPath(), to.getPath() + "/" + name);
			return;
		}
		Property property = from.getProperty(name);
		if (property.isMultiple()) {
			// The type is given explicitly because an empty value array carries none.
			to.setProperty(name, property.getValues(), property.getType());
		} else {
			to.setProperty(name, property.getValue());
		}
		property.remove();
	}

	private Node rename(Node node, String name) throws RepositoryException {
		Node parent = node.getParent();
		node.getSession().move(node.getPath(), parent.getPath() + "/" + name);
		// The node is fetched again under its new name after the move.
		return parent.getNode(name);
	}

	private static String uniqueName(Node node) throws RepositoryException {
		String name = "btree";
		// Tries "btree", then "btree0", "btree1" and so on until the name is free.
		for (int i = 0; node.hasNode(name); i++) {
			name = "btree" + i;
		}
		return name;
	}
}
