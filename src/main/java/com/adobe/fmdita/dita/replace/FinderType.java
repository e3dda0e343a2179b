/*
 * Selects Finder's search scope: below a path, or within a map.
 */
package com.adobe.fmdita.dita.replace;

public enum FinderType {
    PATH,
    MAP
}
