/*
 * Holds one DITA link's attributes as strings and compares two links field by field.
 */
package com.adobe.fmdita.postprocess;

public class Reference {
  public String href;
  public String data;
  public String conref;
  public String keyref;
  public String conkeyref;
  private String peerRef;

  public String _class;

  /**
   * True only when all seven fields match, each compared through eq; ref itself must not be null.
   */
  public boolean isEqual(Reference ref) {
    if (eq(_class, ref._class) &&
        eq(href, ref.href) &&
        eq(conref, ref.conref) &&
        eq(keyref, ref.keyref) &&
        eq(conkeyref, ref.conkeyref) &&
        eq(peerRef, ref.peerRef) &&
        eq(data, ref.data)) {
      return true;
    }
    return false;
  }

  /**
   * Two nulls count as equal, while one null and one non-null do not.
   */
  private boolean eq(String a, String b) {
    if(a == null && b == null) {
      return true;
    }
    if (a != null && b != null && a.equals(b)) {
      return true;
    }
    return false;
  }

  public String getPeerRef() {
    return peerRef;
  }

  public void setPeerRef(String peerRef) {
    this.peerRef = peerRef;
  }
}
