/*
 * A plain carrier whose public fields the constructor sets and any code may change later; nothing
 * is checked, so a null path or thumbnailPath passes through as given.
 */
package com.bradetro.studio.album;

/**
 * One album image as the game receives it; the field names are the JSON keys Gson writes.
 */
public class AlbumImageInfoResultObject {
    public long id;
    public String name;
    public String path;
    public long date;
    public long size;
    public String thumbnailPath;

    public AlbumImageInfoResultObject(long id, String name, String path, long date, long size, String thumbnailPath) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.date = date;
        this.size = size;
        this.thumbnailPath = thumbnailPath;
    }
}
