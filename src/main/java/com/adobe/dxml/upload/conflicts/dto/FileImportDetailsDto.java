/*
 * Gathers an import's files into two lists, one for conflicted and one for non-conflicted entries,
 * that start empty and grow by appending.
 */
package com.adobe.dxml.upload.conflicts.dto;

import java.util.ArrayList;
import java.util.List;

public class FileImportDetailsDto {
    /**
     * Entries keep call order and duplicates are kept.
     */
    private final List<NonConflictedFileDto> nonConflictedFiles = new ArrayList<>();

    private final List<ConflictedFileDto> conflictedFiles = new ArrayList<>();

    public FileImportDetailsDto() {
    }

    public void addNonConflictedFile(NonConflictedFileDto nonConflictedFileDto) {
        nonConflictedFiles.add(nonConflictedFileDto);
    }

    public void addConflictedFile(ConflictedFileDto conflictedFileDto) {
        conflictedFiles.add(conflictedFileDto);
    }


}
