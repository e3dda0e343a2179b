/*
 * Holds outgoing and incoming references for one path; both arrays start empty.
 */
package com.adobe.fmdita.postprocess;

public class References {
  public Reference[] outrefs;
  public Reference[] inrefs = new Reference[0];
  public String path;

  public References(String path) {
    this.outrefs = new Reference[0];
    this.path = path;
  }
}
