/*
 * Receives the gallery result as one JSON string.
 */
package com.rallaria.pandora.imagepicker;

public interface AndroidGalleryListener {
    void onCallback(String json);
}
