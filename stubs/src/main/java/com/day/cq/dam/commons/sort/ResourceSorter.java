// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.commons.sort;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.resource.Resource;

/** Sorts the resources of the Assets console; the project implements it. */
public interface ResourceSorter {

    List<Resource> sort(Iterator<Resource> resources, String column, boolean reverse, int limit, int offset, String[] filters);

    Comparator<Resource> getComparator(String column);
}
