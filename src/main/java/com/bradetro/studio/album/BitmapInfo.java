/*
 * An immutable pairing of a bitmap with a width and height fixed at construction. The sizes are
 * stored apart from the bitmap, so nothing forces them to match its own dimensions.
 */
package com.bradetro.studio.album;

import android.graphics.Bitmap;

/**
 * A decoded album bitmap with the image's width and height.
 */
public class BitmapInfo {
    private final Bitmap bitmap;
    private final int width;
    private final int height;

    public BitmapInfo(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
