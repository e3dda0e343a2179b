/*
 * Walks a JCR node and every node beneath it, breadth-first, starting with the given node itself.
 * Each call to next removes the head of a queue and appends that node's children. Nothing is read
 * from the repository until next is called.
 */
package com.adobe.fmdita.common;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;

public class DeepNodeIterator implements Iterator<Node> {

    private final ArrayDeque<Node> queue;
    private final Logger logger;

    public DeepNodeIterator(Node node, Logger logger) {
        this.logger = logger;
        this.queue = new ArrayDeque<>();

        queue.add(node);
    }

    @Override
    public boolean hasNext() {
        return queue.size() > 0;
    }

    @Override
    public Node next() {

        if (queue.isEmpty())
            throw new NoSuchElementException();

        // The queue is first-in first-out: children join the tail and the head leaves first, so
        // output runs level by level, e.g. root, then all its children, then all grandchildren.
        Node n = queue.removeFirst();
        try {
            NodeIterator it = n.getNodes();
            while (it.hasNext()) {
                queue.addLast(it.nextNode());
            }
        } catch (RepositoryException e) { // logs the error and move on
            // A node whose children cannot be listed is still returned; its subtree is just not
            // visited.
            if(logger.isDebugEnabled())
                logger.debug("", e);
        }

        return n;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
