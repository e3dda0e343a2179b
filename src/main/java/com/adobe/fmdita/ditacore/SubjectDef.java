package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.List;

/**
 * A subject of a subject scheme (subjectdef): its keys, its title and its child subjects.
 */
public class SubjectDef {

    private String title;
    /**
     * Values keep insertion order; duplicates are not filtered.
     */
    private final List<String> values = new ArrayList<>();
    /**
     * A child may also sit under other parents; EnumerationDef lists it once.
     */
    private final List<SubjectDef> children = new ArrayList<>();

    public SubjectDef() {
    }

    public SubjectDef(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The keys of the subject, which are the values an attribute bound to it can take.
     */
    public List<String> getValues() {
        return values;
    }

    public void addValue(String value) {
        values.add(value);
    }

    /**
     * The elements are copied in, so later changes to the argument list do not show here.
     */
    public void addValues(List<String> values) {
        this.values.addAll(values);
    }

    /**
     * The live list of child subjects.
     */
    public List<SubjectDef> getChildren() {
        // Changes made through this list alter what EnumerationDef.getApplicableValues returns.
        return children;
    }

    public void addChild(SubjectDef child) {
        children.add(child);
    }

    public void addChildren(List<SubjectDef> children) {
        this.children.addAll(children);
    }
}
