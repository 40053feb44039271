// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.result;

import android.graphics.Bitmap;

/**
 * A photo and how far it is rotated from upright.
 */
public class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
