/*
 * Holds a name, a file path and an id for each of a row's three sides. The values are written
 * through setters and read by DnAlbumListSubAdapter. Only the path and the id have getters. The
 * adapter treats a side as empty when either the path or the id is null, so a half-filled side is
 * hidden rather than shown.
 */
package com.galritro.doznut;

/**
 * One row of a photo folder: up to three photos, left to right; an unset side is null.
 */
public class DnAlbumListSubData {
    private String leftImageName;
    /**
     * The path goes straight to BitmapFactory.decodeFile and into the upload selection, so it must
     * name a readable file, not a content Uri.
     */
    private String leftImageFilePath;
    /**
     * The id is the selection key in DnAlbumListSubAdapter, so two sides sharing an id are
     * selected and unselected together.
     */
    private String leftImageFileId;
    private String centerImageName;
    private String centerImageFilePath;
    private String centerImageFileId;
    private String rightImageName;
    private String rightImageFilePath;
    private String rightImageFileId;

    public void setLeftImageName(String leftImageName) {
        this.leftImageName = leftImageName;
    }

    public String getLeftImageFilePath() {
        return leftImageFilePath;
    }

    public void setLeftImageFilePath(String leftImageFilePath) {
        this.leftImageFilePath = leftImageFilePath;
    }

    public String getLeftImageFileId() {
        return leftImageFileId;
    }

    public void setLeftImageFileId(String leftImageFileId) {
        this.leftImageFileId = leftImageFileId;
    }

    public void setCenterImageName(String centerImageName) {
        this.centerImageName = centerImageName;
    }

    public String getCenterImageFilePath() {
        return centerImageFilePath;
    }

    public void setCenterImageFilePath(String centerImageFilePath) {
        this.centerImageFilePath = centerImageFilePath;
    }

    public String getCenterImageFileId() {
        return centerImageFileId;
    }

    public void setCenterImageFileId(String centerImageFileId) {
        this.centerImageFileId = centerImageFileId;
    }

    public void setRightImageName(String rightImageName) {
        this.rightImageName = rightImageName;
    }

    public String getRightImageFilePath() {
        return rightImageFilePath;
    }

    public void setRightImageFilePath(String rightImageFilePath) {
        this.rightImageFilePath = rightImageFilePath;
    }

    public String getRightImageFileId() {
        return rightImageFileId;
    }

    public void setRightImageFileId(String rightImageFileId) {
        this.rightImageFileId = rightImageFileId;
    }
}
