/*
 * Drives one identification from its start to its end. The activity starts the initial loads
 * (partner info, countries and country by IP), and their successes are merged into one loading
 * map. The screens then start a session, pick a document set and hand over each photo. Each photo
 * is uploaded in the background while the step moves on, and after the last step processing is
 * started and the result is polled. Every server call goes through the inner callback class, which
 * ignores answers once the model is cleared and sends failures into one shared error. The upload
 * map is written from both the main thread and callback threads, so it is guarded by its own lock.
 */
package com.gallaza.zalneLio.ViewModelsCoreLogic;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.Networking.APIService;
import com.gallaza.zalneLio.Networking.Resource;
import com.gallaza.zalneLio.Networking.RetrofitFactory;
import com.gallaza.zalneLio.Networking.RetrofitFactoryUploadingFiles;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.zalneLio.SdkResponseModels.GallazaError;
import com.gallaza.zalneLio.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.zalneLio.SdkResponseModels.PartnerInfoResponse;
import com.gallaza.zalneLio.SdkResponseModels.ProcessUploadCompletion;
import com.gallaza.zalneLio.UI.CountriesSelectionView.Country;
import com.gallaza.zalneLio.UI.MainActivity.CameraPreviewActivity;
import com.gallaza.zalneLio.helpers.DocumentWrapper;
import com.gallaza.zalneLio.helpers.SingleLiveEvent;
import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;
import com.zalneLio.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The SDK's logic, scoped to CameraPreviewActivity and shared with its fragments: the server
 * calls, the document sequence (ID card front, back and face photo, or passport and face photo),
 * the uploads, the start of processing, the polling for the result and the retakes. The screens
 * only mirror the LiveData kept here.
 * <p>
 * Server answers arrive on Retrofit's callback thread, so they are posted; everything the screens
 * call runs on the main thread and sets values directly.
 */
public class CameraViewModel extends AndroidViewModel {

    /**
     * Delay before the first results check after processing starts, and between checks while the
     * server is still processing.
     */
    public static final long CHECKING_RESULTS_POLLING_DELAY = 3000;

    /**
     * Sent as the deviceType form field by setDeviceTypeForAPI.
     */
    private static final String DEVICE_TYPE = "ANDROID";
    /**
     * The quality passed to Bitmap.compress, on its 0 to 100 scale, for every uploaded photo. A
     * higher value gives larger request bodies.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * There are two Retrofit services. Photo uploads go through their own factory's service, and
     * every other call goes through this one.
     */
    private final APIService apiService;
    private final APIService uploadingFilesService;
    /**
     * The handler is bound to the main looper, so result polls run on the main thread. onCleared
     * removes all of them.
     */
    private final Handler resultsCheckingHandler = new Handler(Looper.getMainLooper());
    /**
     * It is volatile because onCleared sets it on the main thread while GallazaCallback reads it
     * on Retrofit's callback thread.
     */
    private volatile boolean isCleared;

    // State written and read by the screens.
    public boolean isRecyclerViewEnabled;
    public boolean checkBoxChecked;
    public boolean check2BoxChecked;
    public boolean countrySelected;

    /**
     * Set to loading when the last photo is handed over. After that it gets one success per polled
     * answer, or an error.
     */
    public final MutableLiveData<Resource<AuthenticationResultResponse>> authneticationResultResponse = new MutableLiveData<>();
    /**
     * Set to loading while startProcessing runs, then to the upload summary or to the error.
     */
    public final MutableLiveData<Resource<ProcessUploadCompletion>> processUploadCompletion = new MutableLiveData<>();
    /**
     * On success it carries the DocumentType that was passed in, so observers know which set the
     * server accepted.
     */
    public final MutableLiveData<Resource<DocumentType>> setDocumentTypeResponseMutableLiveData = new MutableLiveData<>();
    /** Steps the server rejected, in the order they are to be retaken. Changed in place. */
    public final MutableLiveData<List<DocumentType>> retakeDocumentsList = new MutableLiveData<>(new ArrayList<>());
    /** The document chosen from the list: ID_CARD_FRONT or PASSPORT. */
    public final MutableLiveData<DocumentType> currentDocument = new MutableLiveData<>();
    public final MutableLiveData<Boolean> authenticationSuccessForClosing = new MutableLiveData<>();
    public final MutableLiveData<Boolean> optionalResultsCheckingMutableLiveData = new MutableLiveData<>();
    /**
     * Which of the initial loads have succeeded, keyed by CameraPreviewActivity's loading keys:
     * the countries list, the token (accepted when the partner info loads with it) and the first
     * issuing country (found by IP or given in the settings).
     */
    public final MediatorLiveData<Resource<Map<String, Boolean>>> mainLoadingMediatorLiveDara = new MediatorLiveData<>();
    /**
     * Keys are only ever set to true. A load that fails leaves its key absent rather than false.
     */
    private final HashMap<String, Boolean> loadingState = new HashMap<>();

