/*
 * Mutable view size that BitmapPhotoCropper uses to scale preview coordinates.
 */
package com.gallaza.zalneLio.UI.UIHelpers;

public class CameraViewSize {
    public int width;
    public int height;

    public CameraViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
