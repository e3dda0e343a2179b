/*
 * Holds one conflicting file's details: its own name and uuid, the existing file it clashes with,
 * the containing folder, the conflict kind and a movable flag. Instances come either from the
 * seven-argument constructor or from the nested Builder. Each Builder setter stores one value and
 * returns the same builder for chaining, and build then passes all the values to the constructor.
 */
package com.adobe.dxml.upload.conflicts.dto;

public class ConflictedFileDto {

    private String name;

    private String uuid;

    private String existingFilePath;

    private String existingFileName;

    private String containingFolder;

    private ConflictType conflictType;

    /**
     * Primitive, so it reads false unless set; the String and enum fields stay null when not
     * given.
     */
    private boolean movable;

    public ConflictedFileDto(String name, String uuid, String existingFilePath, String existingFileName,
        String containingFolder, ConflictType conflictType, boolean movable) {
        this.name = name;
        this.uuid = uuid;
        this.existingFilePath = existingFilePath;
        this.existingFileName = existingFileName;
        this.containingFolder = containingFolder;
        this.conflictType = conflictType;
        this.movable = movable;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String uuid;

        private String existingFilePath;

        private String existingFileName;

        private String containingFolder;

        private ConflictType conflictType;

        private boolean movable;

        /**
         * Private, so code outside this class can get a Builder only through builder().
         */
        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder existingFilePath(String existingFilePath) {
            this.existingFilePath = existingFilePath;
            return this;
        }


        public Builder existingFileName(String existingFileName) {
            this.existingFileName = existingFileName;
            return this;
        }

        public Builder containingFolder(String containingFolder) {
            this.containingFolder = containingFolder;
            return this;
        }

        public Builder isMovable(boolean movable) {
            this.movable = movable;
            return this;
        }

        public Builder conflictType(ConflictType conflictType) {
            this.conflictType = conflictType;
            return this;
        }

        //method to build ConflictedFileDto object
        public ConflictedFileDto build() {
            // Each call makes a new object from the builder's current values, so one builder can
            // be reused or changed between builds.
            return new ConflictedFileDto(name, uuid, existingFilePath, existingFileName, containingFolder, conflictType,
                movable);
        }
    }

}
