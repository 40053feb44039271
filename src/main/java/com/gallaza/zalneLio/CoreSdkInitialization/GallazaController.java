/*
 * Starts the camera preview activity that runs an authentication, and passes its outcome to caller
 * callbacks through one lazily created shared instance. There are two ways to launch. Calling
 * initialize and then startAutentification keeps an AuthenticationListener and starts the activity
 * without a request code. Calling startAuthentication first clears the public static outcome
 * fields, then starts the activity for a result. The caller then hands the result to
 * handleActivityResult, which reports whatever those static fields hold to an
 * AuthenticationListenerNew.
 */
package com.gallaza.zalneLio.CoreSdkInitialization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.zalneLio.SdkResponseModels.ExitCode;
import com.gallaza.zalneLio.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.zalneLio.SdkResponseModels.ProcessUploadCompletion;
import com.gallaza.zalneLio.UI.MainActivity.CameraPreviewActivity;
import com.gallaza.zalneLio.helpers.enums.AuthentificationResult;

/**
 * gallaZa's SDK entry point class.
 * <p>
 * Implements "singleton" design pattern, only one instance of class can be created.
 * <p>
 * Use {@link #getInstance()} to get the one and only instance.
 */
public class GallazaController {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GallazaController instance;

    public AuthenticationListener mListener;

    private GallazaSettings settings;

    /**
     * Exit code reported through onUserExit when a run ends with no exit code, no error and no
     * authentication result.
     */
    private static final int exitCodeTerminated = -1;

    private String test;

    /**
     * Static flag, separate from the per-settings flag; each startAuthentication call resets it to
     * true.
     */
    public static boolean isNewWayOfIdentification = true;

    public interface AuthenticationListener {

        void onAutentification(AuthentificationResult result);

    }

    /**
     * Outcome of the latest run. These are static, so they outlive the launched activity;
     * startAuthentication clears all four and handleActivityResult reads them.
     */
    public static AuthenticationResultResponse authenticationResultResponse;
    public static GallazaErrorResponse gallazaError;
    public static ProcessUploadCompletion processUploadCompletion;
    public static ExitCode exitCode;


    public void initialize(GallazaSettings settings, AuthenticationListener listener) {
        this.settings = settings;
        this.mListener = listener;
    }

    /**
     * Throws IllegalStateException unless initialize or setSettings has stored settings. The
     * activity is started with startActivity rather than for a result, so no activity result
     * carries its outcome back.
     */
    public void startAutentification(Context context) {
        if (settings != null) {
            settings.setNewWayOfIdentification(false);
            context.startActivity(new Intent(context, CameraPreviewActivity.class));
        } else {
            throw new IllegalStateException("call GallazaContoller.getInstance().initialize(...) first");
        }
    }


    /**
     * Calls the listener in a fixed order: onError, onProcessCompleted, onUserExit,
     * onAuthenticationResult. onUserExit fires only when there is neither an error nor a result.
     * For example, with all four fields null it receives ExitCode(-1), and with only exitCode set
     * it receives that object. Every combination calls at least one method, so a null listener
     * throws NullPointerException.
     */
    public static void handleActivityResult(int requestCode, Intent data, AuthenticationListenerNew listener) {
        if (gallazaError != null) {
            listener.onError(gallazaError);
        }
        if (processUploadCompletion != null) {
            listener.onProcessCompleted(processUploadCompletion);
        }

        //without an error or a result the user exited; a missing exit code counts as terminated
        if (exitCode == null && gallazaError == null && authenticationResultResponse == null) {
            listener.onUserExit(new ExitCode(exitCodeTerminated));
        } else if (gallazaError == null && authenticationResultResponse == null) {
            listener.onUserExit(exitCode);
        }

        if (authenticationResultResponse != null) {
            listener.onAuthenticationResult(authenticationResultResponse);
        }
    }

    private GallazaController() {
    }


    public static GallazaController getInstance() {
        if (instance == null) {
            instance = new GallazaController();
        }

        return instance;
    }


    /**
     * The given settings replace the stored ones before the null check, so passing null also
     * discards earlier settings before the exception is thrown.
     */
    public void startAuthentication(Activity activity, int requestCode, GallazaSettings settings) {
        this.settings = settings;

        if (this.settings == null) {
            throw new IllegalStateException("create GallazaSettings first");
        }
        // Sets the static flag here and the settings flag below; startAutentification changes only
        // the settings flag. The outcome of an earlier run is cleared, so each run reports its own.
        isNewWayOfIdentification = true;
        authenticationResultResponse = null;
        gallazaError = null;
        processUploadCompletion = null;
        exitCode = null;
        Intent intent = new Intent(activity, CameraPreviewActivity.class);
        this.settings.setHandleResultsChecking(false);
        this.settings.setNewWayOfIdentification(true);
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Only onAuthenticationResult must be implemented; the other callbacks default to doing
     * nothing.
     */
    public interface AuthenticationListenerNew {

        void onAuthenticationResult(AuthenticationResultResponse result);

        default void onError(GallazaErrorResponse error) {
        }

        default void onUserExit(ExitCode exitCode) {
        }

        default void onProcessCompleted(ProcessUploadCompletion completion) {
        }
    }

    public void setSettings(GallazaSettings settings) {
        this.settings = settings;
    }

    public GallazaSettings getSettings() {
        return settings;
    }
}
