/*
 * Callback contract for per-path visits; gson is one static instance shared by every
 * implementation.
 */
package com.adobe.fmdita.visitors;

import com.google.gson.Gson;

import javax.jcr.Session;

public interface Visitor {
    public void visit(String path, Session session);
    Gson gson = new Gson();

    public String getName();

    public String getJSON();
    public Object getObj();
}