    // Server results.
    private final MutableLiveData<GallazaError> gallazaError = new MutableLiveData<>();
    /**
     * Set by the first error and never reset within this model, so at most one GallazaError is
     * delivered.
     */
    private final AtomicBoolean gallazaErrorPosted = new AtomicBoolean(false);
    private final MutableLiveData<Resource<PartnerInfoResponse>> partnerInfoLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Country>>> countriesListMutableLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Country>>> countriesListForSelectionLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<String>> countryFromIPLiveData = new MutableLiveData<>();
    /**
     * Loading while startSession runs, then success or the error.
     */
    private final MutableLiveData<Resource<Boolean>> initialFragmentClosingLiveData = new MutableLiveData<>();
    /** Upload state per photo: false while uploading or to be retaken, true once uploaded. */
    private final HashMap<DocumentType, Boolean> uploads = new HashMap<>();
    /**
     * Observers receive copies of uploads and never the guarded map itself.
     */
    private final MutableLiveData<HashMap<DocumentType, Boolean>> uploadsFinished = new MutableLiveData<>(new HashMap<>());

    // Initial agreement and country selection.
    private final MutableLiveData<Boolean> addInitialAgreementFragment = new MutableLiveData<>();
    private final MutableLiveData<Boolean> initialAgreementButtonAvailability = new MutableLiveData<>();
    private final MutableLiveData<Boolean> countrySelectionAvailability = new MutableLiveData<>();
    private final MutableLiveData<Country> selectedCountryLiveData = new MutableLiveData<>();
    private final SingleLiveEvent<Boolean> dismissCountryDialog = new SingleLiveEvent<>();

    // Screens.
    private final MutableLiveData<Boolean> addCameraFragment = new MutableLiveData<>();
    private final MutableLiveData<Boolean> authenticationFragmentOpen = new MutableLiveData<>();
    /**
     * true means the back lens and false the front one. changeDocument sets it for each new step.
     */
    private final MutableLiveData<Boolean> isBackFotoapparatCamera = new MutableLiveData<>();

    // Camera screen: the step being photographed and what is shown for it.
    private final MutableLiveData<DocumentType> documentTypeMutableLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> cameraViewVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> cropShapeImageView = new MutableLiveData<>();
    private final MutableLiveData<Boolean> documentTutorialTitleVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> actionButtonVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showImageLayoutVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> imageViewResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> imageViewResultFullSize = new MutableLiveData<>();
    private final MutableLiveData<Boolean> recreateButtonVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> nextButtonVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> nextButtonAvailability = new MutableLiveData<>();
    private final MutableLiveData<Boolean> recreateButtonAvailability = new MutableLiveData<>();
    private final MutableLiveData<Boolean> takePictureButtonAvailability = new MutableLiveData<>();
    private final MutableLiveData<String> imageViewResultTitleMutableLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> documentTutorialTitleColorMutableLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> imageViewResultTitleColorMutableLiveData = new MutableLiveData<>();

    /**
     * The loading map only starts to fill once the activity calls the fetch methods or
     * setFirstIssuingCountry.
     */
    public CameraViewModel(@NonNull Application application) {
        super(application);
        apiService = RetrofitFactory.create();
        uploadingFilesService = RetrofitFactoryUploadingFiles.create();

        // Each source reports under its own key, so the order in which the three loads finish does
        // not matter.
        mainLoadingMediatorLiveDara.addSource(countriesListMutableLiveData,
                resource -> updateLoadingState(CameraPreviewActivity.loadingLiveDataCountriesKey, resource));
        mainLoadingMediatorLiveDara.addSource(partnerInfoLiveData,
                resource -> updateLoadingState(CameraPreviewActivity.loadingLiveDataAuthTokenKey, resource));
        mainLoadingMediatorLiveDara.addSource(countryFromIPLiveData,
                resource -> updateLoadingState(CameraPreviewActivity.loadingLiveDataFirstCountryKey, resource));
    }

