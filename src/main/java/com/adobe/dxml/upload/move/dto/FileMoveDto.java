/*
 * Collects the paths of moved files and the FileNameDto entries for files moved under a changed
 * name, and hands both out as new lists so changes to a returned list leave the stored list as it
 * is.
 */
package com.adobe.dxml.upload.move.dto;

import com.adobe.dxml.upload.filename.dto.FileNameDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper object for getting list of moved files
 */
public class FileMoveDto {
    private final List<String> movedFiles = new ArrayList<>();
    private final List<FileNameDto> movedWithNameChange = new ArrayList<>();

    public void addMovedFiles(String file) {
        movedFiles.add(file);
    }

    public void addMovedWithNameChangeFile(FileNameDto fileNameDto) {
        movedWithNameChange.add(fileNameDto);
    }

    public List<String> getMovedFiles() {
        return new ArrayList<>(movedFiles);
    }

    /**
     * Builds each returned element with the FileNameDto constructor that takes another
     * FileNameDto, rather than returning the stored objects.
     */
    public List<FileNameDto> getMovedWithNameChange() {
        List<FileNameDto> copy = new ArrayList<>();
        movedWithNameChange.forEach(el -> copy.add(new FileNameDto(el)));
        return copy;
    }
}
