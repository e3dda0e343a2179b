package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Wraps a JCR node with unchecked accessors; repository errors surface as IllegalStateException.
 * Changes are not saved here; the owner of the session saves them.
 */
public class NodeHolder {

	protected Node node;

	public NodeHolder(Node node) {
		this.node = node;
	}

	/**
	 * The node at the absolute path, read with the state's session.
	 */
	public NodeHolder(String path, State state) {
		try {
			// A missing path fails as IllegalStateException wrapping PathNotFoundException.
			this.node = state.getSession().getNode(path);
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public Node getJcrNode() {
		return node;
	}

	/**
	 * The child of that name, added with the given node type when missing.
	 */
	public NodeHolder getOrAddNode(String name, String type) {
		try {
			// An existing child is reused, so repeated calls give one node; the type only applies
			// when adding.
			return new NodeHolder(node.hasNode(name) ? node.getNode(name) : node.addNode(name, type));
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean hasProperty(String name) {
		try {
			return node.hasProperty(name);
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The property of that name, or null when there is none.
	 */
	public PropertyHolder getPropertyIfExists(String name) {
		try {
			return node.hasProperty(name) ? new PropertyHolder(node.getProperty(name)) : null;
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The string value of the property, or null when there is none.
	 */
	public String getString(String name) {
		PropertyHolder property = getPropertyIfExists(name);
		return property == null ? null : property.getString();
	}

	public void setProperty(String name, String value) {
		try {
			// Per JCR, a null value removes the property.
			node.setProperty(name, value);
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setProperty(String name, Long value) {
		try {
			// The value is unboxed, so null throws NullPointerException, not
			// IllegalStateException.
			node.setProperty(name, value);
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setProperty(String name, Boolean value) {
		try {
			// Unboxed like the Long overload: null throws NullPointerException.
			node.setProperty(name, value);
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}
}
