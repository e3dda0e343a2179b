/*
 * Collects a DOM node's children and, for block-level elements, drops whitespace-only text nodes
 * that carry no content. Block level is judged against a fixed tag list, and the trimming rests on
 * iterate, which counts how many children in a row pass a predicate.
 */
package com.adobe.fmdita.dita;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ElementUtil {
    private ElementUtil(){}

    public static final List<String> TOPIC_BLOCK_LEVEL = Arrays.asList("p", "div", "ol", "li", "section", "note");

    public static boolean isBlockLevelElement(Node node) {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        Element elem = (Element) node;
        // Drops the first eight characters of the class attribute. An absent or shorter attribute
        // yields an empty string, so then only the tag name can match.
        String classVal = StringUtils.substring(elem.getAttribute("class"), 8);
        return TOPIC_BLOCK_LEVEL.contains(classVal) || TOPIC_BLOCK_LEVEL.contains(elem.getTagName());
    }

    public static boolean isWhiteSpaceNode(Node node) {
        return node != null && node.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(node.getTextContent());
    }

    /**
     * Returns how many children in a row pass, counted from the start or, when reverse is set,
     * from the end. The counter i grows in both directions, and the result is the full length when
     * all children pass.
     */
    public static int iterate(NodeList children, Predicate<Node> predicate, boolean reverse) {
        int i = 0;
        int j = children.getLength() - 1;
        while (i < children.getLength()) {
            if (!predicate.test(children.item(reverse ? j : i))) {
                return i;
            }
            i++;
            j--;
        }
        return children.getLength();
    }

    public static List<Node> getChildrenFilterUselessWhiteSpace(Node node) {
        List<Node> nodes = new ArrayList<>();
        if (node == null) {
            return nodes;
        }
        NodeList children = node.getChildNodes();
        // ArrayList.add always returns true, so this copies every child into nodes.
        ElementUtil.iterate(children, nodes::add, false);
        if (isBlockLevelElement(node)) {
            int startSkip = ElementUtil.iterate(children, ElementUtil::isWhiteSpaceNode, false);
            int endSkip = ElementUtil.iterate(children, ElementUtil::isWhiteSpaceNode, true);

            // Example: [ws, p, ws, text, ws] gives startSkip 1 and endSkip 1, so indexes 1 to 3
            // are checked. The ws after p is dropped, leaving [p, text]. All-whitespace children
            // give an empty range.
            return IntStream.range(startSkip, children.getLength() - endSkip)
                    .filter(index -> {
                        // index - 1 is read only for a whitespace node, which cannot sit at
                        // startSkip, so it never goes below zero. Within a run of whitespace, at
                        // most the first node survives.
                        boolean whiteSpaceWithPreviousBlock = isWhiteSpaceNode(nodes.get(index)) && (isWhiteSpaceNode(nodes.get(index - 1)) || isBlockLevelElement(nodes.get(index - 1)));
                        return !whiteSpaceWithPreviousBlock;
                    })
                    .mapToObj(nodes::get)
                    .collect(Collectors.toList());
        }
        return nodes;
    }
}
