/*
 * Carries one asset's planned move: its path before and after, whether the move should be carried
 * out, and a conflict flag, all set by the constructor and changeable through setters.
 */
package com.adobe.dxml.upload.wrapper.api.dto;

public class AssetMoveDto {
    private String originalPath;             // path to asset before move
    private String newPath;                  // path to asset after move
    private boolean shouldMove;              // if move action should be performed or not
    private boolean isConflict;

    public AssetMoveDto(String originalPath, String newPath, boolean shouldMove, boolean isConflict) {
        this.originalPath = originalPath;
        this.newPath = newPath;
        this.shouldMove = shouldMove;
        this.isConflict = isConflict;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    /**
     * Under JavaBeans naming this getter pairs with setShouldMove as a boolean property named
     * shouldMove.
     */
    public boolean isShouldMove() {
        return shouldMove;
    }

    public void setShouldMove(boolean shouldMove) {
        this.shouldMove = shouldMove;
    }

    /**
     * This getter and setConflict form a boolean property named conflict, not isConflict.
     */
    public boolean isConflict() {
        return isConflict;
    }

    public void setConflict(boolean conflict) {
        isConflict = conflict;
    }
}
