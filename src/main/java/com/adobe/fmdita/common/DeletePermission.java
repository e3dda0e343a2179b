/*
 * Ties each delete-permission constant to a lowercase string value and converts such strings back
 * to constants.
 */
package com.adobe.fmdita.common;

/**
 * This enum denotes the delete permission for the current action
 */
public enum DeletePermission {

    ALLOW_UNSAFE_DELETE_FOR_ALL("allow_unsafe_delete_for_all"),
    ALLOW_UNSAFE_DELETE_FOR_DELETE_ASSETS_GROUP("allow_unsafe_delete_for_delete_assets_group"),
    BLOCK_UNSAFE_DELETE_FOR_ALL("block_unsafe_delete_for_all");

    String value;

    DeletePermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear search with an exact, case-sensitive match; an unknown string or null returns null
     * rather than throwing.
     */
    public static DeletePermission fromValue(String value) {
        for (DeletePermission deletePermission : values()) {
            if (deletePermission.getValue().equals(value)) {
                return deletePermission;
            }
        }
        return null;
    }
}
