package com.adobe.fmdita.common;

import java.util.ArrayDeque;

import javax.jcr.Node;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

/**
 * Spreads many keyed nodes over a fixed number of bucket levels below a root, so no node gets too
 * many children. A key's node sits at root/b1/b2/.../key, where each bucket bi (0 to width-1) is
 * taken from the key's hash; the same depth and width must be used to find it again.
 */
public class MultiLevelTree {

	protected NodeHolder root;
	protected int depth;
	protected int width;

	public MultiLevelTree(NodeHolder root, int depth, int width) {
		this.root = root;
		this.depth = depth;
		this.width = width;
	}

	/**
	 * Adds the node of the key (with its bucket nodes as needed) and stores the key in the
	 * property keyProperty of that node.
	 */
	public NodeHolder insert(String keyProperty, String key) {
		NodeHolder current = root;
		for (String bucket : getBuckets(key)) {
			current = current.getOrAddNode(bucket, "nt:unstructured");
		}
		// The key is also the node name, so it must be a valid JCR name; otherwise
		// IllegalStateException.
		NodeHolder keyNode = current.getOrAddNode(key, "nt:unstructured");
		keyNode.setProperty(keyProperty, key);
		return keyNode;
	}

	/**
	 * The node of the key, or null when there is none.
	 */
	public NodeHolder find(String key) {
		StringBuilder relPath = new StringBuilder();
		for (String bucket : getBuckets(key)) {
			relPath.append(bucket).append('/');
		}
		relPath.append(key);
		try {
			Node rootNode = root.getJcrNode();
			// relPath follows the same chain of buckets that insert creates.
			return rootNode.hasNode(relPath.toString()) ? new NodeHolder(rootNode.getNode(relPath.toString())) : null;
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The properties of the node, without the jcr: ones, in repository order.
	 */
	public static ArrayDeque<PropertyHolder> getProperties(NodeHolder node) {
		ArrayDeque<PropertyHolder> properties = new ArrayDeque<>();
		try {
			PropertyIterator iter = node.getJcrNode().getProperties();
			while (iter.hasNext()) {
				javax.jcr.Property property = iter.nextProperty();
				// Drops jcr:primaryType and the other jcr: properties, so only stored data comes
				// back.
				if (!property.getName().startsWith("jcr:")) {
					properties.add(new PropertyHolder(property));
				}
			}
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}

	protected String[] getBuckets(String key) {
		String[] buckets = new String[depth];
		// Masking the sign bit keeps buckets non-negative. Example: hash 1234, width 10, depth 2
		// gives "4" then "3", so the key is at root/4/3/key.
		int hash = key.hashCode() & Integer.MAX_VALUE;
		for (int i = 0; i < depth; i++) {
			// width must be positive (0 throws ArithmeticException). Once hash reaches 0, the
			// remaining buckets are all "0".
			buckets[i] = String.valueOf(hash % width);
			hash /= width;
		}
		return buckets;
	}
}
