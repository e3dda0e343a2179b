/*
 * Lists the two kinds of conflict a ConflictedFileDto can record.
 */
package com.adobe.dxml.upload.conflicts.dto;

public enum ConflictType {
    NAME_CONFLICT, UUID_CONFLICT
}
