/*
 * Holds one screen state for document capture: an optional DocumentType plus twelve flags saying
 * which camera, button, image and tutorial views are shown and whether the take-picture button is
 * available. No field has a setter and none is reassigned after a constructor, so values are fixed
 * once built, and callers read them through the is... getters and getDocumentType. Both
 * constructors take the same flags in the same order; only the first also sets the document type.
 */
package com.gallaza.zalneLio.helpers;

import com.gallaza.zalneLio.helpers.enums.DocumentType;

public class DocumentWrapper {
    // document type
    private DocumentType documentType;

    // visible views
    private boolean cameraViewVisibility;
    private boolean nextButtonVisibility;
    private boolean recreateButtonVisibility;
    private boolean actionButtonVisibility;

    private boolean imageInfoLayout;
    private boolean facePhotoVisibility;
    private boolean showImageLayoutVisibility;
    private boolean cropShapeImageViewVisibility;
    private boolean imageViewFullSizeResultVisibility;
    private boolean imageViewResultVisibility;
    private boolean documentTitleTutorialVisibility;
    private boolean takePictureButtonAvailability;

    /**
     * All twelve flags are positional booleans in field-declaration order, so swapping two
     * arguments still compiles and silently shows the wrong views; check the order against the
     * parameter names when adding a state.
     */
    public DocumentWrapper(DocumentType documentType,
                           boolean cameraViewVisibility,
                           boolean nextButtonVisibility,
                           boolean recreateButtonVisibility,
                           boolean actionButtonVisibility,
                           boolean imageInfoLayout, boolean facePhotoVisibility, boolean showImageLayoutVisibility, boolean cropShapeImageViewVisibility,
                           boolean imageViewFullSizeResultVisibility, boolean imageViewResultVisibility, boolean documentTitleTutorialVisibility, boolean takePictureButtonAvailability) {
        // Each argument is copied unchanged with no validation or derivation, so any combination
        // of flags, including all false, is accepted.
        this.documentType = documentType;
        this.cameraViewVisibility = cameraViewVisibility;
        this.nextButtonVisibility = nextButtonVisibility;
        this.recreateButtonVisibility = recreateButtonVisibility;
        this.actionButtonVisibility = actionButtonVisibility;

        this.imageInfoLayout = imageInfoLayout;
        this.facePhotoVisibility = facePhotoVisibility;
        this.showImageLayoutVisibility = showImageLayoutVisibility;
        this.cropShapeImageViewVisibility = cropShapeImageViewVisibility;
        this.imageViewFullSizeResultVisibility = imageViewFullSizeResultVisibility;
        this.imageViewResultVisibility = imageViewResultVisibility;
        this.documentTitleTutorialVisibility = documentTitleTutorialVisibility;
        this.takePictureButtonAvailability = takePictureButtonAvailability;
    }


    /**
     * Same flags in the same order as the first constructor but no type, so documentType stays
     * null for wrappers built this way.
     */
    public DocumentWrapper(boolean cameraViewVisibility,
                           boolean nextButtonVisibility,
                           boolean recreateButtonVisibility,
                           boolean actionButtonVisibility,
                           boolean imageInfoLayout, boolean facePhotoVisibility, boolean showImageLayoutVisibility, boolean cropShapeImageViewVisibility,
                           boolean imageViewFullSizeResultVisibility, boolean imageViewResultVisibility, boolean documentTitleTutorialVisibility, boolean takePictureButtonAvailability) {

        this.cameraViewVisibility = cameraViewVisibility;
        this.nextButtonVisibility = nextButtonVisibility;
        this.recreateButtonVisibility = recreateButtonVisibility;
        this.actionButtonVisibility = actionButtonVisibility;

        this.imageInfoLayout = imageInfoLayout;
        this.facePhotoVisibility = facePhotoVisibility;
        this.showImageLayoutVisibility = showImageLayoutVisibility;
        this.cropShapeImageViewVisibility = cropShapeImageViewVisibility;
        this.imageViewFullSizeResultVisibility = imageViewFullSizeResultVisibility;
        this.imageViewResultVisibility = imageViewResultVisibility;
        this.documentTitleTutorialVisibility = documentTitleTutorialVisibility;
        this.takePictureButtonAvailability = takePictureButtonAvailability;
    }

    public boolean isDocumentTitleTutorialVisibility() {
        return documentTitleTutorialVisibility;
    }

    public boolean isImageViewResultVisibility() {
        return imageViewResultVisibility;
    }

    public boolean isImageViewFullSizeResultVisibility() {
        return imageViewFullSizeResultVisibility;
    }

    public boolean isTakePictureButtonAvailability() {
        return takePictureButtonAvailability;
    }

    public boolean isCropShapeImageViewVisibility() {
        return cropShapeImageViewVisibility;
    }

    public boolean isShowImageLayoutVisibility() {
        return showImageLayoutVisibility;
    }

    /**
     * Null when the wrapper came from the flag-only constructor, so callers must check before
     * using it.
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isCameraViewVisibility() {
        return cameraViewVisibility;
    }

    public boolean isFacePhotoVisibility() {
        return facePhotoVisibility;
    }

    public boolean isNextButtonVisibility() {
        return nextButtonVisibility;
    }

    public boolean isRecreateButtonVisibility() {
        return recreateButtonVisibility;
    }

    public boolean isActionButtonVisibility() {
        return actionButtonVisibility;
    }
}
