/*
 * A plain holder that CameraViewModel.startProcessing fills once the server accepts the start of
 * processing. It gets one flag per photo, read from the view model's upload map, and success set
 * to true. There are setters only, and any field left unset stays false.
 */
package com.gallaza.zalneLio.SdkResponseModels;

/**
 * Which photos were uploaded before processing started, and whether processing was started.
 */
public class ProcessUploadCompletion {

    private boolean frontIdUploaded;
    private boolean backIdUploaded;
    private boolean passportUploaded;
    private boolean faceImageUploaded;
    private boolean success;

    public void setFrontIdUploaded(boolean frontIdUploaded) {
        this.frontIdUploaded = frontIdUploaded;
    }

    public void setBackIdUploaded(boolean backIdUploaded) {
        this.backIdUploaded = backIdUploaded;
    }

    public void setPassportUploaded(boolean passportUploaded) {
        this.passportUploaded = passportUploaded;
    }

    public void setFaceImageUploaded(boolean faceImageUploaded) {
        this.faceImageUploaded = faceImageUploaded;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
