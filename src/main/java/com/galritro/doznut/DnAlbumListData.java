/*
 * A plain holder that does no checks: every field stays null until its setter is called, and the
 * getters hand back exactly what was set.
 */
package com.galritro.doznut;

/**
 * One photo folder of the album list: its name, newest photo and photo count.
 */
public class DnAlbumListData {
    private String title;
    private Long thumbnailUri;
    private String path;
    private String filePath;
    /**
     * This is a boxed Long, so an unset count reads as null, and unboxing it into a long would
     * throw.
     */
    private Long listFileCnt;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnailUri(Long thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getListFileCnt() {
        return listFileCnt;
    }

    public void setListFileCnt(Long listFileCnt) {
        this.listFileCnt = listFileCnt;
    }
}
