/*
 * Pairs a file's name with its upload path, both set once in the constructor.
 */
package com.adobe.dxml.upload.conflicts.dto;

public class NonConflictedFileDto {
    private String name;

    private String uploadPath;

    public NonConflictedFileDto(String name, String uploadPath) {
        this.name = name;
        this.uploadPath = uploadPath;
    }

}
