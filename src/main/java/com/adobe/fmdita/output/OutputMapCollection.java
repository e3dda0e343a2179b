/*
 * Reads an output node's fmdita-* properties into a read-only value object whose @Expose fields
 * are meant for Gson serialization. The constructor is private, so getFromNode is the only way to
 * create an instance.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeUtils;
import com.google.gson.annotations.Expose;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class OutputMapCollection {
    @Expose
    protected String outputName;

    @Expose
    protected OutputType outputType;

    @Expose
    protected String outputTitle;
    
    /**
     * An empty string, not null, when the node has no last-published date.
     */
    @Expose
    protected String lastPublished = "";

    /**
     * Empty string when the node has no last-published path.
     */
    @Expose
    protected String lastPublishedPath = "";


    private OutputMapCollection() {}

    public String getOutputName() {
        return this.outputName;
    }

    public OutputType getOutputType() {
        return this.outputType;
    }

    public String getOutputTitle() {
        return this.outputTitle;
    }

    public String getLastPublished() {
        return lastPublished;
    }

    public String getLastPublishedPath() {
        return lastPublishedPath;
    }

    public static OutputMapCollection getFromNode(Node outputNode) throws RepositoryException {
        OutputMapCollection op = new OutputMapCollection();
        op.outputName = outputNode.getName();
        // The type defaults to AEMSITE and is upper-cased before valueOf, so stored values match
        // case-insensitively. An unknown name throws IllegalArgumentException.
        op.outputType = OutputType.valueOf(NodeUtils.getStringProperty(
            outputNode,
            "fmdita-outputType",
            OutputType.AEMSITE.toString()
        ).toUpperCase());
        // A missing title falls back to the text of the AEMSITE constant.
        op.outputTitle = NodeUtils.getStringProperty(
            outputNode,
            "fmdita-outputTitle",
            OutputType.AEMSITE.toString()
        );
        Calendar lastPublished = NodeUtils.getDateProperty(
            outputNode,
            "fmdita-lastPublished",
            null
        );
        if (lastPublished != null) {
            // Formatted in the calendar's own time zone, so the ISO text keeps that offset.
            op.lastPublished = lastPublished.toInstant()
                .atZone(lastPublished.getTimeZone().toZoneId())
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        String lastPublishedPath = NodeUtils.getStringProperty(
            outputNode,
            "fmdita-lastPublishedPath",
            null
        );
        if (lastPublishedPath != null) {
            op.lastPublishedPath = lastPublishedPath;
        }
        return op;
    }
}
