package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

/**
 * The Class NodeHolderIterator.
 */
public class NodeHolderIterator
{
	/** The iter. */
	protected NodeIterator iter;

	/**
	 * Instantiates a new node holder iterator.
	 *
	 * @param nodeIterator
	 *            the node iterator
	 */
	public NodeHolderIterator(NodeIterator nodeIterator)
	{
		iter = nodeIterator;
	}

	/**
	 * Next node.
	 *
	 * @return the node holder
	 */
	public NodeHolder nextNode()
	{
		Node node = iter.nextNode();
		// A new holder is made on every call; holders are not reused.
		return new NodeHolder(node);
	}

	/**
	 * Checks for next.
	 *
	 * @return true, if successful
	 */
	public boolean hasNext()
	{
		return iter.hasNext();
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public long getSize()
	{
		// Returns the inner iterator's size, which JCR allows to be -1 when it is unknown.
		return iter.getSize();
	}

	/**
	 * Skip.
	 *
	 * @param skip
	 *            the skip
	 */
	public void skip(long skip)
	{
		// Skips the inner iterator, so the next nextNode call gives the node after the skipped
		// ones.
		iter.skip(skip);
	}
}
