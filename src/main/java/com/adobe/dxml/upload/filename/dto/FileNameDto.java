/*
 * Immutable pair of a file's requested name and the name chosen for it.
 */
package com.adobe.dxml.upload.filename.dto;

public class FileNameDto {

    private final String oldName;

    private final String newName;

    public FileNameDto(String oldName, String newName){
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * Copies both fields from another instance; a null argument throws NullPointerException.
     */
    public FileNameDto(FileNameDto fileNameDto) {
        this.oldName = fileNameDto.oldName;
        this.newName = fileNameDto.newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
