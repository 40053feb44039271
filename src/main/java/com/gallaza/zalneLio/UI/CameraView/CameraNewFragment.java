/*
 * Runs a document or face capture screen on a Fotoapparat camera preview, with a frame overlay, a
 * shutter button and a results view that has retake and next controls. Most view state flows
 * through the shared CameraViewModel. Click handlers and show() write LiveData values, and
 * observers registered in onActivityCreated apply those values to the views. The camera is built
 * in setupCamera, which runs 200 ms after onStart, and it is stopped 300 ms after onStop. The
 * document type from the view model places the overlay and stores the crop rectangle that
 * showPhoto later applies to the frame taken by CustomFrameProcessor. Tap-to-focus is gated by the
 * shared canFocus flag, which the focus-restore runnable and the next-button observer also change.
 */
package com.gallaza.zalneLio.UI.CameraView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.UI.CustomViews.CustomViewHolder;
import com.gallaza.zalneLio.UI.UIHelpers.BitmapPhotoCropper;
import com.gallaza.zalneLio.UI.UIHelpers.CameraDisplayHelpers;
import com.gallaza.zalneLio.UI.UIHelpers.CameraViewSize;
import com.gallaza.zalneLio.UI.UIHelpers.CustomFrameProcessor;
import com.gallaza.zalneLio.UI.UIHelpers.DpToPixelConverter;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.gallaza.zalneLio.helpers.enums.FontEnum;
import com.zalneLio.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.AntiBandingModeSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment lives across view recreation. View references are set in onCreateView and nulled in
 * onDestroyView, while the camera, frame processor, crop values and document type stay on the
 * fragment instance.
 */
public class CameraNewFragment extends Fragment {

    /** Notifies the host when the camera fragment is closed **/
    public interface OnCameraClosedFragment {
        /**
         * onBackPressed passes true; no other call in this class invokes this method.
         */
        void onCameraNewFragmentClosed(boolean manual);
    }
    /** Host listener, set in onAttach **/
    private OnCameraClosedFragment mFragmentClosedListener;

    public static final String TAG = CameraNewFragment.class.getSimpleName();

    /**
     * Each kind of delayed task gets its own Handler, in this order: shutter delay, retake delay,
     * next delay, camera setup, focus restore and camera stop. Calling
     * removeCallbacksAndMessages(null) on one of them then cancels only that kind of task.
     */
    private Handler takePictureHandler = new Handler();
    private Handler recreateButtonHandler = new Handler();
    private Handler nextButtonHandler = new Handler();
    private Handler fotoapparatSetupHandler = new Handler();
    private Handler autoFocusHandler = new Handler();
    private Handler stopCameraHandler = new Handler();


