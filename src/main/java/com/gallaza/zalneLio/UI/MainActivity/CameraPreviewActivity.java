/*
 * Runs an identity verification flow in one activity: a splash screen while startup requests load,
 * an optional agreement screen, a document type list, a camera screen and an authentication result
 * screen, swapped in and out by fragment tag. Most steps are driven by LiveData on
 * CameraViewModel, whose observers turn values into fragment transactions or further view model
 * calls. Finished uploads start processing, a successful upload completion starts result polling
 * after a delay, and an approved result or an error finishes the activity after a further delay.
 * Outcomes are handed back either through static fields on GallazaController or through its
 * mListener, chosen by the settings' new-way flag.
 */
package com.gallaza.zalneLio.UI.MainActivity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.Networking.Resource;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.SdkResponseModels.ExitCode;
import com.gallaza.zalneLio.SdkResponseModels.GallazaError;
import com.gallaza.zalneLio.SdkResponseModels.ProcessUploadCompletion;
import com.gallaza.zalneLio.UI.AuthenticationResultView.AuthenticationResultFragment;
import com.gallaza.zalneLio.UI.CameraView.CameraNewFragment;
import com.gallaza.zalneLio.UI.CountriesSelectionView.Country;
import com.gallaza.zalneLio.UI.InitialAgreementView.InitialAgreementFragmnet;
import com.gallaza.zalneLio.UI.SplashScreenFragment.SplashScreenFragment;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.gallaza.zalneLio.helpers.DocumentWrapper;
import com.gallaza.zalneLio.helpers.enums.AuthentificationResult;
import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.gallaza.zalneLio.helpers.enums.FontEnum;
import com.zalneLio.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for the result, camera, agreement and splash fragments and for the document
 * list adapter; those callbacks are handled at the end of the class.
 */
