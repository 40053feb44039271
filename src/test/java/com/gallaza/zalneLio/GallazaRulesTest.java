package com.gallaza.zalneLio;

import static com.ralnorel.bet.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.Networking.Resource;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.zalneLio.SdkResponseModels.ExitCode;
import com.gallaza.zalneLio.SdkResponseModels.GallazaError;
import com.gallaza.zalneLio.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.zalneLio.UI.CountriesSelectionView.Country;
import com.gallaza.zalneLio.UI.MainActivity.CameraPreviewActivity;
import com.gallaza.zalneLio.UI.UIHelpers.BitmapPhotoCropper;
import com.gallaza.zalneLio.UI.UIHelpers.CameraViewSize;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.gallaza.zalneLio.helpers.DocumentWrapper;
import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.google.gson.Gson;
import com.zalneLio.R;

import io.fotoapparat.result.BitmapPhoto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK's rules, without its server. */
@RunWith(RobolectricTestRunner.class)
public class GallazaRulesTest {

    private static DocumentWrapper firstShot(DocumentType type) {
        // As CameraPreviewActivity opens the camera for a document.
        return new DocumentWrapper(type, true, false, false, true, false, false, false, true, false, false, true, true);
    }

    /**
     * The list offers ID card and passport; an ID card is photographed front, back, face, a passport
     * then the face, on the back lens for documents and the front lens for the face; retakes follow
     * the server's list; after the last photo the result screen waits. Each photo is marked as
     * uploading until its upload succeeds: here every upload is refused, and the first refusal ends
     * the identification.
     */
    @Test
    public void photosFollowTheDocumentsSequenceAndTheirUploadsAreKept() throws Exception {
        assertEquals(Arrays.asList(DocumentType.ID_CARD_FRONT, DocumentType.PASSPORT), Arrays.asList(DocumentType.getValues()));
        CameraViewModel model = new CameraViewModel(RuntimeEnvironment.getApplication());
        List<DocumentType> shots = new ArrayList<>();
        model.getDocumentTypeMutableLiveData().observeForever(shots::add);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        model.setDocumentInfo(firstShot(DocumentType.ID_CARD_FRONT));
        model.setIsBackFotoapparatCamera(true);
        model.setupNewDocument(photo);
        assertEquals(Boolean.TRUE, model.getIsBackFotoapparatCamera().getValue());
        model.setupNewDocument(photo);
        assertEquals(Boolean.FALSE, model.getIsBackFotoapparatCamera().getValue());
        model.changeDocument(DocumentType.FACE_PHOTO, true);
        assertEquals(Boolean.FALSE, model.getIsBackFotoapparatCamera().getValue());
        assertNull(model.getAuthenticationResultFragmentLiveData().getValue());
        model.setupNewDocument(photo);
        assertEquals(Arrays.asList(DocumentType.ID_CARD_FRONT, DocumentType.ID_CARD_BACK, DocumentType.FACE_PHOTO,
                DocumentType.FACE_PHOTO), shots);
        assertEquals(Boolean.TRUE, model.getAuthenticationResultFragmentLiveData().getValue());
        assertEquals(Status.LOADING, model.authneticationResultResponse.getValue().status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{ID_CARD_FRONT=false, ID_CARD_BACK=false, FACE_PHOTO=false}", new EnumMap<>(model.getUploadsFinished().getValue()).toString());

        // The server asks for the back and the face again.
        shots.clear();
        model.setAuthenticationFragmentOpenMutableLiveData(false);
        model.retakeDocumentsList.getValue().addAll(Arrays.asList(DocumentType.ID_CARD_BACK, DocumentType.FACE_PHOTO));
        model.setDocumentInfo(firstShot(DocumentType.ID_CARD_BACK));
        model.setupNewDocument(photo);
        assertEquals(Collections.singletonList(DocumentType.FACE_PHOTO), model.retakeDocumentsList.getValue());
        assertEquals(Boolean.FALSE, model.getAuthenticationResultFragmentLiveData().getValue());
        model.setupNewDocument(photo);
        assertEquals(Arrays.asList(DocumentType.ID_CARD_BACK, DocumentType.FACE_PHOTO), shots);
        assertTrue(model.retakeDocumentsList.getValue().isEmpty());
        assertEquals(Boolean.TRUE, model.getAuthenticationResultFragmentLiveData().getValue());

        // A passport: the passport page, then the face.
        shots.clear();
        model.setAuthenticationFragmentOpenMutableLiveData(false);
        model.setDocumentInfo(firstShot(DocumentType.PASSPORT));
        model.setupNewDocument(photo);
        model.setupNewDocument(photo);
        assertEquals(Arrays.asList(DocumentType.PASSPORT, DocumentType.FACE_PHOTO), shots);
        assertEquals(Boolean.TRUE, model.getAuthenticationResultFragmentLiveData().getValue());
        assertEquals("FRONT front.jpeg PASSPORT", DocumentType.PASSPORT.getDocumnetType() + " "
                + DocumentType.PASSPORT.getFilename() + " " + DocumentType.PASSPORT.getDocumentSetName());

        List<GallazaError> errors = new ArrayList<>();
        model.getGallazaError().observeForever(errors::add);
        waitUntil("the refusal", () -> !errors.isEmpty());
        assertEquals(1, errors.size());
        assertEquals("UnknownHostException", errors.get(0).getGallazaErrorResponse().getIdentifier());
        assertEquals(Boolean.TRUE, errors.get(0).getTerminateWithoutWaitingResult());
    }

    /** The SDK as it comes back after its process died: from its saved settings, with no call to its server. */
    private static ActivityController<CameraPreviewActivity> restoredSdk() {
        GallazaSettings settings = new GallazaSettings("rules-token", RuntimeEnvironment.getApplication());
        settings.setNewWayOfIdentification(true);
        GallazaController.getInstance().setSettings(settings);
        Bundle saved = new Bundle();
        saved.putParcelable("settings", settings);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CameraPreviewActivity.class).setup(saved);
    }

    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Retaking refused steps, and choosing a document past the server: the result screen shows a
     * refusal in the server's words and queues the refused steps; its button opens the camera for
     * the first of them (back lens for a document); a picture from the camera stand-in is shown for
     * review, retaken, and taken on with next to the remaining step, the face photo on the front lens.
     */
    @Test
    public void refusedStepsAreRetakenThroughTheCamera() throws Exception {
        ActivityController<CameraPreviewActivity> controller = restoredSdk();
        CameraPreviewActivity sdk = controller.get();
        CameraViewModel model = ViewModelProviders.of(sdk).get(CameraViewModel.class);
        FragmentManager fragments = sdk.getSupportFragmentManager();
        model.setCurrentDocument(DocumentType.ID_CARD_FRONT);
        model.authneticationResultResponse.setValue(Resource.loading(null));
        model.setAuthenticationFragmentOpenMutableLiveData(true);
        after(0);
        model.authneticationResultResponse.setValue(Resource.success(new Gson().fromJson("{\"processingStatus\":\"FINISHED\","
                + "\"identificationStatus\":\"REJECTED\",\"errorMessage\":{\"en\":\"The back side is blurred\",\"lt\":\"-\",\"ru\":\"-\"},"
                + "\"retakeSteps\":{\"FRONT\":true,\"BACK\":false,\"FACE\":false}}", AuthenticationResultResponse.class)));
        after(0);
        View result = fragments.findFragmentByTag("AuthenticationFragment").getView();
        assertEquals("Your identity could not be verified", ((TextView) result.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("The back side is blurred", ((TextView) result.findViewById(R.id.descriptionTextView)).getText().toString());
        assertEquals(Arrays.asList(DocumentType.ID_CARD_BACK, DocumentType.FACE_PHOTO), model.retakeDocumentsList.getValue());
        result.findViewById(R.id.btnClose).performClick();
        after(0);
        assertNull(fragments.findFragmentByTag("AuthenticationFragment"));
        View camera = fragments.findFragmentByTag("CameraNewFragment").getView();
        assertEquals(DocumentType.ID_CARD_BACK, model.getDocumentTypeMutableLiveData().getValue());
        assertEquals(Boolean.TRUE, model.getIsBackFotoapparatCamera().getValue());
        assertEquals("Place the back side of the ID card in the frame",
                ((TextView) camera.findViewById(R.id.showedDocumentTitle)).getText().toString());

        after(200);
        camera.findViewById(R.id.takePictureButton).performClick();
        after(200);
        waitUntil("the photo", () -> Boolean.TRUE.equals(model.getNextButtonVisibility().getValue()));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imageViewResult).getVisibility());
        assertNotNull(((ImageView) camera.findViewById(R.id.imageViewResult)).getDrawable());
        camera.findViewById(R.id.recreateButton).performClick();
        after(200);
        assertEquals(Boolean.FALSE, model.getNextButtonVisibility().getValue());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.takePictureButton).getVisibility());
        camera.findViewById(R.id.takePictureButton).performClick();
        after(200);
        waitUntil("the photo", () -> Boolean.TRUE.equals(model.getNextButtonVisibility().getValue()));
        // (The photo's upload is refused soon after, which ends the identification.)
        List<String> lenses = new ArrayList<>();
        model.getIsBackFotoapparatCamera().observeForever(back -> lenses.add(model.getDocumentTypeMutableLiveData().getValue()
                + " on the " + (back ? "back" : "front") + " lens, retakes " + model.retakeDocumentsList.getValue()));
        camera.findViewById(R.id.nextButton).performClick();
        after(200);
        assertEquals("FACE_PHOTO on the front lens, retakes [FACE_PHOTO]", lenses.get(1));
        controller.pause().stop().destroy();
        after(300);
    }

    /**
     * The verification's agreement screen: the country found by IP leads the countries list; going on
     * needs both consents and a country, chosen from the list's dialog, which closes on the choice.
     */
    @Test
    public void agreementNeedsBothConsentsAndACountry() {
        CameraPreviewActivity sdk = restoredSdk().get();
        CameraViewModel model = ViewModelProviders.of(sdk).get(CameraViewModel.class);
        model.setFirstIssuingCountry("LV");
        // The countries list as the view model publishes the server's answer.
        ((MutableLiveData<Resource<List<Country>>>) model.getCountriesListMutableLiveData()).setValue(Resource.success(
                new ArrayList<>(Arrays.asList(new Country("LT", "Lithuania", 0), new Country("EE", "Estonia", 0), new Country("LV", "Latvia", 0)))));
        model.setAddInitialAgreementFragmentMutableLiveData(true);
        after(0);
        View agreement = sdk.getSupportFragmentManager().findFragmentByTag("InitialAgreementFragment").getView();
        ((CheckBox) agreement.findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) agreement.findViewById(R.id.checkBox2)).setChecked(true);
        assertEquals(Boolean.FALSE, model.getInitialAgreementButtonAvailability().getValue());
        agreement.findViewById(R.id.countries_button_selection).performClick();
        after(0);
        DialogFragment dialog = (DialogFragment) sdk.getSupportFragmentManager().findFragmentByTag("COUNTRIES_SELECTION_DIALOG_FRAGMENT");
        ListView countries = (ListView) dialog.getView();
        assertEquals("Latvia Lithuania Estonia", ((Country) countries.getItemAtPosition(0)).getName() + " "
                + ((Country) countries.getItemAtPosition(1)).getName() + " " + ((Country) countries.getItemAtPosition(2)).getName());
        countries.performItemClick(null, 1, 1);
        after(0);
        assertNull(sdk.getSupportFragmentManager().findFragmentByTag("COUNTRIES_SELECTION_DIALOG_FRAGMENT"));
        assertEquals("Lithuania", ((TextView) agreement.findViewById(R.id.countries_button_selection)).getText().toString());
        assertEquals(Boolean.TRUE, model.getInitialAgreementButtonAvailability().getValue());
        ((CheckBox) agreement.findViewById(R.id.checkBox2)).setChecked(false);
        assertEquals(Boolean.FALSE, model.getInitialAgreementButtonAvailability().getValue());
    }

    /** An approved result is shown, and after its pause handed to the caller through the controller. */
    @Test
    public void approvedResultIsShownAndHandedBack() {
        CameraPreviewActivity sdk = restoredSdk().get();
        CameraViewModel model = ViewModelProviders.of(sdk).get(CameraViewModel.class);
        model.setCurrentDocument(DocumentType.PASSPORT);
        model.authneticationResultResponse.setValue(Resource.loading(null));
        model.setAuthenticationFragmentOpenMutableLiveData(true);
        after(0);
        model.authneticationResultResponse.setValue(Resource.success(new Gson().fromJson("{\"processingStatus\":\"FINISHED\","
                + "\"identificationStatus\":\"APPROVED\",\"retakeSteps\":{\"FRONT\":true,\"FACE\":true}}",
                AuthenticationResultResponse.class)));
        after(0);
        View result = sdk.getSupportFragmentManager().findFragmentByTag("AuthenticationFragment").getView();
        assertEquals("Your identity has been verified", ((TextView) result.findViewById(R.id.titleTextView)).getText().toString());
        assertFalse(sdk.isFinishing());
        after(1200);
        assertTrue(sdk.isFinishing());
        List<String> calls = new ArrayList<>();
        GallazaController.handleActivityResult(5, null, recorder(calls));
        GallazaController.authenticationResultResponse = null;
        assertEquals(Collections.singletonList("result APPROVED"), calls);
    }

    /**
     * A photo comes sideways from the sensor: it is turned upright and cut to the frame's band (given
     * as x, y, width and height in view pixels); a face photo is only turned and mirrored; a photo
     * without rotation is kept as it is; a band past the photo leaves it uncut.
     */
    @Test
    public void photoIsTurnedUprightAndCutToTheFrameBand() {
        Bitmap sensor = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        CameraViewSize view = new CameraViewSize(960, 1280);
        Bitmap cut = BitmapPhotoCropper.cropPhotoWithPaddings(new BitmapPhoto(sensor, 90), view,
                new RectF(0, 300, 960, 600), DocumentType.ID_CARD_FRONT);
        assertEquals("480x300", cut.getWidth() + "x" + cut.getHeight());
        Bitmap face = BitmapPhotoCropper.cropPhotoWithPaddings(new BitmapPhoto(sensor, 270), view,
                new RectF(0, 300, 960, 600), DocumentType.FACE_PHOTO);
        assertEquals("480x640", face.getWidth() + "x" + face.getHeight());
        assertSame(sensor, BitmapPhotoCropper.cropPhotoWithPaddings(new BitmapPhoto(sensor, 0), view,
                new RectF(0, 300, 960, 600), DocumentType.ID_CARD_FRONT));
        Bitmap uncut = BitmapPhotoCropper.cropPhotoWithPaddings(new BitmapPhoto(sensor, 90), view,
                new RectF(0, 300, 960, 1200), DocumentType.PASSPORT);
        assertEquals("480x640", uncut.getWidth() + "x" + uncut.getHeight());
    }

    /** Records what a calling activity's listener is handed. */
    public static GallazaController.AuthenticationListenerNew recorder(List<String> calls) {
        return new GallazaController.AuthenticationListenerNew() {
            @Override
            public void onAuthenticationResult(AuthenticationResultResponse result) {
                calls.add("result " + result.getIdentificationStatus());
            }

            @Override
            public void onError(GallazaErrorResponse error) {
                calls.add("error " + error.getIdentifier());
            }

            @Override
            public void onUserExit(ExitCode exitCode) {
                calls.add("exit");
            }
        };
    }

    /**
     * What handleActivityResult reports: an error or a result suppresses the user exit; nothing recorded counts as an
     * exit. The SDK started without its settings ends at once with an exit code.
     */
    @Test
    public void outcomeIsHandedBackToTheCallersListener() {
        List<String> calls = new ArrayList<>();
        try {
            GallazaController.getInstance().setSettings(null);
            assertTrue(Robolectric.buildActivity(CameraPreviewActivity.class).setup().get().isFinishing());
            assertNotNull(GallazaController.exitCode);
            GallazaController.exitCode = new ExitCode(1);
            GallazaController.gallazaError = new GallazaErrorResponse("TOKEN_NOT_VALID", "Token is not valid");
            GallazaController.handleActivityResult(5, null, recorder(calls));
            GallazaController.gallazaError = null;
            GallazaController.handleActivityResult(5, null, recorder(calls));
            GallazaController.exitCode = null;
            GallazaController.handleActivityResult(5, null, recorder(calls));
            GallazaController.authenticationResultResponse = new Gson().fromJson(
                    "{\"identificationStatus\":\"APPROVED\",\"processingStatus\":\"FINISHED\"}", AuthenticationResultResponse.class);
            GallazaController.handleActivityResult(5, null, recorder(calls));
        } finally {
            GallazaController.exitCode = null;
            GallazaController.gallazaError = null;
            GallazaController.authenticationResultResponse = null;
        }
        assertEquals(Arrays.asList("error TOKEN_NOT_VALID", "exit", "exit", "result APPROVED"), calls);
    }
}
