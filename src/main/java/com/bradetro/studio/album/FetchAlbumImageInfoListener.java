/*
 * Callback that hands over the fetched album images as one list.
 */
package com.bradetro.studio.album;

import java.util.List;

public interface FetchAlbumImageInfoListener {
    void onFetchAlbumImageInfo(List<AlbumImageInfoResultObject> results);
}
