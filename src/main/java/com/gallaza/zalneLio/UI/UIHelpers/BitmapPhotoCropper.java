/*
 * Turns camera images into bitmaps. cropPhotoWithPaddings takes a captured photo, undoes its
 * reported rotation, mirrors face photos, and for other document types maps the on-screen visible
 * rectangle from preview-view coordinates into bitmap pixels to cut out that region. cropPhoto
 * takes a raw NV21 preview frame, compresses it to a full-quality JPEG in memory and decodes it
 * back to a Bitmap, using calculateInSampleSize to pick a power-of-two downsampling factor from
 * the decoded bounds.
 */
package com.gallaza.zalneLio.UI.UIHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.gallaza.zalneLio.helpers.enums.DocumentType;

import io.fotoapparat.result.BitmapPhoto;

import java.io.ByteArrayOutputStream;

public class BitmapPhotoCropper {
    private static final String TAG = BitmapPhotoCropper.class.getSimpleName();

    private static Bitmap bitmap;

    public static Bitmap cropPhotoWithPaddings(BitmapPhoto bitmapPhoto,
                                               CameraViewSize cameraViewSize,
                                               RectF visibleArea,
                                               DocumentType documentType) {
        Bitmap bitmap = bitmapPhoto.bitmap;

        // A photo reporting zero rotation is returned as is: no mirroring and no cropping are
        // applied on that path, even for face photos.
        if (bitmapPhoto.rotationDegrees != 0) {
            int beginColumn = 0;
            int beginRow = 0;
            // Rotating by 360 minus the reported degrees turns the other way; a 90 degree report
            // becomes a 270 degree postRotate.
            int rotation = 360 - bitmapPhoto.rotationDegrees;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();

            matrix.postRotate(rotation);

            if (documentType == DocumentType.FACE_PHOTO) {
                // postScale after postRotate flips the already rotated image horizontally.
                matrix.postScale(-1, 1);
            }

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, beginColumn, beginRow, width, height, matrix, true);

            int croppedWidth = rotatedBitmap.getWidth();
            int croppedHeight = rotatedBitmap.getHeight();

            // Face photos skip cropping and return the full rotated, mirrored bitmap.
            if (documentType == DocumentType.FACE_PHOTO) {
                return rotatedBitmap;
            }

            // Scale factors are view pixels per bitmap pixel; a 1080 wide view over a 2160 wide
            // rotated bitmap gives 0.5, so visibleArea.left 54 becomes column 108.
            double scaleFactorWidth = cameraViewSize.width / (double) croppedWidth;
            double scaleFactorHeight = cameraViewSize.height / (double) croppedHeight;


            // Both outcomes end in the catch: rotatedBitmap holds the cut-out region when
            // createBitmap accepted the bounds, and still holds the whole rotated image when it
            // threw IllegalArgumentException for a region outside the source.
            try {
                beginColumn = (int) (visibleArea.left / scaleFactorWidth);
                beginRow = (int) (visibleArea.top / scaleFactorHeight);

                width = (int) (visibleArea.right / scaleFactorWidth);
                height = (int) (visibleArea.bottom / scaleFactorHeight);


                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, beginColumn, beginRow, width, height);

                throw new IllegalArgumentException();
            } catch (IllegalArgumentException ex) {
                return rotatedBitmap;
            }
        }

        return bitmap;
    }


    public static Bitmap cropPhoto(byte[] data, int length, int height, Context context) {
        // length is the frame width; data must be NV21 bytes for a length by height frame.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, length, height, null);

        ByteArrayOutputStream rectOutputStream = new ByteArrayOutputStream();
        Rect rectangle = new Rect(0, 0, length, height);
        yuvImage.compressToJpeg(rectangle, 100, rectOutputStream);

        byte[] imageBytes = rectOutputStream.toByteArray();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode fills only outWidth and outHeight without allocating pixels, so the
        // sample size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        // The target is the frame's own size, so for a JPEG of the same dimensions the factor is 1
        // and the image decodes at full size.
        options.inSampleSize = calculateInSampleSize(options, length, height);

        options.inJustDecodeBounds = false;
        Bitmap baseBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        return baseBitmap;
    }



    /**
     * Doubles the factor while both halved dimensions, divided by it, still meet the target.
     * Example: 4000x3000 against 1000x750 halves to 2000x1500; factor 1 passes, 2 passes (1000 and
     * 750), 4 fails, so 4 is returned and decodes 1000x750. If neither dimension exceeds the
     * target the result is 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= requiredHeight && (halfWidth / inSampleSize) >= requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