    /**
     * Posted 3000 ms after a tap-to-focus has switched the camera to auto focus. It asks for the
     * current parameters asynchronously. When they arrive, it switches back to the first supported
     * of continuous picture or continuous video focus and sets canFocus to true, which allows the
     * next tap. If fotoapparat has been nulled, or the parameters come back null, nothing changes.
     */
    Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            if (fotoapparat != null) {
                fotoapparat.getCurrentParameters().whenDone(parameters -> {
                    if (parameters != null) {
                        if ((!parameters.getFocusMode().equals(FocusMode.ContinuousFocusPicture.INSTANCE)
                                || !parameters.getFocusMode().equals(FocusMode.ContinuousFocusVideo.INSTANCE))) {

                            if (fotoapparat != null) {
                                // Checked again inside the callback because onStop's delayed stop
                                // may have nulled the camera between the request and the answer.
                                fotoapparat.updateConfiguration(UpdateConfiguration.builder().focusMode(
                                        SelectorsKt.firstAvailable(
                                                FocusModeSelectorsKt.continuousFocusPicture(),
                                                FocusModeSelectorsKt.continuousFocusVideo()
                                        ))
                                        .build());
                                canFocus.set(true);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Shared between the UI-thread touch and click handlers and the asynchronous parameter
     * callbacks. True means a tap may start a focus cycle. setupFocus clears it, focusRunnable
     * sets it again, and the next-button observer holds it false while a result is on screen.
     */
    AtomicBoolean canFocus = new AtomicBoolean(true);

    ImageView backImage;
    CameraView cameraView;
    /**
     * Null until setupCamera runs, and null again after the delayed stop from onStop. Each use in
     * this class checks it for null first.
     */
    public Fotoapparat fotoapparat;

    private View rootView;

    private ImageView imageView;
    /**
     * Receives preview frames and produces the picture in takePicture. onStop sets it to null and
     * onStart rebuilds it before posting setupCamera, so a newly built camera gets the current
     * instance.
     */
    private CustomFrameProcessor frameProcessor;

    ConstraintLayout imageViewResultConstraintLayout;
    private ImageView imageViewFullScreenResult;

    /**
     * Built by setFotoapparatCameraSettins and passed to switchTo when the lens changes on a
     * running camera.
     */
    private CameraConfiguration cameraConfiguration;
    private AppCompatImageButton takePictureButton;
    CameraViewModel cameraViewModel;

    /**
     * These four fields hold the crop rectangle in parent-layout pixels. setupValuesForCropping
     * writes them, and showPhoto passes them to the cropper as the left, top, right and bottom of
     * a RectF. Only ID card and passport layouts set them; other types keep the previous values,
     * which are zero at first.
     */
    private int widthOfImage;
    private int heightOfImage;
    private int xCoordinateOfWidthStart;
    private int yCoordinateOfHeightStart;
    private RelativeLayout customShapes;

    /**
     * Frame rectangle computed by determineValuesForDocument. The custom shape draws it, and
     * show() reuses it to size the result image.
     */
    private int rectangleLeft;
    private int rectangleTop;
    private int rectangleRight;
    private int rectangleBottom;
    /**
     * Padding in dp around the frame, converted to pixels by DpToPixelConverter each time it is
     * used.
     */
    private final int rectangeMargin;

    private ImageView imageViewResult;
    private Button retakeButton;
    private Button nextButton;

    /**
     * Last non-null document type from the view model. It is used for cropping, for showing the
     * result and for retaking the same document.
     */
    DocumentType currentDocumentType;

    TextView documentTitleTutorial;
    private TextView imageViewResultTitle;
    TextView backTextView;

    ConstraintLayout imageInfoLayout;

    CustomFrameProcessor.OnPictureListener onPictureListener;

    private FocusView customFocusView;

    /**
     * Lens choice mirrored from the view model and read by setCameraSettings and setupCamera. It
     * stays on the back lens until the view model holds a value.
     */
    private boolean isBackCamera = true;

    public CameraNewFragment(){
        rectangeMargin = 5;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Enables AppCompat vector drawables from resources before this fragment's layout is
        // inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        // Runs only on a fresh start. After recreation frameProcessor stays null here, and onStart
        // builds it before the camera is set up.
        if(savedInstanceState == null){
            if (getActivity() != null) {
                frameProcessor = new CustomFrameProcessor(requireActivity());
            }
            setFotoapparatCameraSettins(frameProcessor);
        }

        // Scoped to the activity, so the same CameraViewModel instance is shared with the host and
        // with any other fragment of that activity.
        cameraViewModel = ViewModelProviders.of(getActivity()).get(CameraViewModel.class);
        // Observed with the fragment itself as owner, so the registration survives view
        // recreation. A null value is ignored; a real value updates isBackCamera and switches the
        // lens of a running camera.
        cameraViewModel.getIsBackFotoapparatCamera().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    isBackCamera = aBoolean;
                    setCameraSettings();
                }
            }
        });

        // Applies a value the view model already holds right away. setCameraSettings does nothing
        // until fotoapparat exists, and setupCamera reads isBackCamera when it builds the camera.
        if(cameraViewModel.getIsBackFotoapparatCamera().getValue() != null){
            isBackCamera = cameraViewModel.getIsBackFotoapparatCamera().getValue();
            setCameraSettings();
        }
    }

    /**
     * Rebuilds the configuration and switches the running camera to the chosen lens. Without a
     * camera, only the isBackCamera field matters, and it is used by the next setupCamera.
     */
    private void setCameraSettings() {
        if(fotoapparat != null) {
            setFotoapparatCameraSettins(frameProcessor);
            fotoapparat.switchTo(isBackCamera ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front(), cameraConfiguration);
        }
    }

    /**
     * Each firstAvailable list is tried in order and the first option the device supports wins.
     * For example, antibanding falls back from auto to 60 Hz, then 50 Hz, then none. Preview fps
     * and sensor sensitivity take the highest values the camera offers.
     */
    private void setFotoapparatCameraSettins(FrameProcessor frameProcessor) {
        cameraConfiguration = CameraConfiguration.builder()
                .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
                .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
                .frameProcessor(frameProcessor)
                .antiBandingMode(SelectorsKt.firstAvailable(
                        AntiBandingModeSelectorsKt.auto(),
                        AntiBandingModeSelectorsKt.hz60(),
                        AntiBandingModeSelectorsKt.hz50(),
                        AntiBandingModeSelectorsKt.none()
                ))
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusPicture(),
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .build();
    }

    /**
     * Must run right after inflation. Later code dereferences several of these fields without null
     * checks, for example retakeButton, nextButton and cameraView in the observers.
     */
    private void initializeUI(View rootView) {
        cameraView = rootView.findViewById(R.id.cameraView);
        imageInfoLayout = rootView.findViewById(R.id.showImageLayout);
        documentTitleTutorial = rootView.findViewById(R.id.showedDocumentTitle);
        imageViewResultTitle = rootView.findViewById(R.id.showedDocumentTitle1);
        takePictureButton = rootView.findViewById(R.id.takePictureButton);
        backImage = rootView.findViewById(R.id.backImage);
        customShapes = rootView.findViewById(R.id.custom_shapes);
        imageView = rootView.findViewById(R.id.imageView);
        backTextView = rootView.findViewById(R.id.back_text_view);
        imageViewFullScreenResult = rootView.findViewById(R.id.imageViewFullScreenResult);

        retakeButton = rootView.findViewById(R.id.recreateButton);
        imageViewResult = rootView.findViewById(R.id.imageViewResult);
        nextButton = rootView.findViewById(R.id.nextButton);
        imageViewResultConstraintLayout = rootView.findViewById(R.id.results_background);
        customFocusView = rootView.findViewById(R.id.custom_focus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container. rootView is kept so setupDocumentView can
        // read its size.
        rootView = inflater.inflate(R.layout.fragment_camera_preview, container, false);
        initializeUI(rootView);
        return rootView;
    }

    /**
     * Observed with the view lifecycle as owner. A null document type is ignored, so the previous title
     * and frame stay.
     */
    private void observeDocumentType() {
        cameraViewModel.getDocumentTypeMutableLiveData().observe(getViewLifecycleOwner(), new Observer<DocumentType>() {
            @Override
            public void onChanged(DocumentType documentType) {
                if(documentType != null) {
                    setupDocumentTitle(documentType);
                    setupDocumentView(documentType);
                }else{

                }
            }
        });
    }

    /**
     * Stores the type for the later crop, result and retake steps, then shows its title string.
     */
    private void setupDocumentTitle(DocumentType documentType) {
        currentDocumentType = documentType;
        Integer documentTitle = setupTitles(documentType);
        if(documentTitleTutorial != null) {
            documentTitleTutorial.setText(documentTitle);
        }
    }


    private void observeUI() {
        cameraViewModel.getDocumentTutorialTitleColorMutableLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String color) {

            }
        });

        cameraViewModel.getImageViewResultTitleColorMutableLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String color) {

            }
        });

        // show() passes the document type to the view model, which publishes the text this
        // observer puts into the result title.
        cameraViewModel.getImageViewResultTitleMutableLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String imageViewResultTitle) {
                if(CameraNewFragment.this.imageViewResultTitle != null) {
                    CameraNewFragment.this.imageViewResultTitle.setText(imageViewResultTitle);
                }
            }
        });

        // The Boolean observers below share one pattern: null is ignored, true makes the view
        // VISIBLE, and false makes it INVISIBLE, so the view keeps its layout space.
        cameraViewModel.getImageViewResult().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    if(imageViewResult != null) {
                        imageViewResult.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        });

        cameraViewModel.getImageViewResultFullSize().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    if(imageViewFullScreenResult != null) {
                        imageViewFullScreenResult.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        });

        cameraViewModel.getRecreateButtonVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    retakeButton.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        cameraViewModel.getShowImageLayoutVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    if(imageInfoLayout != null) {
                        imageInfoLayout.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        });

        // One flag drives both titles in opposite directions. True shows the tutorial title and
        // hides the result title, and false does the reverse. For example, show() sets it false
        // once a photo is displayed.
        cameraViewModel.getDocumentTutorialTitleVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    if(imageViewResultTitle != null) {
                        imageViewResultTitle.setVisibility(!aBoolean ? View.VISIBLE : View.INVISIBLE);
                    }

                    if(documentTitleTutorial != null) {
                        documentTitleTutorial.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        });

        // True means a result is on screen. For a rectangle frame, the back arrow takes the
        // results tint and the frame's transparent background is hidden; for an oval, the arrow
        // keeps the preview tint. canFocus is set to the opposite of the flag, so taps cannot
        // refocus over a result. If the shape container has no child, the method returns early and
        // leaves canFocus and the next button unchanged.
        cameraViewModel.getNextButtonVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    View customShape = getCustomShape();
                    if (customShape == null) return;

                    if(customShape instanceof CustomViewHolder){
                        CustomViewHolder customViewHolder = (CustomViewHolder) customShape;
                        if(customViewHolder.getShouldDrawRectangle()) {
                            DrawableCompat.setTint(
                                    backImage.getDrawable(),
                                    ContextCompat.getColor(getActivity(), aBoolean ? R.color.gallazaCameraBackArrowResultsColor :R.color.gallazaCameraBackArrowPreviewColor)
                            );

                            // Passes the inverse flag, so the transparent background shows during
                            // preview and is hidden over a result.
                            customViewHolder.changeTransparentBackgroundVisibility(!aBoolean);
                            customViewHolder.invalidate();
                        }else if(customViewHolder.getShouldDrawOval()) {
                            DrawableCompat.setTint(
                                    backImage.getDrawable(),
                                    ContextCompat.getColor(getActivity(), R.color.gallazaCameraBackArrowPreviewColor)
                            );
                        }
                    }
                    canFocus.set(!aBoolean);

                    nextButton.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);

                }
            }
        });

        cameraViewModel.getActionButtonVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    takePictureButton.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                }

            }
        });

        // Shows or hides the cut-out image view whose margins setupImageViewWithScalledImage sets.
        cameraViewModel.getCropShapeImageView().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    imageView.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                }

            }
        });

        cameraViewModel.getCameraViewVisibility().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean == null){

                }else{
                    cameraView.setVisibility(aBoolean ? View.VISIBLE : View.INVISIBLE);
                }

            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Positions the frame for the given type. For any type other than FACE_PHOTO, it waits for the
     * next global layout so rootView has real sizes, then removes its listener so the work runs
     * once. For FACE_PHOTO it reads the sizes immediately. A null visible area leads to
     * setupImageView. Otherwise the area's left and top are turned into fractions of the view,
     * e.g. rect.left 108 on a 1080 px width gives 0.1.
     */
    public void setupDocumentView(DocumentType documentType) {
        if(documentType != DocumentType.FACE_PHOTO) {

            customFocusView.setVisibility(View.VISIBLE);

            if(imageViewResultTitle != null) {
                imageViewResultTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gallazaCameraResultsTitle));
            }

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if(rootView != null) {
                                int viewWidth = rootView.getWidth();
                                int viewHeight = rootView.getHeight();
                                // A null type reaches this branch because it differs from
                                // FACE_PHOTO. In that case a fixed proportion value is used
                                // instead of the type's own.
                                RectF rect = CameraDisplayHelpers.getVisibleArea(viewWidth, viewHeight, documentType != null ? documentType.getProportions() : 1.5789474248886108);
                                if (rect == null){
                                    setupImageView(documentType);
                                } else {
                                    // rect.left is a float, so the division is done in floating
                                    // point and keeps the fraction rather than truncating it to
                                    // zero.
                                    double widthToVisibleArea = rect.left / viewWidth;
                                    double heightToVisibleArea = rect.top / viewHeight;

                                    if (imageView != null) {

                                            setupImageViewWithScalledImage(widthToVisibleArea, heightToVisibleArea, documentType);
                                    }
                                }

                                // Removing the listener keeps this a one-shot layout pass. The API
                                // check picks the newer name of the same removal method on
                                // JELLY_BEAN and later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }

                    });
        }else {

            customFocusView.setVisibility(View.VISIBLE);
            if(imageViewResultTitle != null) {
                imageViewResultTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.gallazaCameraInformationTitle));
            }
            // Read without waiting for layout, so these are the current measured sizes, and they
            // are zero if the view has not been laid out yet.
            int viewWidth = rootView.getWidth();
            int viewHeight = rootView.getHeight();
            RectF rect = CameraDisplayHelpers.getVisibleArea(viewWidth, viewHeight, documentType != null ? documentType.getProportions() : 1.5789474248886108);
            if (rect == null) {
                setupImageView(documentType);
            } else {
                double widthToVisibleArea = rect.left / viewWidth;
                double heightToVisibleArea = rect.top / viewHeight;

                if (imageView != null) {
                    setupImageViewWithScalledImage(widthToVisibleArea, heightToVisibleArea, documentType);
                }

            }
        }


    }

    /**
     * Handles only ID card front, ID card back and passport; other types leave the image view and
     * frame as they are. The fractions become pixel margins of the parent, e.g. 0.1 of 1080 px
     * gives 108 px left and right. The same margins then feed the frame rectangle and the crop
     * values. If the shape container is empty, the method returns before the crop values are
     * updated.
     */
    private void setupImageViewWithScalledImage(double widthToVisibleArea,
                                                double heightToVisibleArea,
                                                DocumentType documentType) {

        if (documentType == DocumentType.ID_CARD_FRONT
                || documentType == DocumentType.PASSPORT
                || documentType == DocumentType.ID_CARD_BACK) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
            ConstraintLayout constraintLayout = (ConstraintLayout)imageView.getParent();
            int parentWidth = constraintLayout.getWidth();
            int parentHeight = constraintLayout.getHeight();

            // The int cast truncates. For example, 1080 * 0.0999 = 107.89 becomes 107, and 1920 *
            // 0.3125 gives exactly 600.
            int leftMargin = (int)(constraintLayout.getWidth() * widthToVisibleArea);
            int topMargin = (int)(constraintLayout.getHeight() * heightToVisibleArea);
            params.setMargins(leftMargin, topMargin, leftMargin, topMargin);
            imageView.setLayoutParams(params);

            View customShape = getCustomShape();
            if (customShape == null) return;

            if(customShape instanceof CustomViewHolder) {
                CustomViewHolder customViewHolder = (CustomViewHolder) customShape;
                // Must run before setValuesForRectangle, because it fills the rectangle fields
                // that call reads.
                determineValuesForDocument(parentWidth, parentHeight, leftMargin, topMargin);
                customViewHolder.setValuesForRectangle(rectangleLeft, rectangleTop, rectangleRight, rectangleBottom);
                customViewHolder.invalidate();
            }

            setupValuesForCropping(topMargin, leftMargin, parentHeight, parentWidth);
        }
    }

    /**
     * Builds a band as wide as the parent whose top and bottom lie leftMargin beyond the frame's
     * vertical margins. Example: with topMargin 600, leftMargin 100 and parentHeight 1920, y is
     * 500 and height is 1920 - 1200 + 200 = 920. x is 0 and width is the full parent width, e.g.
     * 1080.
     */
    private void setupValuesForCropping(int topMarginImage, int leftMarginImage, int parentHeight, int parentWidth) {
        yCoordinateOfHeightStart = topMarginImage - leftMarginImage;
        heightOfImage = parentHeight - (topMarginImage * 2) + (leftMarginImage * 2);
        widthOfImage = parentWidth;
        xCoordinateOfWidthStart = 0;
    }

    /**
     * Turns the margins into the frame rectangle, widened by rectangeMargin on every side. Take a
     * 1080 x 1920 parent, margins 100 and 600, and dpToPx(5) returning 15. Then left = 1080 - 100
     * + 15 = 995, right = 100 - 15 = 85, bottom = 1920 - 600 + 15 = 1335 and top = 600 - 15 = 585.
     * The swap gives left 85 and right 995. Top and bottom are not swapped, so their order depends
     * on topMargin being under half the height.
     */
    private void determineValuesForDocument(int viewWidth, int viewHeight, int leftMargin, int topMargin) {
        rectangleLeft = viewWidth - leftMargin + DpToPixelConverter.dpToPx(rectangeMargin);
        rectangleRight = leftMargin - DpToPixelConverter.dpToPx(rectangeMargin);
        rectangleBottom = viewHeight - topMargin + DpToPixelConverter.dpToPx(rectangeMargin);
        rectangleTop = topMargin - DpToPixelConverter.dpToPx(rectangeMargin);

        if(rectangleLeft > rectangleRight) {
            int saveLeft = rectangleLeft;
            rectangleLeft = rectangleRight;
            rectangleRight = saveLeft;
        }
    }

    /**
     * Returns the first child of the shape container, which is used as the frame overlay. Returns
     * null when the container or its first child is missing.
     */
    private View getCustomShape() {
        if(customShapes != null) {
            if(customShapes.getChildAt(0) != null) {
                return customShapes.getChildAt(0);
            }
            return null;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The close listener is taken from the host context only when it implements
        // OnCameraClosedFragment; otherwise it stays null.
        if (context instanceof OnCameraClosedFragment) {
            mFragmentClosedListener = (OnCameraClosedFragment) context;
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Drops the host reference so a detached fragment does not keep the activity.
        super.onDetach();
        if (mFragmentClosedListener != null) {
            mFragmentClosedListener = null;
        }
    }

    /**
     * Listeners and observers are set up here, after the views from onCreateView exist, with the
     * view lifecycle as owner.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pictureButtonOnClickListener();

        // The font is applied only when the SDK settings exist; otherwise the layout's own
        // typefaces stay.
        if (GallazaController.getInstance().getSettings() != null  ){

            Typeface defaultBoldFont = GallazaController.getInstance().getSettings().getGallazaFont(FontEnum.DEFAULT_BOLD);

            backTextView.setTypeface(defaultBoldFont);
            imageViewResultTitle.setTypeface(defaultBoldFont);
            documentTitleTutorial.setTypeface(defaultBoldFont);
            nextButton.setTypeface(defaultBoldFont);
            retakeButton.setTypeface(defaultBoldFont);

        }

        // Returning true consumes the touch while canFocus is false. That blocks the click handler
        // in setupFocus during a focus cycle and while a result is shown. With canFocus true,
        // every branch returns false and the event goes on to click handling.
        customFocusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canFocus.get()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (cameraViewModel.getNextButtonVisibility().getValue() != null
                                &&(cameraViewModel.getNextButtonVisibility().getValue()
                                || canFocus.get())) {
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        });

        // Installs the tap-to-focus click handler that the touch listener above lets through.
        setupFocus();

        // Both back controls report a manual close to the host through onBackPressed.
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Registered with the view lifecycle owner, so each new view gets fresh observers and the
        // old ones end with the old view. Values the LiveData already holds are delivered once the
        // view lifecycle is started.
        observeUI();
        observeButtonsAvailability();
        observeDocumentType();
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intentionally empty: consumes clicks on the preview
            }
        });
    }

    /**
     * Button enabled state comes from these observers. Click handlers disable buttons by writing
     * these LiveData values, not by touching the views.
     */
    private void observeButtonsAvailability() {
        cameraViewModel.getNextButtonAvailability().observe(getViewLifecycleOwner(), aBoolean -> {
            if(aBoolean != null){
                nextButton.setEnabled(aBoolean);
            }
        });
        cameraViewModel.getRecreateButtonAvailability().observe(getViewLifecycleOwner(), aBoolean -> {
            if(aBoolean != null){
                retakeButton.setEnabled(aBoolean);
            }
        });
        cameraViewModel.getTakePictureButtonAvailability().observe(getViewLifecycleOwner(), aBoolean -> {
            if(aBoolean != null){
                takePictureButton.setEnabled(aBoolean);
            }
        });
    }


    /**
     * A tap starts a focus cycle. canFocus is cleared before the asynchronous parameter query, so
     * repeated taps are ignored. If the camera is not in auto focus, it is switched to auto focus.
     * In either case focusRunnable is posted once, 3000 ms later, to restore continuous focus and
     * allow the next tap. A null parameter answer re-enables tapping at once.
     */
    private void setupFocus() {
        customFocusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canFocus.get()) {
                    if (fotoapparat != null) {
                        canFocus.set(false);
                        fotoapparat.getCurrentParameters().whenDone(new WhenDoneListener<CameraParameters>() {
                            @Override
                            public void whenDone(@Nullable CameraParameters cameraParameters) {
                                if (cameraParameters != null) {
                                    if (!cameraParameters.getFocusMode().equals(FocusMode.Auto.INSTANCE)) {
                                        if (fotoapparat != null) {
                                            fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                                                    .focusMode(SelectorsKt.firstAvailable(
                                                            FocusModeSelectorsKt.autoFocus()
                                                    ))
                                                    .build());
                                            if (autoFocusHandler != null && focusRunnable != null) {
                                                autoFocusHandler.postDelayed(focusRunnable, 3000);
                                            }
                                        }
                                    }
                                    if (cameraParameters.getFocusMode().equals(FocusMode.Auto.INSTANCE)) {
                                        if (autoFocusHandler != null && focusRunnable != null) {
                                            autoFocusHandler.postDelayed(focusRunnable, 3000);
                                        }
                                    }
                                } else {
                                    canFocus.set(true);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fallback when no visible area was computed. The image view's margins are set to the full
     * parent width and height, and for FACE_PHOTO the frame overlay is switched to an oval.
     */
    private void setupImageView(DocumentType documentType) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
        ConstraintLayout constraintLayout = (ConstraintLayout)imageView.getParent();
        int parentWidth = constraintLayout.getWidth();
        int parentHeight = constraintLayout.getHeight();
        params.setMargins(parentWidth, parentHeight, parentWidth, parentHeight);
        imageView.setLayoutParams(params);

        if (documentType == DocumentType.FACE_PHOTO) {
            View customShape = getCustomShape();
            if (customShape == null) return;

            if(customShape instanceof CustomViewHolder) {
                CustomViewHolder customViewHolder = (CustomViewHolder) customShape;
                customViewHolder.drawOval();
                customViewHolder.invalidate();
            }
        }
    }

    /**
     * Disables all three buttons through the view model first, so another tap cannot start a
     * second capture during the delay. The capture is skipped if the fragment has lost its
     * activity by the time the delay ends. onDestroyView cancels this post.
     */
    private void pictureButtonOnClickListener() {

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraViewModel.setNextButtonAvailability(false);
                cameraViewModel.setRecreateButtonAvailability(false);
                cameraViewModel.setTakePictureButtonAvailability(false);

                takePictureHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            takePicture();
                        }
                    }
                }, BUTTON_DELAY_FOR_UX);
            }
        });

    }

    /**
     * Asks the frame processor for a picture, and only while a camera exists. The listener wraps
     * the bitmap and its rotation into a BitmapPhoto and hands it to showPhoto.
     */
    public void takePicture(){
        if(fotoapparat != null) {
            frameProcessor.takePicture(new CustomFrameProcessor.OnPictureListener() {
                @Override
                public void OnPictureTaken(Bitmap bitmap, int rotate, String cropData) {
                    final BitmapPhoto bitmapPhoto = new BitmapPhoto(bitmap, rotate);
                    showPhoto(bitmapPhoto);
                }
            });
        }
    }

    /**
     * Delay in ms before a button action runs; the shutter, retake and next handlers all use it.
     */
    private long BUTTON_DELAY_FOR_UX = 200;

    /**
     * Size of the live preview view, passed to the cropper together with the crop rectangle
     * measured in layout pixels.
     */
    public CameraViewSize getCameraPreviewSize(){
        return new CameraViewSize(cameraView.getWidth(), cameraView.getHeight());
    }

    /**
     * The work is moved to the UI thread because it reads view sizes and drives view updates. The
     * crop fields and currentDocumentType are read when the runnable runs, not when the photo was
     * taken. Nothing is posted once cameraView has been nulled.
     */
    public void showPhoto(BitmapPhoto bitmapPhoto) {
        if(cameraView != null){
            requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            Bitmap bitmap = BitmapPhotoCropper.cropPhotoWithPaddings(bitmapPhoto,
                                        getCameraPreviewSize(), new RectF(xCoordinateOfWidthStart, yCoordinateOfHeightStart,
                                                widthOfImage, heightOfImage), currentDocumentType);
                                show(bitmap, currentDocumentType);
                            }
                        });
                        }
    }

    /**
     * Switches the screen to result mode. FACE_PHOTO shows the bitmap full screen. Other types
     * show it in imageViewResult sized to the frame rectangle, e.g. 995 - 85 = 910 by 1335 - 585 =
     * 750 px. The view model then hides the tutorial title and shutter and shows and enables
     * retake and next. New retake and next listeners replace the older ones, so each holds the
     * bitmap of this result.
     */
    public void show(Bitmap bitmap, DocumentType currentDocument) {
        cameraViewModel.setShowImageLayoutVisibility(true);
        cameraViewModel.setImageViewResultTitleMutableLiveData(currentDocument);

        if (currentDocument == DocumentType.FACE_PHOTO) {
            if(imageViewFullScreenResult != null) {
                cameraViewModel.setImageViewResultFullSize(true);
                imageViewFullScreenResult.setImageBitmap(bitmap);
            }
        } else {
            cameraViewModel.setImageViewResult(true);

            if (imageViewResult != null) {
                ViewGroup.LayoutParams paramsForImageView = imageViewResult.getLayoutParams();
                paramsForImageView.width = rectangleRight - rectangleLeft;
                paramsForImageView.height = rectangleBottom - rectangleTop;
                imageViewResult.setLayoutParams(paramsForImageView);
                imageViewResult.setImageBitmap(bitmap);
            }

        }

        cameraViewModel.setDocumentTutorialTitleVisibility(false);
        cameraViewModel.setActionButtonVisibility(false);
        cameraViewModel.setRecreateButtonVisibility(true);
        cameraViewModel.setNextButtonAvailability(true);
        cameraViewModel.setRecreateButtonAvailability(true);
        cameraViewModel.setNextButtonVisibility(true);

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-enables the shutter at once, but waits BUTTON_DELAY_FOR_UX before freeing
                // this bitmap and asking the view model for the same document again.
                cameraViewModel.setNextButtonAvailability(false);
                cameraViewModel.setRecreateButtonAvailability(false);
                cameraViewModel.setTakePictureButtonAvailability(true);
                recreateButtonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(!bitmap.isRecycled()){
                            bitmap.recycle();
                        }

                        recreateImage();
                    }
                }, BUTTON_DELAY_FOR_UX);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moving on hands the bitmap to the view model instead of recycling it.
                cameraViewModel.setNextButtonAvailability(false);
                cameraViewModel.setRecreateButtonAvailability(false);
                cameraViewModel.setTakePictureButtonAvailability(true);
                nextButtonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextStep(bitmap);
                    }
                }, BUTTON_DELAY_FOR_UX);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    public void nextStep(Bitmap bitmap){
        cameraViewModel.setupNewDocument(bitmap);
    }

    /**
     * Asks the view model to change to the current document type again, passing true, for a new
     * shot.
     */
    public void recreateImage(){
        cameraViewModel.changeDocument(currentDocumentType, true);
    }

    /**
     * Maps the document types to their title string resources. It is called only with a non-null
     * type from the document-type observer; a switch on null would throw.
     */
    private Integer setupTitles(DocumentType documentType) {
        switch (documentType) {
            case PASSPORT:
                return R.string.document_type_text;
            case ID_CARD_FRONT:
                return R.string.document_type_id_card_front;
            case ID_CARD_BACK:
                return R.string.document_type_id_card_back;
            case FACE_PHOTO:
                return R.string.document_face_photo;
            default:
                return -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onStop() {
        super.onStop();

        // The frame processor is dropped at once and rebuilt in onStart.
        if(frameProcessor != null) {
            frameProcessor = null;
        }

        // The camera stop is delayed 300 ms on stopCameraHandler. If onStart comes first, it
        // cancels this post and stops the camera itself.
        if(fotoapparat != null) {
            stopCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fotoapparat != null) {
                        fotoapparat.stop();
                        fotoapparat = null;
                    }
                }
            }, 300);
        }
    }

    /**
     * The camera is built 200 ms after onStart; a camera whose delayed stop from onStop is still
     * pending is stopped first. The setup runnable is cancelled in onDestroyView.
     */
    @Override
    public void onStart() {
        super.onStart();


        FragmentActivity activity = getActivity();
        if(isAdded() && activity != null) {
            // Rebuilt here because onStop dropped it. On a first start, onCreate has already made
            // one, which is kept.
            if (frameProcessor == null) {
                frameProcessor = new CustomFrameProcessor(requireActivity());
            }
            // A non-null fotoapparat here means the delayed stop from onStop has not run yet. It is
            // cancelled and the camera stopped now, so a new one is built below.
            if (fotoapparat != null) {
                stopCameraHandler.removeCallbacksAndMessages(null);
                fotoapparat.stop();
                fotoapparat = null;
            }
            fotoapparatSetupHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setupCamera();
                                                    }
                                                }, 200
            );
        }


    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every view reference so the fragment does not hold the old hierarchy while its
        // view is gone. Code that can run later must check these for null or run only while a view
        // exists.
        backTextView = null;
        backImage = null;
        imageViewFullScreenResult = null;
        imageViewResult = null;
        imageInfoLayout = null;
        cameraView = null;
        rootView = null;
        imageView = null;
        customFocusView = null;
        documentTitleTutorial = null;
        imageViewResultTitle = null;
        nextButton = null;
        retakeButton = null;
        takePictureButton = null;

        // Child views are removed from the shape container by index before its reference is
        // dropped.
        if(customShapes != null) {
            for (int i = 0; i < customShapes.getChildCount(); i++) {
                if (customShapes.getChildAt(i) != null) {
                    customShapes.removeViewAt(i);
                }
            }
            customShapes = null;
        }

        // Cancels the pending shutter, retake, next and camera-setup posts so they cannot run
        // against the nulled views.
        takePictureHandler.removeCallbacksAndMessages(null);
        recreateButtonHandler.removeCallbacksAndMessages(null);
        nextButtonHandler.removeCallbacksAndMessages(null);
        fotoapparatSetupHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds and starts the camera in cameraView with center-crop scaling and the highest preview
     * and photo resolutions. The lens comes from isBackCamera, and focus is the first supported of
     * continuous picture, continuous video, auto and fixed. Preview frames feed frameProcessor,
     * which later supplies the picture, and customFocusView shows focus feedback. It runs only
     * while the fragment is added to an activity.
     */
    public void setupCamera() {
        FragmentActivity activity = getActivity();
        if(isAdded() && activity != null) {
            fotoapparat = Fotoapparat.with(getActivity())
                    .into(cameraView)
                    .previewScaleType(ScaleType.CenterCrop)
                    .previewResolution(ResolutionSelectorsKt.highestResolution())
                    .lensPosition(isBackCamera ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front())
                    .focusMode(SelectorsKt.firstAvailable(
                            FocusModeSelectorsKt.continuousFocusPicture(),
                            FocusModeSelectorsKt.continuousFocusVideo(),
                            FocusModeSelectorsKt.autoFocus(),
                            FocusModeSelectorsKt.fixed()
                    ))
                    .focusView(customFocusView)
                    .photoResolution(ResolutionSelectorsKt.highestResolution())
                    .frameProcessor(frameProcessor)
                    .logger(LoggersKt.logcat())
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(CameraException throwable) {

                        }
                    })
                    .build();
            fotoapparat.start();
        }
    }
     /**
      * Reports a manual close to the host. The listener is set in onAttach only when the host
      * implements OnCameraClosedFragment.
      */
     public void onBackPressed() {
        mFragmentClosedListener.onCameraNewFragmentClosed(true);
    }

    public interface On {
        void onFragmentClosed(boolean manual);
    }
}