    /**
     * Only successes count, and loading or error resources are ignored. For example, if the
     * countries succeed and then the partner info does, observers first see {countries key=true}
     * and then {countries key=true, token key=true}. A copy is published, so later puts do not
     * change a map that was already delivered.
     */
    private void updateLoadingState(String key, Resource<?> resource) {
        if (resource != null && resource.status == Status.SUCCESS) {
            loadingState.put(key, true);
            // setValue works here because mediator source callbacks run on the main thread, even
            // though the sources themselves are posted from callback threads.
            mainLoadingMediatorLiveDara.setValue(Resource.success(new HashMap<>(loadingState)));
        }
    }

    @Override
    protected void onCleared() {
        // Set before the polls are removed, so GallazaCallback ignores any Retrofit answer that
        // arrives after this point.
        isCleared = true;
        // Passing null removes every pending poll posted to this handler.
        resultsCheckingHandler.removeCallbacksAndMessages(null);
        super.onCleared();
    }

    // ---------------------------------------------------------------------------------------
    // Server calls
    // ---------------------------------------------------------------------------------------

    public void setDeviceTypeForAPI() {
        // A success needs no action. A failure goes to the shared error through the default
        // onError.
        apiService.setDeviceType(authorization(), DEVICE_TYPE).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
            }
        });
    }

    /**
     * A partner with its own issuing country has it set as the document country here; the
     * agreement screen then leaves the user's choice out.
     */
    public void fetchPartnerInfo() {
        // Marked loading before the call is made. updateLoadingState ignores this value, so the
        // token key stays absent until a success arrives.
        partnerInfoLiveData.setValue(Resource.loading(null));
        apiService.getPartnerInfo(authorization()).enqueue(new GallazaCallback<PartnerInfoResponse>() {
            @Override
            void onSuccess(PartnerInfoResponse body) {
                // A 2xx answer with no body is treated like unreadable JSON. The malformed-JSON
                // error goes through this callback's own onError, so both this LiveData and the
                // shared error receive it.
                if (body == null) {
                    onError(malformedJsonError());
                    return;
                }
                // The document country request is queued before success is published, so it is
                // already on its way when the loading map marks the token as accepted.
                if (body.getCountry() != null) {
                    setCountryForDocumentRequest(body.getCountry());
                }
                partnerInfoLiveData.postValue(Resource.success(body));
            }

            @Override
            void onError(GallazaError error) {
                partnerInfoLiveData.postValue(Resource.error(error));
                // After the local error is published, super passes it on to the shared error,
                // which ends the identification.
                super.onError(error);
            }
        });
    }

    /**
     * The server gives ISO codes; names are shown in the SDK's locale. There is no flag art in
     * the SDK, so countries carry no flag.
     */
    public void fetchCountriesList() {
        countriesListMutableLiveData.setValue(Resource.loading(null));
        apiService.getCountriesList(authorization()).enqueue(new GallazaCallback<List<String>>() {
            @Override
            void onSuccess(List<String> body) {
                if (body == null) {
                    onError(malformedJsonError());
                    return;
                }
                // Mutable, because CameraPreviewActivity moves the country found by IP to the top.
                List<Country> countries = new ArrayList<>();
                for (String countryISO : body) {
                    // A Locale with an empty language and the ISO code as its region yields that
                    // country's display name.
                    countries.add(new Country(countryISO, new Locale("", countryISO).getDisplayCountry(), 0));
                }
                countriesListMutableLiveData.postValue(Resource.success(countries));
            }

            @Override
            void onError(GallazaError error) {
                countriesListMutableLiveData.postValue(Resource.error(error));
                super.onError(error);
            }
        });
    }

    /**
     * Not finding the country is no reason to stop: the countries list then keeps the server's
     * order, so a failure here is not an SDK error.
     */
    public void fetchCountryByIp() {
        countryFromIPLiveData.setValue(Resource.loading(null));
        apiService.getCountryByIp(authorization()).enqueue(new GallazaCallback<String>() {
            @Override
            void onSuccess(String body) {
                if (body == null) {
                    onError(malformedJsonError());
                    return;
                }
                countryFromIPLiveData.postValue(Resource.success(body));
            }

            @Override
            void onError(GallazaError error) {
                // There is no super call here. Only this LiveData records the failure, so the
                // shared error is not raised and the first-country key stays unset.
                countryFromIPLiveData.postValue(Resource.error(error));
            }
        });
    }

    /**
     * A success closes the initial agreement screen.
     */
    public void startSession() {
        initialFragmentClosingLiveData.setValue(Resource.loading(null));
        apiService.startSession(authorization()).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
                // A successful Void call has no body, so the null body is not checked here.
                initialFragmentClosingLiveData.postValue(Resource.success(true));
            }

            @Override
            void onError(GallazaError error) {
                initialFragmentClosingLiveData.postValue(Resource.error(error));
                super.onError(error);
            }
        });
    }

    /**
     * A null country is ignored and no request is sent.
     */
    public void setCountryForDocument(Country country) {
        if (country != null) {
            setCountryForDocumentRequest(country.getCountryISO());
        }
    }

    public void setCountryForDocumentRequest(String countryISO) {
        // The result is not recorded. A failure is the only visible outcome, through the shared
        // error.
        apiService.setCountryForDocument(authorization(), countryISO).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
            }
        });
    }

    /**
     * Starts a document set on the server; a success lets the camera open.
     */
    public void setDocumentType(DocumentType documentType) {
        setDocumentTypeResponseMutableLiveData.setValue(Resource.loading(null));
        // The server receives the set's name from getDocumentSetName, not the individual step.
        apiService.setDocumentType(authorization(), documentType.getDocumentSetName()).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
                // The captured documentType is sent back so the observer knows which set the
                // server accepted.
                setDocumentTypeResponseMutableLiveData.postValue(Resource.success(documentType));
            }

            @Override
            void onError(GallazaError error) {
                setDocumentTypeResponseMutableLiveData.postValue(Resource.error(error));
                super.onError(error);
            }
        });
    }

    /**
     * Processing starts once every photo of the set is uploaded; the answer records which.
     */
    public void startProcessing() {
        processUploadCompletion.setValue(Resource.loading(null));
        apiService.startProcessing(authorization()).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
                // Built on the callback thread from a snapshot of uploads taken at the moment the
                // server answered.
                ProcessUploadCompletion completion = new ProcessUploadCompletion();
                // Locked because an upload callback can call setUploadFinished on another thread
                // at the same time.
                synchronized (uploads) {
                    // A missing key and false both count as not uploaded. For example, if the
                    // front and back uploads of an ID card have finished but the face photo's has
                    // not, the result is front=true, back=true, passport=false and face=false.
                    completion.setFrontIdUploaded(Boolean.TRUE.equals(uploads.get(DocumentType.ID_CARD_FRONT)));
                    completion.setBackIdUploaded(Boolean.TRUE.equals(uploads.get(DocumentType.ID_CARD_BACK)));
                    completion.setPassportUploaded(Boolean.TRUE.equals(uploads.get(DocumentType.PASSPORT)));
                    completion.setFaceImageUploaded(Boolean.TRUE.equals(uploads.get(DocumentType.FACE_PHOTO)));
                }
                // success is always true at this point. A failure takes onError and never builds a
                // completion.
                completion.setSuccess(true);
                processUploadCompletion.postValue(Resource.success(completion));
            }

            @Override
            void onError(GallazaError error) {
                processUploadCompletion.postValue(Resource.error(error));
                super.onError(error);
            }
        });
    }

    /**
     * Every answer is published, so the result screen can mark the steps; while processing is not
     * FINISHED the result is asked for again after CHECKING_RESULTS_POLLING_DELAY.
     */
    public void startCheckingForAuthenticationesults() {
        // Any poll already queued is dropped first, so repeated calls leave a single chain of
        // checks rather than several.
        resultsCheckingHandler.removeCallbacksAndMessages(null);
        apiService.getAuthenticationResult(authorization()).enqueue(new GallazaCallback<AuthenticationResultResponse>() {
            @Override
            void onSuccess(AuthenticationResultResponse body) {
                if (body == null) {
                    onError(malformedJsonError());
                    return;
                }
                // Posted before the status check, so every unfinished answer also reaches the
                // screen.
                authneticationResultResponse.postValue(Resource.success(body));
                // The comparison ignores case, and a null status counts as not finished, so
                // polling goes on.
                if (!"FINISHED".equalsIgnoreCase(body.getProcessingStatus())) {
                    // The handler is on the main looper, so the next request is queued from the
                    // main thread 3000 ms later.
                    resultsCheckingHandler.postDelayed(CameraViewModel.this::startCheckingForAuthenticationesults,
                            CHECKING_RESULTS_POLLING_DELAY);
                }
            }

            @Override
            void onError(GallazaError error) {
                // An error stops the polling, because nothing schedules another check after it.
                authneticationResultResponse.postValue(Resource.error(error));
                super.onError(error);
            }
        });
    }

    private void uploadDocument(DocumentType documentType, Bitmap bitmap) {
        // The whole JPEG is compressed into memory before it is wrapped in the request body.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        // The step's type string goes in a text/plain part named type, next to the file part.
        RequestBody type = RequestBody.create(MediaType.parse("text/plain"), documentType.getDocumnetType());
        // The form field is named file, and the file name comes from the step.
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", documentType.getFilename(),
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()));

        // The step is marked false before the upload is queued, so observers see it as pending
        // until the server accepts it. A failed upload stays false and raises the shared error.
        setUploadFinished(documentType, false);
        uploadingFilesService.uploadDocument(authorization(), type, file).enqueue(new GallazaCallback<Void>() {
            @Override
            void onSuccess(Void body) {
                setUploadFinished(documentType, true);
            }
        });
    }

    /**
     * The token is read on every call, so a changed token applies to the next request. Without
     * settings, the header carries an empty token.
     */
    private String authorization() {
        GallazaSettings settings = GallazaController.getInstance().getSettings();
        return "Bearer " + (settings != null ? settings.getToken() : "");
    }

    /**
     * The first error ends the identification; errors of calls still running after it are
     * dropped.
     */
    private void postGallazaError(GallazaError error) {
        // compareAndSet lets only the first of several errors from callback threads through.
        if (gallazaErrorPosted.compareAndSet(false, true)) {
            gallazaError.postValue(error);
        }
    }

    /**
     * Used both for 2xx answers with no body and for Gson parse failures, so those two cases look
     * the same to the screens.
     */
    private GallazaError malformedJsonError() {
        return new GallazaError(new GallazaErrorResponse(
                getApplication().getString(R.string.MALFORMED_JSON_IDENTIFIER),
                getApplication().getString(R.string.MALFORMED_JSON_MESSAGE)), true);
    }

    /**
     * Turns a failed call into a GallazaError: the server's error JSON when it sent one, otherwise
     * the HTTP status or the failure itself, which ErrorsHelper shows as a server error. Every
     * error ends the identification without waiting for a result.
     */
    private abstract class GallazaCallback<T> implements Callback<T> {

        /**
         * Called only for 2xx answers, and the body may be null.
         */
        abstract void onSuccess(T body);

        /**
         * The default error handling. Overrides that also update their own LiveData call super to
         * keep raising the shared error.
         */
        void onError(GallazaError error) {
            postGallazaError(error);
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Answers that arrive after the model is cleared are dropped entirely, errors
            // included.
            if (isCleared) {
                return;
            }
            if (response.isSuccessful()) {
                onSuccess(response.body());
                return;
            }
            GallazaErrorResponse errorResponse = null;
            try {
                if (response.errorBody() != null) {
                    // The error body is read as the server's error JSON. If parsing fails, the
                    // error falls back to the HTTP status line below.
                    errorResponse = new Gson().fromJson(response.errorBody().charStream(), GallazaErrorResponse.class);
                }
            } catch (JsonParseException e) {
                errorResponse = null;
            }
            // An error JSON without an identifier counts as unusable. For example, a 503 with no
            // usable error JSON becomes identifier "503" with the HTTP status message.
            if (errorResponse == null || errorResponse.getIdentifier() == null) {
                errorResponse = new GallazaErrorResponse(String.valueOf(response.code()), response.message());
            }
            onError(new GallazaError(errorResponse, true));
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (isCleared) {
                return;
            }
            // Retrofit reports a success body it could not convert as a failure rather than a
            // response, so it is reported the same way as an empty body.
            if (t instanceof JsonParseException || t instanceof MalformedJsonException) {
                onError(malformedJsonError());
            } else {
                // Other failures, such as no network or a timeout, use the exception's simple
                // class name as the identifier and its message as the text, or toString when there
                // is no message.
                onError(new GallazaError(new GallazaErrorResponse(t.getClass().getSimpleName(),
                        t.getMessage() != null ? t.getMessage() : t.toString()), true));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Documents, photos and uploads
    // ---------------------------------------------------------------------------------------

    /**
     * Uploads the photo of the step being taken and moves on: ID card front, back, face photo, or
     * passport, face photo; when retaking, the next step still in retakeDocumentsList. After the
     * last photo the result screen opens and waits for processing.
     */
    public void setupNewDocument(Bitmap bitmap) {
        // The step being photographed. When no step is set, nothing is uploaded and the step does
        // not move on.
        DocumentType documentType = documentTypeMutableLiveData.getValue();
        if (documentType == null) {
            return;
        }
        // The upload runs in the background, and the step moves on right away without waiting for
        // it.
        uploadDocument(documentType, bitmap);

        DocumentType nextDocument = getNextDocument(documentType);
        if (nextDocument != null) {
            changeDocument(nextDocument, false);
        } else {
            // Set to loading before the result screen opens, so that screen starts out in the
            // loading state.
            authneticationResultResponse.setValue(Resource.loading(null));
            setAuthenticationFragmentOpenMutableLiveData(true);
        }
    }

    /**
     * When there are retakes, the list decides the next step. The finished step is removed, and
     * the next one is the new head, or null once the list is empty. For example, retakes
     * [ID_CARD_BACK, FACE_PHOTO] with step ID_CARD_BACK leave [FACE_PHOTO] and return FACE_PHOTO.
     * Without retakes, the fixed order applies.
     */
    private DocumentType getNextDocument(DocumentType documentType) {
        List<DocumentType> retakes = retakeDocumentsList.getValue();
        if (retakes != null && !retakes.isEmpty()) {
            retakes.remove(documentType);
            return retakes.isEmpty() ? null : retakes.get(0);
        }
        switch (documentType) {
            case ID_CARD_FRONT:
                return DocumentType.ID_CARD_BACK;
            case ID_CARD_BACK:
            case PASSPORT:
                return DocumentType.FACE_PHOTO;
            // FACE_PHOTO, or any other type, ends the sequence.
            default:
                return null;
        }
    }

    /**
     * Shows the camera for the given step. A new step may need the other lens (the front one for
     * the face photo); taking the same step again keeps the lens in use.
     */
    public void changeDocument(DocumentType documentType, boolean isSameDocument) {
        // Every step starts from the same twelve flags, and only the type differs between steps.
        setDocumentInfo(new DocumentWrapper(documentType, true, false, false, true, false, false,
                false, true, false, false, true, true));
        if (!isSameDocument) {
            // The back lens is used for every step except the face photo.
            setIsBackFotoapparatCamera(documentType != DocumentType.FACE_PHOTO);
        }
    }

    /**
     * Applies what the wrapper shows for its step. imageInfoLayout and facePhotoVisibility have no
     * view of their own: the info layout is showImageLayoutVisibility's view.
     */
    public void setDocumentInfo(DocumentWrapper documentWrapper) {
        // A wrapper without a type keeps the current step and only changes what is shown.
        if (documentWrapper.getDocumentType() != null) {
            documentTypeMutableLiveData.setValue(documentWrapper.getDocumentType());
        }
        cameraViewVisibility.setValue(documentWrapper.isCameraViewVisibility());
        nextButtonVisibility.setValue(documentWrapper.isNextButtonVisibility());
        recreateButtonVisibility.setValue(documentWrapper.isRecreateButtonVisibility());
        actionButtonVisibility.setValue(documentWrapper.isActionButtonVisibility());
        showImageLayoutVisibility.setValue(documentWrapper.isShowImageLayoutVisibility());
        cropShapeImageView.setValue(documentWrapper.isCropShapeImageViewVisibility());
        imageViewResultFullSize.setValue(documentWrapper.isImageViewFullSizeResultVisibility());
        imageViewResult.setValue(documentWrapper.isImageViewResultVisibility());
        documentTutorialTitleVisibility.setValue(documentWrapper.isDocumentTitleTutorialVisibility());
        takePictureButtonAvailability.setValue(documentWrapper.isTakePictureButtonAvailability());
    }

    public void setCurrentDocument(DocumentType documentType) {
        currentDocument.setValue(documentType);
    }

    public LiveData<DocumentType> getDocumentTypeMutableLiveData() {
        return documentTypeMutableLiveData;
    }

    /**
     * Posted under the lock, so the latest state is always the one delivered.
     */
    private void setUploadFinished(DocumentType documentType, boolean finished) {
        synchronized (uploads) {
            uploads.put(documentType, finished);
            // A copy is posted because the map keeps changing after the value is delivered.
            uploadsFinished.postValue(new HashMap<>(uploads));
        }
    }

    public void setUploadsFinishedFalse(DocumentType documentType) {
        setUploadFinished(documentType, false);
    }

    public void clearUploadsFinished() {
        synchronized (uploads) {
            // All steps are cleared, and the empty copy is posted so observers see no step as
            // uploaded.
            uploads.clear();
            uploadsFinished.postValue(new HashMap<>(uploads));
        }
    }

    public LiveData<HashMap<DocumentType, Boolean>> getUploadsFinished() {
        return uploadsFinished;
    }

    public void clearRetakedSteps() {
        // A new list is set rather than clearing the old one, so that observers are notified.
        retakeDocumentsList.setValue(new ArrayList<>());
    }

    public LiveData<Resource<DocumentType>> getSetDocumentTypeResponseMutableLiveData() {
        return setDocumentTypeResponseMutableLiveData;
    }

    public LiveData<Resource<ProcessUploadCompletion>> getProcessUploadCompletion() {
        return processUploadCompletion;
    }

    public LiveData<GallazaError> getGallazaError() {
        return gallazaError;
    }

    // ---------------------------------------------------------------------------------------
    // Initial loading, agreement and countries
    // ---------------------------------------------------------------------------------------

    public LiveData<Resource<PartnerInfoResponse>> getPartnerInfoLiveData() {
        return partnerInfoLiveData;
    }

    public LiveData<Resource<Boolean>> getInitialFragmentClosingLiveData() {
        return initialFragmentClosingLiveData;
    }

    public LiveData<Resource<List<Country>>> getCountriesListMutableLiveData() {
        return countriesListMutableLiveData;
    }

    /**
     * The list as ordered by CameraPreviewActivity, for the countries dialog.
     */
    public void setCountriesList(Resource<List<Country>> countriesList) {
        // Uses setValue, so it must be called on the main thread.
        countriesListForSelectionLiveData.setValue(countriesList);
    }

    public LiveData<Resource<List<Country>>> getCountriesListForSelectionLiveData() {
        return countriesListForSelectionLiveData;
    }

    public LiveData<Resource<String>> getCountryFromIPLiveDataAndDecideToShowFragment() {
        return countryFromIPLiveData;
    }

    /**
     * A country given in the settings stands where the country found by IP would: first in the
     * list.
     */
    public void setFirstIssuingCountry(String countryISO) {
        // Shares the LiveData used by the IP lookup, so it fills the loading map's first-country
        // key just as a found country would.
        countryFromIPLiveData.setValue(Resource.success(countryISO));
    }

    /**
     * A choice also closes the countries dialog.
     */
    public void selectedCountry(Country country) {
        selectedCountryLiveData.setValue(country);
        // The dialog's closing event is raised together with the choice.
        dismissCountryDialog.setValue(true);
    }

    public LiveData<Country> getSelectedCountryLiveData() {
        return selectedCountryLiveData;
    }

    public LiveData<Boolean> getDismissCountryDialogLiveData() {
        return dismissCountryDialog;
    }

    public LiveData<Boolean> getCountrySelectionAvailabilityMutableLiveData() {
        return countrySelectionAvailability;
    }

    public void setCountrySelectionAvailabilityMutableLiveData(boolean available) {
        countrySelectionAvailability.setValue(available);
    }

    public LiveData<Boolean> getInitialAgreementButtonAvailability() {
        return initialAgreementButtonAvailability;
    }

    public void setInitialAgreementButtonAvailability(boolean available) {
        initialAgreementButtonAvailability.setValue(available);
    }

    public LiveData<Boolean> addInitialAgreementFragmentLiveData() {
        return addInitialAgreementFragment;
    }

    public void setAddInitialAgreementFragmentMutableLiveData(boolean add) {
        addInitialAgreementFragment.setValue(add);
    }

    // ---------------------------------------------------------------------------------------
    // Screens and the camera screen's views
    // ---------------------------------------------------------------------------------------

    public LiveData<Boolean> getAddCameraFragment() {
        return addCameraFragment;
    }

    public void setAddCameraFragment(boolean add) {
        addCameraFragment.setValue(add);
    }

    public LiveData<Boolean> getAuthenticationResultFragmentLiveData() {
        return authenticationFragmentOpen;
    }

    public void setAuthenticationFragmentOpenMutableLiveData(boolean open) {
        authenticationFragmentOpen.setValue(open);
    }

    public LiveData<Boolean> getIsBackFotoapparatCamera() {
        return isBackFotoapparatCamera;
    }

    public void setIsBackFotoapparatCamera(boolean isBackCamera) {
        isBackFotoapparatCamera.setValue(isBackCamera);
    }

    /**
     * The review title names what the photo shows: the document side's info text, or the face
     * photo title.
     */
    public void setImageViewResultTitleMutableLiveData(DocumentType documentType) {
        if (documentType == null) {
            return;
        }
        // Picks the string resource id. If getInfo returns 0, there is no title, and null is
        // published.
        int title = documentType == DocumentType.FACE_PHOTO ? R.string.document_face_photo : documentType.getInfo();
        imageViewResultTitleMutableLiveData.setValue(title != 0 ? getApplication().getString(title) : null);
    }

    public LiveData<String> getImageViewResultTitleMutableLiveData() {
        return imageViewResultTitleMutableLiveData;
    }

    public LiveData<String> getDocumentTutorialTitleColorMutableLiveData() {
        return documentTutorialTitleColorMutableLiveData;
    }

    public LiveData<String> getImageViewResultTitleColorMutableLiveData() {
        return imageViewResultTitleColorMutableLiveData;
    }

    public LiveData<Boolean> getCameraViewVisibility() {
        return cameraViewVisibility;
    }

    public LiveData<Boolean> getCropShapeImageView() {
        return cropShapeImageView;
    }

    public LiveData<Boolean> getDocumentTutorialTitleVisibility() {
        return documentTutorialTitleVisibility;
    }

    public void setDocumentTutorialTitleVisibility(boolean visible) {
        documentTutorialTitleVisibility.setValue(visible);
    }

    public LiveData<Boolean> getActionButtonVisibility() {
        return actionButtonVisibility;
    }

    public void setActionButtonVisibility(boolean visible) {
        actionButtonVisibility.setValue(visible);
    }

    public LiveData<Boolean> getShowImageLayoutVisibility() {
        return showImageLayoutVisibility;
    }

    public void setShowImageLayoutVisibility(boolean visible) {
        showImageLayoutVisibility.setValue(visible);
    }

    public LiveData<Boolean> getImageViewResult() {
        return imageViewResult;
    }

    public void setImageViewResult(boolean visible) {
        imageViewResult.setValue(visible);
    }

    public LiveData<Boolean> getImageViewResultFullSize() {
        return imageViewResultFullSize;
    }

    public void setImageViewResultFullSize(boolean visible) {
        imageViewResultFullSize.setValue(visible);
    }

    public LiveData<Boolean> getRecreateButtonVisibility() {
        return recreateButtonVisibility;
    }

    public void setRecreateButtonVisibility(boolean visible) {
        recreateButtonVisibility.setValue(visible);
    }

    public LiveData<Boolean> getNextButtonVisibility() {
        return nextButtonVisibility;
    }

    public void setNextButtonVisibility(boolean visible) {
        nextButtonVisibility.setValue(visible);
    }

    public LiveData<Boolean> getNextButtonAvailability() {
        return nextButtonAvailability;
    }

    public void setNextButtonAvailability(boolean available) {
        nextButtonAvailability.setValue(available);
    }

    public LiveData<Boolean> getRecreateButtonAvailability() {
        return recreateButtonAvailability;
    }

    public void setRecreateButtonAvailability(boolean available) {
        recreateButtonAvailability.setValue(available);
    }

    public LiveData<Boolean> getTakePictureButtonAvailability() {
        return takePictureButtonAvailability;
    }

    public void setTakePictureButtonAvailability(boolean available) {
        takePictureButtonAvailability.setValue(available);
    }
}