public class CameraPreviewActivity extends AppCompatActivity implements
        AuthenticationResultFragment.OnAuthenticationResultFragmentClosed,
        CameraNewFragment.OnCameraClosedFragment,
        InitialAgreementFragmnet.OnFragmentInteractionListener,
        AuthenticationResultFragment.RetakeStepsListListener,
        SplashScreenFragment.OnFragmentInteractionListener,
        DocumentsRecyclerViewAdapter.onItemClickListener {

    /**
     * Bundle keys: onSaveInstanceState writes the error, an approved result and the settings under
     * them, and restoreAppAfterDeath reads the same keys back.
     */
    private String authneticationResultResponse = "authneticationResultResponse";
    private String gallazaError = "gallazaError";
    private String settings = "settings";
    private TextView selectDocumentType;
    private TextView toolbarTitle;
    /**
     * Fragment tags; findFragmentByTag on these is how the activity tells which screen is showing,
     * so onBackPressed, onStart and the add and remove helpers all depend on fragments being added
     * with them.
     */
    private String AUTH_FRAGMENT = "AuthenticationFragment";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private int REQUEST_PERMISSIONS_CAMERA = 44444;
    private String SPLASH_SCREEN_FRAGMENT = "SplashScreenFragment";
    private String CAMERA_NEW_FRAGMENT = "CameraNewFragment";
    private String INITIAL_AGREEMENT_FRAGMENT = "InitialAgreementFragment";
    private int delay = 700;
    /**
     * Milliseconds the error and approved-result observers wait before finishing, posted on
     * errorHandler and successHandler.
     */
    private Integer gallazaErrorDelayClosing = 1000;
    private Integer gallazaSuccessDelayClosing = 1200;
    private boolean isOnPausedCalled = false;
    /**
     * Becomes true after a camera denial; from then on a document tap without permission also
     * shows a snackbar asking the user to grant the permission manually.
     */
    private boolean wasPermissionRequested = false;
    AlertDialog closeAppAlertDialog;
    AlertDialog restartAuthenticationDialog;
    private AppCompatImageView backButton;
    CameraViewModel cameraViewModel;
    /**
     * Delayed work is posted on these three handlers so onDestroy can drop every pending finish
     * and the pending polling start in one place.
     */
    private Handler successHandler = new Handler();
    private Handler errorHandler = new Handler();
    private Handler checkResultsDelayHandler = new Handler();
    String logResults = "LogResults";
    private String activityLifecycle = "activityLifecycle";

    //documents
    private DocumentType selectedDocument;
    private RecyclerView recyclerView;
    /**
     * Guards against double taps on the document list: set in onClick, cleared once the camera is
     * set up or the permission check fails.
     */
    private boolean isDocumentItemPressed;
    private  boolean mReturningWithResult;

    //app bar
    AppBarLayout appBarLayout;

    /**
     * Keys into the Boolean map carried by mainLoadingMediatorLiveDara; observeSdkInitialLoading
     * reads them to decide when startup loading is done.
     */
    public static final String loadingLiveDataCountriesKey = "CountriesList";
    public static final String loadingLiveDataAuthTokenKey = "AuthToken";
    public static final String loadingLiveDataFirstCountryKey = "FirstCountry";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model is fetched before anything else because restoreAppAfterDeath and
        // initialRequests, called just below, already write to it.
        cameraViewModel = ViewModelProviders.of(this).get(CameraViewModel.class);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // On a fresh start this sends the startup requests or, with no settings, finishes with
        // exit code 1; on a restore it hands back a saved error or approved result and finishes,
        // or reinstalls the saved settings.
        restoreAppAfterDeath(savedInstanceState);
        // A fresh start without settings has already finished with its exit code; nothing else
        // runs.
        if (savedInstanceState == null && isFinishing()) {
            return;
        }
        // Observers bound to this lifecycle receive values only once the activity is started, so
        // registering them before setContentView still has the views in place for the first
        // callback.
        observeCountriesList();
        observeProccessUploadCompletion();
        observeUploadsFinished();
        observeSDKResponse();
        setContentView(R.layout.activity_main_new);
        initializeUI(savedInstanceState);
        observeCameraFragment();
        observeAuthenticationResultFragment();
        observeSdkInitialLoading();
        observeInitialAgreementFragment();

    }

    private void observeOptionalResultsChecking() {
        cameraViewModel.optionalResultsCheckingMutableLiveData.observe(this, isAllowed -> {
            if(isAllowed != null && isAllowed){
                HashMap<DocumentType, Boolean> uploadFinished = cameraViewModel.getUploadsFinished().getValue();
                if (uploadFinished != null) {
                    for (Map.Entry<DocumentType, Boolean> entry : uploadFinished.entrySet()) {

                    }
                }
            }
        });
    }

    /**
     * Rebuilds the custom Typeface from the asset path kept in settings; if loading fails the
     * stack trace is printed and setCustomTypeface is not called.
     */
    private void setupRestoredValues() {
        GallazaSettings settings = GallazaController.getInstance().getSettings();
        if(settings.getCustomFontPath() != null){
            try {
                Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(),
                        settings.getCustomFontPath());
                settings.setCustomTypeface(font);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * true shows the agreement screen with its title; false removes it, restores the title and
     * checks the camera permission straight away, so an ungranted permission is requested before
     * the first document tap. null is ignored.
     */
    private void observeInitialAgreementFragment() {
        cameraViewModel.addInitialAgreementFragmentLiveData().observe(this, showInitialAgreement -> {
            if (showInitialAgreement != null) {
                if (showInitialAgreement) {
                    if (toolbarTitle != null) {
                        toolbarTitle.setText(getResources().getString(R.string.start_identity_verification));
                    }
                    addInitialAgrrementFragment();
                } else {
                    removeInitialAgrrementFragment();

                    if (toolbarTitle != null) {
                        toolbarTitle.setText("gallaZa");
                    }
                    getCameraPermission();
                }
            }
        });
    }

    public void removeCameraFragment() {
        Fragment saveFragment = getSupportFragmentManager().findFragmentByTag(CAMERA_NEW_FRAGMENT);
        if (saveFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(saveFragment).commit();
        }
    }

    /**
     * Every onStart without a result screen showing removes any camera screen and resets the view
     * model to the default ID_CARD_FRONT document, so a half-finished capture is not resumed after
     * the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Fragment authFragment = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);

        if (authFragment == null) {
            removeFragmentsForRestarting();
            isOnPausedCalled = false;
            reInitViewModelLogic();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Set in onRequestPermissionsResult when the camera is granted. The document flow
        // continues here once, after the activity has resumed, instead of inside the permission
        // callback.
        if(mReturningWithResult) {
            mReturningWithResult = false;
            if(this.selectedDocument != null) {
                // Same two calls as the granted branch of selectDocument, using the type stored
                // when the tap had to ask for permission.
                observeIfCanSetupCameraFragment(selectedDocument);
                cameraViewModel.setDocumentType(selectedDocument);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Fragment authFragment = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);
        if (authFragment == null) {
            if (!isOnPausedCalled) {
                isOnPausedCalled = true;
            }
        }
    }


    /**
     * Saves what restoreAppAfterDeath needs after process death: a pending error, an approved
     * result, and always the current settings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (cameraViewModel.getGallazaError().getValue() != null) {
            GallazaError gallazaErrorResponse = cameraViewModel.getGallazaError().getValue();
            outState.putParcelable(gallazaError, gallazaErrorResponse);
        }
        if (cameraViewModel.authneticationResultResponse.getValue() != null) {
            if (cameraViewModel.authneticationResultResponse.getValue().data != null) {
                // Only an APPROVED status, matched case-insensitively, is saved; any other result
                // is not carried over and so cannot make a restored activity finish.
                if (cameraViewModel.authneticationResultResponse.getValue().data.getIdentificationStatus() != null &&
                        cameraViewModel.authneticationResultResponse.getValue().data.getIdentificationStatus().equalsIgnoreCase("APPROVED")) {
                    outState.putParcelable(authneticationResultResponse, cameraViewModel.authneticationResultResponse.getValue().data);
                }
            }
        }

        // Written on every save, so restoreAppAfterDeath can put the settings back on
        // GallazaController.
        outState.putParcelable(settings,GallazaController.getInstance().getSettings());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if(recyclerView!= null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
            recyclerView.addItemDecoration(null);
            recyclerView = null;
        }

        // Removing all callbacks keeps a delayed finish or the delayed polling start from running
        // after the activity is destroyed.
        if (errorHandler != null){
            errorHandler.removeCallbacksAndMessages(null);
        }

        if (successHandler != null){
            successHandler.removeCallbacksAndMessages(null);
        }

        if (checkResultsDelayHandler != null){
            checkResultsDelayHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's home button goes through onBackPressed, so it shows the same
            // confirmation dialogs as the back key and the back image.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeUI(Bundle savedInstanceState) {

        toolbarTitle = findViewById(R.id.toolbar_title);
        selectDocumentType = findViewById(R.id.select_document_type);
        appBarLayout = findViewById(R.id.app_bar_layout);

        if (toolbarTitle != null) {
            toolbarTitle.setText("gallaZa");
        }

        // A layout without backImage makes setOnClickListener throw on null; the catch prints it
        // and setup carries on.
        try {
            backButton = findViewById(R.id.backImage);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only on a fresh start; after a restore the fragment manager brings the splash back
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            addSplashScreenFragment();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar just above makes the action bar non-null here.
        actionBar.setElevation(4.0f);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // With SCREEN_ORIENTATION_NOSENSOR, rotating the device does not change the screen
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setTheme(R.style.GallazaTheme);
        // initRecyclerView needs GallazaController settings to be non-null, since it reads the
        // font from them without a check.
        initRecyclerView();
        setupCustomDesign();
    }

    private void setupCustomDesign() {
        GallazaSettings settings = GallazaController.getInstance().getSettings();
        if (settings != null) {
            setupFonts();
            // enableActionBar unboxes this Boolean, so getActionBarEnabled must not be null.
            enableActionBar(settings.getActionBarEnabled());
        }
    }

    private void enableActionBar(Boolean shouldBeEnabled) {
        appBarLayout.setVisibility(shouldBeEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupFonts() {

        GallazaSettings settings = GallazaController.getInstance().getSettings();
        if (settings != null) {
            // The document prompt gets the face from getGallazaBold and the toolbar title the one
            // from getGallazaFont, both asked for DEFAULT_BOLD.
            if(selectDocumentType != null) {
                selectDocumentType.setTypeface(settings.getGallazaBold(FontEnum.DEFAULT_BOLD));
            }
            if(toolbarTitle != null) {
                toolbarTitle.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            }
        }
    }


    private void addSplashScreenFragment() {
        // With a custom identification layout no splash is added; removeSplashScreenFragment then
        // finds nothing to remove and onBackPressed treats the screen as splash-free.
        if(!GallazaController.getInstance().getSettings().isCustomIdentificationLayout()) {
            SplashScreenFragment splashScreenFragment = new SplashScreenFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.splash_screen, splashScreenFragment, SPLASH_SCREEN_FRAGMENT).commit();
        }
    }

    private void observeCountriesList() {

        // For each IP-country value an observer is put on the countries list; when both succeed,
        // the country whose ISO code matches, ignoring case, is moved to the top before the list
        // goes back to the view model.
        cameraViewModel.getCountryFromIPLiveDataAndDecideToShowFragment().observe(this, countryISOResource -> cameraViewModel.getCountriesListMutableLiveData().observe(this, countriesListResource -> {
            int savedPosition = 0;
            if (countryISOResource != null) {
                if (countryISOResource.status == Status.SUCCESS
                        && countriesListResource != null && countriesListResource.status == Status.SUCCESS) {
                    Country firstCountry = null;
                    // Trace with [A, B, C] and IP country C: at i = 2 it matches, savedPosition is
                    // 2, add(0) gives [C, A, B, C], savedPosition becomes 3 and remove(3) gives
                    // [C, A, B]. With [C, A, B] the match is at 0, and add then remove(1) leave it
                    // unchanged. No match leaves the order as it was.
                    for (int i = 0; i < countriesListResource.data.size(); i++) {
                        if (countriesListResource.data.get(i).getCountryISO().equalsIgnoreCase(countryISOResource.data)) {
                            firstCountry = countriesListResource.data.get(i);
                            savedPosition = i;
                        }
                        if (firstCountry != null) {
                            // The list inside the resource is changed in place, so
                            // setCountriesList receives the same resource with the country first.
                            countriesListResource.data.add(0, firstCountry);
                            savedPosition++;
                            countriesListResource.data.remove(savedPosition);
                            break;
                        }
                    }
                    cameraViewModel.setCountriesList(countriesListResource);
                }
                // If the IP lookup failed, the list goes to the view model unreordered, whatever
                // its own status.
                if (countryISOResource.status == Status.ERROR && countriesListResource != null) {

                    cameraViewModel.setCountriesList(countriesListResource);
                }
            }
        }));
    }

    /**
     * true selects the new way, where outcomes are left on GallazaController static fields before
     * finishing; otherwise they go to GallazaController's mListener.
     */
    final boolean checkIfNewVersionOfInitialization() {
        if(GallazaController.getInstance().getSettings().isNewWayOfIdentification()) {
            return true;
        }
        return false;
    }

    private void restoreAppAfterDeath(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            // finish() does not return early, so after a saved error or approved result this
            // method still goes on to the settings branch below.
            if (savedInstanceState.getParcelable(gallazaError) != null) {
                GallazaError gallazaErrorParcelable = savedInstanceState.getParcelable(gallazaError);
                if (gallazaErrorParcelable != null) {
                    // The saved error is unwrapped with getGallazaErrorResponse, the same form the
                    // error observer stores in the new way.
                    GallazaController.gallazaError = gallazaErrorParcelable.getGallazaErrorResponse();
                    deleteCache(this);
                    finish();
                }
            }
            if (savedInstanceState.getParcelable(authneticationResultResponse) != null) {
                GallazaController.authenticationResultResponse = savedInstanceState.getParcelable(authneticationResultResponse);
                deleteCache(this);
                finish();
            }

            // After a restore the result screen is recorded as closed.
            cameraViewModel.setAuthenticationFragmentOpenMutableLiveData(false);
            if(savedInstanceState.getParcelable(settings) != null){
                GallazaController.getInstance().setSettings(savedInstanceState.getParcelable(settings));
                // Only the new way carries on after process death, through initialRequests(true);
                // the old way clears the cache and finishes without calling mListener.
                if(checkIfNewVersionOfInitialization()) {
                    initialRequests(true);

                } else {
                    deleteCache(this);
                    finish();
                }
            }

        } else {
            initialRequests(false);

        }
    }

    /**
     * Polling for results starts only after CHECKING_RESULTS_POLLING_DELAY following a successful
     * upload completion. Non-success values are ignored.
     */
    private void observeProccessUploadCompletion() {
        cameraViewModel.getProcessUploadCompletion().observe(this, processUploadCompletionResource -> {

            if (processUploadCompletionResource != null) {
                if (processUploadCompletionResource.status == Status.SUCCESS) {

                    checkResultsDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A second observer on the same LiveData, in observeSDKResponse,
                            // reacts to the same SUCCESS by marking
                            // GallazaController.processUploadCompletion.
                            cameraViewModel.startCheckingForAuthenticationesults();
                        }
                    }, cameraViewModel.CHECKING_RESULTS_POLLING_DELAY);

                }
            }

        });
    }

    private void observeUploadsFinished() {

        // Starts processing once every image of one document set is uploaded: front, back and face
        // for an ID card, passport and face for a passport. A map such as {ID_CARD_FRONT: true,
        // ID_CARD_BACK: true, FACE_PHOTO: false} matches neither set and does nothing.
        cameraViewModel.getUploadsFinished().observe(this, hashMapResource -> {
            if (hashMapResource != null) {
                if (hashMapResource.containsKey(DocumentType.ID_CARD_FRONT) &&
                        hashMapResource.get(DocumentType.ID_CARD_FRONT) && hashMapResource.containsKey(DocumentType.ID_CARD_BACK) &&
                        hashMapResource.get(DocumentType.ID_CARD_BACK) && hashMapResource.containsKey(DocumentType.FACE_PHOTO) &&
                        hashMapResource.get(DocumentType.FACE_PHOTO)) {


                    cameraViewModel.startProcessing();

                    // When the host handles result checking, the upload state is recorded on
                    // GallazaController. The processUploadCompletion observer in observeSDKResponse
                    // writes into this object.
                    if(GallazaController.getInstance().getSettings().getHandleResultsChecking() != null
                            && GallazaController.getInstance().getSettings().getHandleResultsChecking()) {

                        // A new ProcessUploadCompletion replaces any earlier one, with all three
                        // ID card uploads marked; its success flag is set later by the SUCCESS
                        // observer.
                        GallazaController.processUploadCompletion = new ProcessUploadCompletion();
                        GallazaController.processUploadCompletion.setBackIdUploaded(true);
                        GallazaController.processUploadCompletion.setFaceImageUploaded(true);
                        GallazaController.processUploadCompletion.setFrontIdUploaded(true);
                    }
                }


                if (hashMapResource.containsKey(DocumentType.PASSPORT) &&
                        hashMapResource.get(DocumentType.PASSPORT) && hashMapResource.containsKey(DocumentType.FACE_PHOTO) &&
                        hashMapResource.get(DocumentType.FACE_PHOTO)) {
                    // Here the setting is unboxed without a null check, so it must be set for the
                    // passport path.
                    if(GallazaController.getInstance().getSettings().getHandleResultsChecking()) {
                        GallazaController.processUploadCompletion = new ProcessUploadCompletion();
                        GallazaController.processUploadCompletion.setPassportUploaded(true);
                        GallazaController.processUploadCompletion.setFaceImageUploaded(true);
                    }
                    cameraViewModel.startProcessing();

                }


            }
        });
    }

    private void setupCustomLocale() {

        if (GallazaController.getInstance().getSettings().getCustomLocale() != null) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            // The settings string goes straight into the Locale constructor as its language.
            Locale newLocale = new Locale(GallazaController.getInstance().getSettings().getCustomLocale());
            // Sets the JVM default and the base context's resources; this runs from onCreate
            // before setContentView, so the layout's strings resolve in this locale.
            Locale.setDefault(newLocale);
            conf.locale = newLocale;
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }


    }

    private void initialRequests(boolean isRestoredAppAfterDeath) {
        if (GallazaController.getInstance().getSettings() == null) {
            // No settings: exit code 1 is left on GallazaController and the activity ends;
            // onCreate then returns early because isFinishing is true.
            GallazaController.exitCode = new ExitCode(1);
            deleteCache(this);
            finish();
        } else {
            // The session starts here only when no agreement screen is configured.
            if (!GallazaController.getInstance().getSettings().getSetupAgreementFragment()) {
                cameraViewModel.startSession();
            }

            setupRestoredValues();
            setupCustomLocale();

            // Fresh start: partner info, countries and the issuing country are requested, and
            // observeSdkInitialLoading removes the splash once loading reports success. Restore:
            // nothing is requested again, the list is enabled and the splash restored by the
            // fragment manager is removed at once.
            if (!isRestoredAppAfterDeath) {
                cameraViewModel.setDeviceTypeForAPI();
                cameraViewModel.fetchPartnerInfo();
                fetchCountriesList();

                // No configured country means an IP lookup, which observeCountriesList uses to
                // reorder; a configured one is used for the document request and as the first row,
                // and country selection is turned off.
                if (GallazaController.getInstance().getSettings().getIssuingCountry() == null) {
                    cameraViewModel.fetchCountryByIp();
                } else {
                    //set issue country and first row with it.
                    cameraViewModel.setCountryForDocumentRequest(GallazaController.getInstance().getSettings().getIssuingCountry());
                    cameraViewModel.setFirstIssuingCountry(GallazaController.getInstance().getSettings().getIssuingCountry());
                    //set false if country is given.
                    cameraViewModel.setCountrySelectionAvailabilityMutableLiveData(false);
                }
            } else {
                cameraViewModel.isRecyclerViewEnabled = true;
                removeSplashScreenFragment();
            }
        }
    }

    private void fetchCountriesList() {
        cameraViewModel.fetchCountriesList();
    }

    private void observeCameraFragment() {
        // Only true acts; false and null leave the camera screen as it is.
        cameraViewModel.getAddCameraFragment().observe(this, startCamera -> {
            if (startCamera != null) {
                if (startCamera) {
                    addCameraFragment();
                }
            }
        });
    }

    private void observeAuthenticationResultFragment() {
        // true opens the result screen and false closes it, so the view model's flag controls the
        // screen; null is ignored.
        cameraViewModel.getAuthenticationResultFragmentLiveData().observe(this, addAuthenticationFragment -> {
            if (addAuthenticationFragment != null) {
                if (addAuthenticationFragment) {
                    addAuthenticationResultFragment();
                } else {
                    removeAuthenticationResultFragment();
                }
            }
        });

    }

    private void observeSdkInitialLoading() {
        // Removes the splash once loading succeeds with countries and auth token both true. The
        // two branches act alike, so FirstCountry does not change the outcome: {CountriesList:
        // true, AuthToken: true, FirstCountry: false} fails the first test, passes the second and
        // gives the same result.
        cameraViewModel.mainLoadingMediatorLiveDara.observe(this, hashMapResource -> {
            if (hashMapResource != null) {
                if (hashMapResource.status == Status.SUCCESS) {
                    if (hashMapResource.data != null) {
                        if (hashMapResource.data.containsKey(loadingLiveDataCountriesKey) && hashMapResource.data.get(loadingLiveDataCountriesKey)
                                && hashMapResource.data.containsKey(loadingLiveDataAuthTokenKey) && hashMapResource.data.get(loadingLiveDataAuthTokenKey)
                                && hashMapResource.data.containsKey(loadingLiveDataFirstCountryKey) && hashMapResource.data.get(loadingLiveDataFirstCountryKey)
                        ) {
                            // With an agreement screen configured the list stays disabled until
                            // removeInitialAgrrementFragment enables it; otherwise taps are
                            // accepted from now on.
                            if(GallazaController.getInstance().getSettings().getSetupAgreementFragment()) {
                                cameraViewModel.setAddInitialAgreementFragmentMutableLiveData(true);
                            } else {
                                cameraViewModel.isRecyclerViewEnabled = true;
                            }
                            removeSplashScreenFragment();

                        } else if (hashMapResource.data.containsKey(loadingLiveDataCountriesKey) && hashMapResource.data.get(loadingLiveDataCountriesKey)
                                && hashMapResource.data.containsKey(loadingLiveDataAuthTokenKey) && hashMapResource.data.get(loadingLiveDataAuthTokenKey)
                        ) {
                            if(GallazaController.getInstance().getSettings().getSetupAgreementFragment()) {
                                cameraViewModel.setAddInitialAgreementFragmentMutableLiveData(true);
                            } else {
                                cameraViewModel.isRecyclerViewEnabled = true;
                            }
                            removeSplashScreenFragment();
                        }
                    }
                }
            }
        });
    }


    private void observeSDKResponse() {
        cameraViewModel.getGallazaError().observe(this, errorModelResource -> {

            if (errorModelResource != null) {
                // For this error type the result screen is opened immediately, and the activity
                // still closes after gallazaErrorDelayClosing, 1000 ms.
                if (errorModelResource.getTerminateWithoutWaitingResult()) {
                    cameraViewModel.setAuthenticationFragmentOpenMutableLiveData(true);
                }
                final GallazaError e = errorModelResource;
                // Each error value posts its own delayed run on errorHandler; onDestroy drops runs
                // that are still pending.
                errorHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // In the new way the outcome is left on GallazaController static fields
                        // before finishing. In the old way it goes through mListener instead.
                        if (checkIfNewVersionOfInitialization()) {
                            GallazaController.gallazaError = errorModelResource.getGallazaErrorResponse();
                            deleteCache(CameraPreviewActivity.this);
                            finish();
                        } else {
                            // ERROR is an enum constant, so the message written to it stays on the
                            // shared constant for every later reader.
                            AuthentificationResult authenticationResult = AuthentificationResult.ERROR;
                            authenticationResult.message = e.getGallazaErrorResponse().getMessage();
                            GallazaController.getInstance().mListener.onAutentification(authenticationResult);
                            finish();
                        }
                    }
                }, gallazaErrorDelayClosing);

            }
        });

        // Only a SUCCESS marks GallazaController.processUploadCompletion, which observeUploadsFinished
        // has created by then under the same getHandleResultsChecking setting. The loading value
        // that processing and a retake set first, and an error, leave it as it is.
        cameraViewModel.getProcessUploadCompletion().observe(this, processUploadCompletionResource -> {

            if (processUploadCompletionResource != null && processUploadCompletionResource.status == Status.SUCCESS) {
                if (GallazaController.getInstance().getSettings().getHandleResultsChecking() != null
                        && GallazaController.getInstance().getSettings().getHandleResultsChecking()) {
                    GallazaController.processUploadCompletion.setSuccess(true);
                }
            }

        });

        // Only an APPROVED status, matched case-insensitively, finishes the activity, after
        // gallazaSuccessDelayClosing (1200 ms); other statuses do nothing here.
        cameraViewModel.authneticationResultResponse.observe(this, authenticationResultResponseResource -> {

            if (authenticationResultResponseResource != null) {
                if (authenticationResultResponseResource.data != null) {
                    if (authenticationResultResponseResource.data.getIdentificationStatus() != null &&
                            authenticationResultResponseResource.data.getIdentificationStatus().equalsIgnoreCase("APPROVED")) {
                        successHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (checkIfNewVersionOfInitialization()) {
                                    // The whole response data is kept on GallazaController; the
                                    // old way reports only SUCCESS through mListener.
                                    GallazaController.authenticationResultResponse = authenticationResultResponseResource.data;
                                    deleteCache(CameraPreviewActivity.this);
                                    finish();
                                } else {
                                    deleteCache(CameraPreviewActivity.this);
                                    GallazaController.getInstance().mListener.onAutentification(AuthentificationResult.SUCCESS);
                                    finish();
                                }
                            }
                        }, gallazaSuccessDelayClosing);
                    }
                }
            }
        });
    }

    private void snackBarTokenExpired() {
    }

    /**
     * The snackbar is anchored on the newMain container that also hosts the camera and result
     * screens.
     */
    private void showsnackBar(String message) {
        Snackbar.make(findViewById(R.id.newMain), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The document list is enabled only if an agreement screen was actually there to remove.
     */
    private void removeInitialAgrrementFragment() {
        Fragment saveFragment = getSupportFragmentManager().findFragmentByTag(INITIAL_AGREEMENT_FRAGMENT);
        if (saveFragment != null) {
            cameraViewModel.isRecyclerViewEnabled = true;
            getSupportFragmentManager().beginTransaction().remove(saveFragment).commit();
        }
    }

    private void removeSplashScreenFragment() {
        Fragment saveFragment = getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_FRAGMENT);
        if (saveFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(saveFragment).commit();
        }
    }

    /**
     * The tag check prevents a second agreement screen when the LiveData delivers true again, for
     * example after recreation.
     */
    private void addInitialAgrrementFragment() {
        Fragment authFragment = getSupportFragmentManager().findFragmentByTag(INITIAL_AGREEMENT_FRAGMENT);
        if (authFragment == null) {
            InitialAgreementFragmnet initialAgreementFragmnet = new InitialAgreementFragmnet();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setupContainer, initialAgreementFragmnet, INITIAL_AGREEMENT_FRAGMENT).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Resets the view model to the default capture state: ID_CARD_FRONT with the same flag pattern
     * as setupInitialDocument, and no finished uploads or retake steps.
     */
    private void reInitViewModelLogic() {

        DocumentWrapper documentWrapper = new DocumentWrapper(DocumentType.ID_CARD_FRONT, true,
                false, false, true, false, false, false, true
                , false, false, true, true);


        // Moves the document-type response back to loading, so an observer registered by the next
        // selectDocument is not set off by a SUCCESS left from an earlier selection.
        cameraViewModel.setDocumentTypeResponseMutableLiveData.postValue(Resource.loading(null));
        cameraViewModel.clearUploadsFinished();
        cameraViewModel.clearRetakedSteps();
        cameraViewModel.setDocumentInfo(documentWrapper);
    }

    /**
     * The "no" label sits on the positive button and only dismisses; "yes" sits on the negative
     * button and restarts.
     */
    private void showRestartAuhenticationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.start_over_alert_title);
        builder.setMessage(R.string.start_over_alert_message);
        builder.setPositiveButton(R.string.no_alert_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.yes_alert_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Resetting the result to loading makes isIdentificationRestartReady false and
                // keeps onSaveInstanceState from saving an older approved result.
                cameraViewModel.authneticationResultResponse.setValue(Resource.loading(null));
                // Closes the result screen through the view model flag and removes the camera
                // screen, then clears finished uploads and retake steps.
                removeFragmentsForRestarting();
                restartIdentificationLogic();
                dialog.dismiss();
            }
        });
        restartAuthenticationDialog = builder.create();
        restartAuthenticationDialog.show();
        // getButton returns the buttons only once the dialog is shown, so the colours are set
        // after show().
        restartAuthenticationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gallazaColorPrimary));
        restartAuthenticationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gallazaColorAccent));

    }

    private void removeFragmentsForRestarting() {
        Fragment authFragment = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);
        Fragment cameraFragment = getSupportFragmentManager().findFragmentByTag(CAMERA_NEW_FRAGMENT);

        if (authFragment != null) {
            cameraViewModel.setAuthenticationFragmentOpenMutableLiveData(false);
        }
        if (cameraFragment != null) {
            removeCameraFragment();
        }

    }

    private void showCloseAppAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.abort_identification_alert_title);
        builder.setMessage(R.string.abort_identification_alert_message);
        builder.setPositiveButton(R.string.no_alert_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.yes_alert_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes ends the flow: exit code 1 on GallazaController in the new way, CANCEL to
                // mListener in the old way.
                if (checkIfNewVersionOfInitialization()) {
                    GallazaController.exitCode = new ExitCode(1);
                    deleteCache(CameraPreviewActivity.this);
                    finish();
                    dialog.dismiss();
                } else {
                    deleteCache(CameraPreviewActivity.this);
                    GallazaController.getInstance().mListener.onAutentification(AuthentificationResult.CANCEL);
                    finish();
                }
            }
        });
        closeAppAlertDialog = builder.create();
        closeAppAlertDialog.show();
        closeAppAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gallazaColorPrimary));
        closeAppAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gallazaColorAccent));
    }

    /**
     * true only when the permission is already granted; otherwise the system request is started
     * and false is returned, with the answer arriving later in onRequestPermissionsResult.
     */
    public boolean getCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            return true;
        }
        return false;
    }

    private void requestCameraPermission() {
        // Both branches issue the same request; the rationale check does not change what is asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.CAMERA)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSIONS_CAMERA);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSIONS_CAMERA);
        }
    }

    /**
     * Empties and removes the whole app cache directory; called before finish() on most exit
     * paths. Exceptions are printed and swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.documentsRecyclerView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The list holds every entry of DocumentType.getValues(); taps come back through onClick,
        // and settings must be non-null for the font lookup.
        DocumentsRecyclerViewAdapter adapter = new DocumentsRecyclerViewAdapter(DocumentType.getValues(),
                this, this,
                GallazaController.getInstance().getSettings().getGallazaFont(FontEnum.DEFAULT));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Deletes depth-first because File.delete only removes empty directories. The first child that
     * fails stops the walk and returns false, leaving the rest in place; a null or missing path
     * returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    private boolean addCameraFragment() {
        Fragment cameraFragment = getSupportFragmentManager().findFragmentByTag(CAMERA_NEW_FRAGMENT);
        // No-op if a camera screen is already tagged, so repeated true values from the view model
        // don't stack copies; the return value tells whether one was added.
        if (cameraFragment == null) {
            cameraFragment = new CameraNewFragment();
            // replace drops whatever newMain holds, such as the result screen.
            getSupportFragmentManager().beginTransaction().replace(R.id.newMain, cameraFragment, CAMERA_NEW_FRAGMENT).commit();
            return true;
        }

        return false;
    }

    /**
     * Remembers the tapped type, then either continues at once or waits for the permission answer,
     * which resumes the flow in onPostResume.
     */
    public void selectDocument(final DocumentType documentType) {
        this.selectedDocument = documentType;
        if(getCameraPermission()) {

            observeIfCanSetupCameraFragment(selectedDocument);
            cameraViewModel.setDocumentType(selectedDocument);

        } else {
            // The tap guard is reset so the list can be tapped again. Trace: the first tap without
            // permission only starts the request; once a denial has set wasPermissionRequested,
            // the next tap starts the request and also shows the manual-permission snackbar.
            isDocumentItemPressed = false;
            if(wasPermissionRequested) {
                showsnackBar(getResources().getString(R.string.provide_permissions_manually));
            }
        }

    }

    private void restartIdentificationLogic() {
        cameraViewModel.clearUploadsFinished();
        cameraViewModel.clearRetakedSteps();
    }


    private void observeIfCanSetupCameraFragment(DocumentType documentType) {
        // Loading values are skipped and an ERROR does nothing, so the camera opens only after the
        // view model reports SUCCESS. The document used is the selectedDocument field as it stands
        // when the response arrives, not the argument.
        cameraViewModel.getSetDocumentTypeResponseMutableLiveData().observe(this, setDocumentTypeResponse -> {
            if (setDocumentTypeResponse != null && setDocumentTypeResponse.status != Status.LOADING) {
                if (setDocumentTypeResponse.status == Status.SUCCESS) {

                    //if any unfinished process was before, restart this logic
                    restartIdentificationLogic();
                    //Setting viewModel to get last used document (restart case)
                    cameraViewModel.setCurrentDocument(this.selectedDocument);

//                    We need to setup setDocumentInfo inside view model, and it will be it's work to
//                    retrieve way documents info from the selected document type
                    cameraViewModel.setDocumentInfo(setupInitialDocument(selectedDocument));
                    //return isBackFotoapparatNeeded to initial state (Front and it's not TBD state)
                    cameraViewModel.setIsBackFotoapparatCamera(true);
                    setupViewToGetPhoto(selectedDocument);
                }
            }
        });
    }

    /**
     * Used both for a fresh selection and for each retake step in onRetakeStepsList.
     */
    private DocumentWrapper setupInitialDocument(DocumentType selectedDocument) {
        DocumentWrapper documentWrapper = new DocumentWrapper(selectedDocument, true,
                false, false, true, false, false, false
                , true, false, false, true, true);
        return documentWrapper;
    }

    private void setupViewToGetPhoto(DocumentType selectedDocument) {
        //Add camera fragment
        cameraViewModel.setAddCameraFragment(true);
        //isDocumentItemPressed = false is returning flag for Camera Fragment
        isDocumentItemPressed = false;
    }


    private boolean isIdentificationRestartReady(){
        // True only for a non-loading result whose processing status is FINISHED, ignoring case; a
        // null value, data or status all give false.
        if(cameraViewModel.authneticationResultResponse.getValue() != null) {
            if(cameraViewModel.authneticationResultResponse.getValue().data != null) {
                if(cameraViewModel.authneticationResultResponse.getValue().status != Status.LOADING) {
                    if(cameraViewModel.authneticationResultResponse.getValue().data.getProcessingStatus() != null &&
                            cameraViewModel.authneticationResultResponse.getValue().data.getProcessingStatus().equalsIgnoreCase("FINISHED")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Decides from the tagged fragments: with no camera, result or splash screen, the close
        // dialog; with a camera screen and no splash, the restart dialog; otherwise the restart
        // dialog only once processing is FINISHED, and back is ignored before that.
        // super.onBackPressed is never called.
        Fragment authenticationFragment = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);
        Fragment cameraFragment = getSupportFragmentManager().findFragmentByTag(CAMERA_NEW_FRAGMENT);
        Fragment splashScreen = getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_FRAGMENT);


        if (cameraFragment == null && authenticationFragment == null && splashScreen == null) {
            showCloseAppAlertDialog();
        } else if(cameraFragment != null && splashScreen == null){
            showRestartAuhenticationDialog();
        } else {
            if (isIdentificationRestartReady()) {
                showRestartAuhenticationDialog();
            }
        }


    }

    private void setApplicationLanguage(String localeKey) {
        Resources activityRes = getResources();
        Configuration activityConf = activityRes.getConfiguration();
        Locale newLocale = new Locale(localeKey);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activityConf.setLocale(newLocale);
        }
        activityRes.updateConfiguration(activityConf, activityRes.getDisplayMetrics());

        Resources applicationRes = getApplicationContext().getResources();
        Configuration applicationConf = applicationRes.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applicationConf.setLocale(newLocale);
        }
        applicationRes.updateConfiguration(applicationConf, applicationRes.getDisplayMetrics());

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request arrives with empty arrays and is skipped by the length check; only
        // the first entry is looked at.
        if (requestCode == REQUEST_PERMISSIONS_CAMERA && permissions.length > 0) {

            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mReturningWithResult = true;
            } else {
                // On a denial the request is sent again at once when the system says a rationale
                // should be shown; otherwise only wasPermissionRequested records it.
                wasPermissionRequested = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale
                            (this, Manifest.permission.CAMERA)) {

                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSIONS_CAMERA);

                    }
                }
            }
        }
    }

    @Override
    public void onAuthenticationResultFragmentClosed(boolean close) {
        // The close flag is not read; the result screen is removed whenever this callback arrives.
        removeAuthenticationResultFragment();
    }

    @Override
    public void onCameraNewFragmentClosed(boolean close) {
        //back button pressed;
        onBackPressed();
    }

    public void removeAuthenticationResultFragment() {
        Fragment saveFragment1 = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);
        Fragment cameraFragment = new CameraNewFragment();
        if (saveFragment1 != null) {
            getSupportFragmentManager().beginTransaction().remove(saveFragment1).commit();
        }
    }

    /**
     * Acts only while a result screen is showing; the new camera screen takes its place in newMain
     * under the camera tag, so later lookups find it.
     */
    public void removeAuthenticationResultFragmentAddCameraFragment() {
        Fragment saveFragment1 = getSupportFragmentManager().findFragmentByTag(AUTH_FRAGMENT);
        Fragment cameraFragment = new CameraNewFragment();

        if (saveFragment1 != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.newMain, cameraFragment, CAMERA_NEW_FRAGMENT).commit();
        }

    }

    private void addAuthenticationResultFragment() {
        // The next button is made visible before the screen is created; replace puts the result
        // screen in place of whatever newMain holds, with no check for an existing one.
        cameraViewModel.setNextButtonVisibility(true);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AuthenticationResultFragment authenticationResultFragment = new AuthenticationResultFragment();
        fragmentTransaction.replace(R.id.newMain, authenticationResultFragment, AUTH_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * The first entry of retakeDocumentsList is the next step: FACE_PHOTO uses the front camera,
     * any other type the back camera. A null or empty list does nothing, and addCamera is not
     * read.
     */
    @Override
    public void onRetakeStepsList(Boolean addCamera) {
        if (cameraViewModel.retakeDocumentsList.getValue() != null) {
            if (cameraViewModel.retakeDocumentsList.getValue().size() >= 1) {

                DocumentType nextStep = cameraViewModel.retakeDocumentsList.getValue().get(0);
                if (nextStep == DocumentType.FACE_PHOTO) {
                    cameraViewModel.setIsBackFotoapparatCamera(false);
                } else {
                    cameraViewModel.setIsBackFotoapparatCamera(true);
                }
                // Resetting upload completion to loading clears an earlier SUCCESS; both of its
                // observers ignore loading, so processing is marked and polling starts again only
                // after a new success.
                cameraViewModel.processUploadCompletion.postValue(Resource.loading(null));
                cameraViewModel.setDocumentInfo(setupInitialDocument(nextStep));
                removeAuthenticationResultFragmentAddCameraFragment();
            }
        }

    }

    @Override
    public void onClick(DocumentType documentType) {
        // Taps are ignored until isRecyclerViewEnabled is set by loading, the agreement screen or
        // a restore, and while an earlier tap is still being handled.
        if(cameraViewModel.isRecyclerViewEnabled) {
            if (!isDocumentItemPressed) {
                isDocumentItemPressed = true;
                selectDocument(documentType);
            }
        }
    }
}
