/*
 * Lets the user supply one image, either picked from another app or shot with the camera, and
 * hands its URI to a one-shot listener. getImage first checks the camera permission and, below
 * Android 13, the storage permission, requesting them and returning if either is missing.
 * Otherwise it stores the listener, prepares a timestamped output file for the camera and launches
 * a chooser. onActivityResult resolves the URI from the result data, the stored camera file or the
 * newest media-store image, calls the listener and then clears it. FileItemClick ties a clickable
 * slot to this flow, switching between picking an image and clearing the picked one.
 */
package com.ralnorel.bet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class PicturesProvider extends BaseFragment {
    private static final String LOG_TAG = PicturesProvider.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the chooser's result.
     */
    private static final int SELECT_PICTURE = 923;

    /**
     * Set only while a chooser is open and cleared after each result or launch failure, so a
     * callback is not reused for a later result.
     */
    private PicturesProviderListener listener;
    /**
     * URI the camera was told to write to; a result with null data is taken as a camera capture
     * and answered with this URI.
     */
    private Uri imageFile;

    /**
     * True only when the camera is granted and, below Android 13, external storage writing is
     * granted as well.
     */
    private boolean hadCameraPermission() {
        boolean hasCameraPreview = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // From Android 13 storage can no longer be granted; the photo goes to the app's own files.
        boolean hasPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return hasCameraPreview && hasPermissions;
    }

    /**
     * True if the system suggests explaining either permission, which happens after the user has
     * denied one without blocking further requests.
     */
    private boolean shouldShowCameraMessageRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A null listener is ignored. Without permissions the call only requests them and returns
     * without keeping the listener, so the caller must call again after the grant.
     */
    public void getImage(PicturesProviderListener listener) {
        if (listener == null) {
            return;
        }
        if (!hadCameraPermission()) {
            if (shouldShowCameraMessageRationale()) {
                showMessage("This app needs permission to use the camera");
            }
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 73);
            return;
        }

        try {
            // Stored before launching so onActivityResult can reach it; the catch below resets it
            // if anything after this throws.
            this.listener = listener;
            Intent gallIntent = new Intent();
            gallIntent.setType("image/*");
            gallIntent.setAction(Intent.ACTION_GET_CONTENT);

            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The millisecond timestamp gives each capture its own file name, e.g. image12345.jpg.
            String imgFileName = "image" + System.currentTimeMillis() + ".jpg";
            File imageFile = null;

            // pick where the camera writes its output file
            if (Build.VERSION.SDK_INT < 24) {
                try {
                    // Below API 24 the file is created in internal storage as world-writable so
                    // the camera app can write into it; a failure here is only logged and the path
                    // is still used.
                    getActivity().openFileOutput(imgFileName, Context.MODE_WORLD_WRITEABLE).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imageFile = getActivity().getFileStreamPath(imgFileName);
            } else {
                // this is to store in the App private external files directory
                imageFile = new File(getActivity().getExternalFilesDir(null), imgFileName);
            }

            // From API 24 a file URI may not leave the app, so the camera gets the file provider's.
            this.imageFile = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(imageFile)
                    : FileProvider.getUriForFile(getActivity(), Main.FILE_PROVIDER, imageFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageFile);

            // The gallery pick is the chooser's main intent; the capture intent is added as an
            // extra initial entry so both appear in one list.
            final Intent chooserIntent = Intent.createChooser(gallIntent, getString(R.string.pick_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });
            startActivityForResult(chooserIntent, SELECT_PICTURE);
        } catch (Exception e) {
            this.listener = null;
            e.printStackTrace();
        }
    }

    /**
     * Opens the given URI through Utils using the host activity.
     */
    protected InputStream getInputStreamFromUri(Uri imageUri) {
        return Utils.getInputStreamFromUri(imageUri, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SELECT_PICTURE:
                // too early ?
                if (null == getView()) {
                    // Without a view the result is dropped and the listener released.
                    this.listener = null;
                    return;
                }

                // Any other result code skips the callback; the listener is still released below.
                if (resultCode == Activity.RESULT_OK) {
                    // check if the imageuri was set for a camera capture or for a gallery selection
                    boolean isCamera = (null == data);

                    // A result that carries data is still treated as a camera capture when its
                    // action is ACTION_IMAGE_CAPTURE.
                    if (!isCamera) {
                        String action = data.getAction();
                        isCamera = (null != action) && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }

                    // Camera results use the stored output URI; all others use the returned data
                    // URI, which may be null.
                    Uri imageUri = isCamera ? this.imageFile : (null != data ? data.getData() : null);

                    // fall back to the most recently added image
                    if (null == imageUri) {
                        // Rows are sorted by date added, oldest first, so moveToLast lands on the
                        // newest image.
                        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media.DATE_ADDED, null, MediaStore.Images.Media.DATE_ADDED + " ASC");

                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                // The DATA column value is parsed directly as a URI; if no row is
                                // found imageUri stays null and the listener receives null.
                                imageUri = Uri.parse(filePath);
                            }
                            cursor.close();
                        }
                    }

                    // Read into a local before calling.
                    PicturesProviderListener imageProviderListener = this.listener;
                    if (null != imageProviderListener) {
                        imageProviderListener.onPicture(imageUri);
                    }

                }
                // release the listener
                this.listener = null;
                break;
        }
    }

    /**
     * Callback for one picked image; imageUri can be null when no source gave a URI.
     */
    interface PicturesProviderListener {
        public void onPicture(Uri imageUri);
    }

    /**
     * Toggles an upload slot: a picked URI is stored as a tag on tagHolder under R.string.URI_TAG,
     * the text shows its last path segment and the icon switches between the upload and cancel
     * images.
     */
    static class FileItemClick implements View.OnClickListener {
        /**
         * Weak references keep this handler from holding the fragment and views in memory.
         */
        final WeakReference<ImageView> iconWeak;
        final WeakReference<View> tagHolderWeak;
        final WeakReference<PicturesProvider> providerWeak;
        final WeakReference<TextView> textWeak;

        FileItemClick(final PicturesProvider provider, final View tagHolder, final ImageView icon, final TextView text) {
            this.iconWeak = new WeakReference<>(icon);
            this.tagHolderWeak = new WeakReference<>(tagHolder);
            this.providerWeak = new WeakReference<>(provider);
            this.textWeak = new WeakReference<>(text);
        }

        @Override
        public void onClick(View v) {
            final PicturesProvider provider = providerWeak.get();
            final View tagHolder = tagHolderWeak.get();
            final ImageView icon = iconWeak.get();
            final TextView text = textWeak.get();
            // Does nothing once the fragment, tag holder or icon has been collected.
            if ((null != provider) && (null != tagHolder) && (null != icon)) {
                // A stored URI means the slot is filled, so the click clears the text, tag and
                // icon.
                if ((null != tagHolder) && (null != tagHolder.getTag(R.string.URI_TAG))) {
                    // remove
                    text.setText("");
                    tagHolder.setTag(R.string.URI_TAG, null);
                    icon.setImageResource(R.drawable.acc_reg_take_upload);
                } else {
                    // get
                    provider.getImage(new PicturesProviderListener() {
                        @Override
                        public void onPicture(Uri imageUri) {
                            // If imageUri is null, toString throws and the exception is only
                            // logged, so the text stays unchanged while the tag and icon below are
                            // still set.
                            try {
                                if (provider.getActivity() != null) {
                                    String uriString = imageUri.toString();
                                    int ind = uriString.lastIndexOf("/") + 1;
                                    if (ind > 0 && ind < uriString.length()) {
                                        // last segment
                                        uriString = uriString.substring(ind);
                                    }
                                    text.setText(uriString);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            tagHolder.setTag(R.string.URI_TAG, imageUri);
                            icon.setImageResource(R.drawable.acc_reg_cancel_upload);
                        }
                    });
                }
            }
        }
    }
}
