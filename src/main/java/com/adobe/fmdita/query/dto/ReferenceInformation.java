/*
 * Accumulates a delete report: paths still referenced elsewhere, together with the paths that
 * refer to them, and paths that nothing refers to, plus a count of each.
 */
package com.adobe.fmdita.query.dto;

import com.adobe.fmdita.link.BackwardRefModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReferenceInformation {

    private List<BackwardRefModel> backwardRefs=new ArrayList<>();
    /**
     * A set, so a path added by several walks appears once; the backward-reference list, by
     * contrast, keeps duplicates.
     */
    private Set<String> unreferencedFiles=new HashSet<>();
    /**
     * Both counts are snapshots that change only when the update methods run, which the service
     * does after all merging and cleanup are finished.
     */
    private int unreferencedFilesCount=0;
    private int referencedFilesCount=0;

    /**
     * Returns the live list; ReferenceQueryService edits it and the unreferenced set in place.
     */
    public List<BackwardRefModel> getBackwardRefs() {
        return backwardRefs;
    }

    public Set<String> getUnreferencedFiles() {
        return unreferencedFiles;
    }

    public void addBackwardRef(BackwardRefModel backwardRefModel){
        backwardRefs.add(backwardRefModel);
    }

    public void addAllBackwardRefs(List<BackwardRefModel> backwardRefModel){
        backwardRefs.addAll(backwardRefModel);
    }

    public void addUnreferencedFile(String path){
        unreferencedFiles.add(path);
    }

    public void addAllUnreferencedFiles(Set<String> paths){
        unreferencedFiles.addAll(paths);
    }

    public int getUnreferencedFilesCount() {
        return unreferencedFilesCount;
    }

    public void setBackwardRefs(List<BackwardRefModel> backwardRefs) {
        this.backwardRefs = backwardRefs;
    }

    public int getReferencedFilesCount() {
        return referencedFilesCount;
    }

    public void updateUnreferencedFilesCount() {
        this.unreferencedFilesCount = unreferencedFiles.size();
    }

    public void updateReferencedFilesCount() {
        this.referencedFilesCount=this.backwardRefs.size();
    }
}
