package com.ralnorel.bet;

import static com.ralnorel.bet.AppRun.click;
import static com.ralnorel.bet.AppRun.tap;
import static com.ralnorel.bet.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.GallazaRulesTest;
import com.gallaza.zalneLio.helpers.enums.AuthentificationResult;
import com.gallaza.zalneLio.Networking.Resource;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.UI.MainActivity.CameraPreviewActivity;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The identity verification (gallaZa SDK) from the app. The SDK's server (api.service.example,
 * pinned keys) cannot be reached here, so its calls end in their error path.
 */
@RunWith(RobolectricTestRunner.class)
public class GallazaFlowTest {

    static final String SERVICE_ERROR = "The verification service is not available. Please try again later.";
    static final String NOT_COMPLETED = "Identity verification was not completed. You can start it again.";

    /**
     * Verification from the registration form, and its abort: step 2 of the registration offers
     * "Verify identity", an action of type gallaza; it starts CameraPreviewActivity with the form's
     * token. An abort from the activity's dialog runs the form's errorUrl action, and so do the refused
     * first calls, which end the SDK with ERROR; an approval runs the successUrl action.
     */
    @Test
    public void registrationFormStartsVerificationAndTakesItsOutcome() throws Exception {
        Main main = AppRun.start();
        View root = AppRun.screen(main);
        tap(root.findViewById(R.id.optionsAccountButton));
        AppRun.waitUntil("the login screen", () -> root.findViewById(R.id.createAccountButton) != null);
        root.findViewById(R.id.createAccountButton).performClick();
        AppRun.waitUntil("the registration form", () -> root.findViewWithTag("login") != null);
        type(main, "login", "gz_flow1");
        type(main, "email", "gz_flow1@mail.example");
        type(main, "password", "secret77");
        type(main, "password_confirmation", "secret77");
        root.findViewById(R.id.next).performClick();
        AppRun.waitUntil("step 2", () -> AppRun.texts(root).contains("Verify identity"));
        String[] token = {null};
        main.getApi().getRegistration(null, new RalnoRelAPI.ResponseListener() {
            @Override
            public void onResponse(Response response) {
                JSONArray fields = response.object.optJSONObject("registration").optJSONArray("fields");
                token[0] = fields.optJSONObject(fields.length() - 1).optJSONObject("action").optJSONObject("params").optString("token");
            }

            @Override
            public void onError(Response error) {
            }
        });
        AppRun.waitUntil("the form's token", () -> token[0] != null);

        click(root, "Verify identity");
        abortAfterLoading(shadowOf(main).getNextStartedActivity());
        assertEquals(token[0], GallazaController.getInstance().getSettings().getToken());
        AppRun.closeDialogWith(NOT_COMPLETED);

        // The verification as far as it goes: the splash shows while the first calls go out; the
        // server cannot be reached, so the result screen shows the service error and the SDK ends a
        // second later.
        click(root, "Verify identity");
        ActivityController<CameraPreviewActivity> second = Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        CameraPreviewActivity sdk2 = second.get();
        assertNotNull(sdk2.getSupportFragmentManager().findFragmentByTag("SplashScreenFragment"));
        AppRun.waitUntil("the service error", () -> AppRun.texts(sdk2.getWindow().getDecorView()).contains(SERVICE_ERROR));
        // The result screen shows above the splash, which covers the document list while loading.
        View splash = sdk2.findViewById(R.id.splash_screen);
        assertTrue(drawnAbove(sdk2.findViewById(R.id.newMain), splash) && drawnAbove(splash, sdk2.findViewById(R.id.documentsRecyclerView)));
        assertEquals("UnknownHostException", ViewModelProviders.of(sdk2).get(CameraViewModel.class)
                .getGallazaError().getValue().getGallazaErrorResponse().getIdentifier());
        assertFalse(sdk2.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(sdk2.isFinishing());
        AppRun.closeDialogWith(NOT_COMPLETED);
        assertTrue(AppRun.texts(root).contains("Verify identity"));
        second.pause().stop().destroy();

        // An approval: the SDK hands SUCCESS to its listener (its server cannot be reached here).
        click(root, "Verify identity");
        GallazaController.getInstance().mListener.onAutentification(AuthentificationResult.SUCCESS);
        AppRun.closeDialogWith("Your identity documents have been sent for verification.");
        assertFalse(AppRun.texts(root).contains("Verify identity"));
    }

    /**
     * Verification for a calling activity: an activity starts the SDK for a result; the refused first
     * calls end it, and handleActivityResult hands the error to the caller's listener. Choosing a
     * document, as far as it goes: after the process was killed the SDK comes back from its saved
     * settings (only a start for a result can) with the documents offered at once; choosing one asks
     * for the camera, then the document type goes, once, to the unreachable server and the refusal is
     * handed back the same way.
     */
    @Test
    public void callingActivityGetsTheOutcomeAndAChosenDocumentReachesTheServer() throws Exception {
        Main main = AppRun.start();
        List<String> outcome = new ArrayList<>();
        GallazaSettings settings = new GallazaSettings("caller-token", main);
        GallazaController.getInstance().startAuthentication(main, 21, settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(21, started.requestCode);
        ActivityController<CameraPreviewActivity> run = Robolectric.buildActivity(CameraPreviewActivity.class, started.intent).setup();
        AppRun.waitUntil("the service error", () -> AppRun.texts(run.get().getWindow().getDecorView()).contains(SERVICE_ERROR));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(run.get().isFinishing());
        GallazaController.handleActivityResult(21, null, GallazaRulesTest.recorder(outcome));
        assertEquals(Collections.singletonList("error UnknownHostException"), outcome);
        run.pause().stop().destroy();

        // A second run in the same process, which the user aborts, reports its own exit, not the error of the run before.
        GallazaController.getInstance().startAuthentication(main, 21, settings);
        abortAfterLoading(shadowOf(main).getNextStartedActivityForResult().intent);
        outcome.clear();
        GallazaController.handleActivityResult(21, null, GallazaRulesTest.recorder(outcome));
        assertEquals(Collections.singletonList("exit"), outcome);

        // The process dies: the SDK's statics go with it, its saved state stays.
        GallazaController.gallazaError = null;
        GallazaController.getInstance().setSettings(null);
        Bundle saved = new Bundle();
        saved.putParcelable("settings", settings);
        ActivityController<CameraPreviewActivity> restored = Robolectric.buildActivity(CameraPreviewActivity.class, started.intent)
                .setup(saved);
        CameraPreviewActivity sdk = restored.get();
        View screen = sdk.getWindow().getDecorView();
        assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("ID card", "Passport")));
        click(screen, "ID card");
        assertEquals(Manifest.permission.CAMERA, shadowOf(sdk).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sdk.onRequestPermissionsResult(shadowOf(sdk).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        restored.pause().resume();
        CameraViewModel model = ViewModelProviders.of(sdk).get(CameraViewModel.class);
        assertEquals(Status.LOADING, model.getSetDocumentTypeResponseMutableLiveData().getValue().status);
        AppRun.waitUntil("the refused document type", () -> model.getSetDocumentTypeResponseMutableLiveData().getValue().status
                == Status.ERROR && AppRun.texts(screen).contains(SERVICE_ERROR));
        restored.pause().resume();
        assertEquals("the granted camera continues the flow once", Status.ERROR, model.getSetDocumentTypeResponseMutableLiveData().getValue().status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(sdk.isFinishing());
        outcome.clear();
        GallazaController.handleActivityResult(21, null, GallazaRulesTest.recorder(outcome));
        assertEquals(Collections.singletonList("error UnknownHostException"), outcome);
        restored.pause().stop().destroy();
        GallazaController.gallazaError = null;
    }

    /**
     * Starts the SDK's activity and aborts it. Its server would answer the first loads; its view model reports them
     * so: the splash gives way to the agreement screen, and back offers to abort.
     */
    static void abortAfterLoading(Intent intent) {
        ActivityController<CameraPreviewActivity> run = Robolectric.buildActivity(CameraPreviewActivity.class, intent)
                .create().start().postCreate(null).resume();
        CameraPreviewActivity sdk = run.get();
        FragmentManager fragments = sdk.getSupportFragmentManager();
        fragments.executePendingTransactions();
        assertNotNull(fragments.findFragmentByTag("SplashScreenFragment"));
        HashMap<String, Boolean> loaded = new HashMap<>();
        loaded.put(CameraPreviewActivity.loadingLiveDataCountriesKey, true);
        loaded.put(CameraPreviewActivity.loadingLiveDataAuthTokenKey, true);
        ViewModelProviders.of(sdk).get(CameraViewModel.class).mainLoadingMediatorLiveDara.setValue(Resource.success(loaded));
        fragments.executePendingTransactions();
        assertNull(fragments.findFragmentByTag("SplashScreenFragment"));
        assertNotNull(fragments.findFragmentByTag("InitialAgreementFragment"));
        sdk.onBackPressed();
        AlertDialog abort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(abort.getWindow().getDecorView()).contains("Stop identification?"));
        abort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.isFinishing());
        run.pause().stop().destroy();
    }

    /** Whether a is drawn after b, so above it where they overlap: the later child of their nearest common parent. */
    static boolean drawnAbove(View a, View b) {
        for (View x = a; x.getParent() instanceof ViewGroup; x = (View) x.getParent()) {
            for (View y = b; y.getParent() instanceof ViewGroup; y = (View) y.getParent()) {
                if (y.getParent() == x.getParent()) {
                    ViewGroup parent = (ViewGroup) x.getParent();
                    return parent.indexOfChild(x) > parent.indexOfChild(y);
                }
            }
        }
        return false;
    }
}
