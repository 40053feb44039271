/*
 * Captures one preview frame on demand: takePicture stores a listener and raises a request flag,
 * and the next process call clears the flag, takes the listener, converts the frame's NV21 data
 * via BitmapPhotoCropper.cropPhoto and passes the bitmap and frame rotation to that listener.
 * Listener, flag and activity reference are static, so every instance shares them.
 */
package com.gallaza.zalneLio.UI.UIHelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentActivity;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomFrameProcessor implements FrameProcessor {
    public interface OnPictureListener {
        void OnPictureTaken(Bitmap croppedBitmap, int rotationDegrees, String di);
    }

    private static OnPictureListener listener;
    private static boolean takePicture = false;
    private static WeakReference<FragmentActivity> weakContext;

    private AtomicBoolean takingPicture = new AtomicBoolean();

    public CustomFrameProcessor(FragmentActivity context) {
        weakContext = new WeakReference<>(context);
    }


    @Override
    public void process(Frame frame) {
        boolean requested;
        OnPictureListener current = null;
        // Reading and clearing flag and listener under one class lock lets only one process call
        // claim a request.
        synchronized (CustomFrameProcessor.class) {
            requested = takePicture;
            takePicture = false;
            if (requested) {
                current = listener;
                listener = null;
            }
        }

        // The request is already consumed, so if the activity was collected the listener is
        // dropped without a callback.
        if (weakContext.get() != null && requested) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            bitmap = BitmapPhotoCropper.cropPhoto(frame.getImage(), frame.getSize().width, frame.getSize().height, weakContext.get());

            if (current != null) {
                current.OnPictureTaken(bitmap, frame.getRotation(), "");
            }
        }

        takingPicture.set(false);
    }


    public void takePicture(OnPictureListener listener) {
        if (!takingPicture.get()) {
            synchronized (CustomFrameProcessor.class) {
                // A second request before a frame arrives replaces the earlier listener, which is
                // then never called.
                CustomFrameProcessor.listener = listener;
                takePicture = true;
            }
        }
    }
}
