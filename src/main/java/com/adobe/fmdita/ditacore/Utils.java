package com.adobe.fmdita.ditacore;

import java.util.stream.Stream;

import org.w3c.dom.Element;

public class Utils {
    /**
     * Tests whether the @class attribute of the element contains the given text. Since @class holds several classes,
     * a match on any part of the value returns true.
     * @param element element to test
     * @param classToTest text to look for
     */
    public static boolean hasClass(Element element, String classToTest) {
        String classValue = element.getAttribute("class");
        // This is a plain substring test, so "topic/navtitle" also matches any class token that
        // contains that text; callers pass fully qualified module/element pairs to keep false
        // matches unlikely. A missing @class yields an empty string, which matches nothing.
        return classValue.contains(classToTest);

    }

    /**
     * Similar to above, this test to determine if the element has ANY of the passed in classes
     * @param element element to test
     * @param classToTest texts to look for
     * @return true if the @class attribute contains any of them
     */
    public static boolean hasAnyClass(Element element, String[] classToTest) {
        String classValue = element.getAttribute("class");
        // Returns false when the array is empty.
        return Stream.of(classToTest).anyMatch(cls -> classValue.contains(cls));
    }
}
