/*
 * Accumulates old-to-new name pairs in add order, serialized by Gson as one JSON list.
 */
package com.adobe.dxml.upload.filename.dto;

import java.util.ArrayList;
import java.util.List;

public class FileNamesDto {

    private List<FileNameDto> filenames = new ArrayList<>();

    public void add(FileNameDto fileNameDto) {
            filenames.add(fileNameDto);
    }
}
