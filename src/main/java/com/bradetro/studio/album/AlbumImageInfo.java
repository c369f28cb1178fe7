/*
 * An immutable value: all four fields are final and set once in the constructor, and the getters
 * return them unchanged. Nothing is checked, so a null name or a zero width or height is kept as
 * given.
 */
package com.bradetro.studio.album;

/**
 * An album image's id, stored size and display name, cached by AlbumUtil for the thumbnail fallback.
 */
public class AlbumImageInfo {
    private final long imageId;
    private final int width;
    private final int height;
    private final String name;

    public AlbumImageInfo(long imageId, int width, int height, String name) {
        this.imageId = imageId;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public long getImageId() {
        return imageId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
