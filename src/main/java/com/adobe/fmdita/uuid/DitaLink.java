package com.adobe.fmdita.uuid;

/**
 * One linking element of a DITA document: its class and the references and keys it carries
 * (href, conref, conrefend, object data, keyref, conkeyref) with its scope.
 */
public class DitaLink {

    /**
     * Holds the DITA class attribute. The underscore is there because class is a Java keyword.
     */
    public String _class;
    public Reference href;
    public Reference conref;
    public Reference conrefend;
    public Reference data;
    public String keyref;
    public String conkeyref;
    private String scope;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Compares every attribute, null-safely; references are compared by their text.
     */
    public boolean isEqual(DitaLink link) {
        // link must not be null: reading its fields throws NullPointerException.
        return eq(_class, link._class)
                && eq(href, link.href)
                && eq(conref, link.conref)
                && eq(conrefend, link.conrefend)
                && eq(data, link.data)
                && eq(keyref, link.keyref)
                && eq(conkeyref, link.conkeyref)
                && eq(scope, link.scope);
    }

    /**
     * References are compared by text, so two references parsed separately from the same text are
     * equal.
     */
    private static boolean eq(Reference a, Reference b) {
        return eq(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
