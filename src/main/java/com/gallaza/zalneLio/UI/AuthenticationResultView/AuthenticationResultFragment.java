/*
 * Shows the result of an identity-document authentication. The fragment picks one of three layouts
 * and then observes two LiveData streams on the CameraViewModel it shares with its activity: the
 * authentication response and an error stream. A LOADING response starts the progress indicators.
 * A SUCCESS response updates the front, back and face step indicators and records failed steps in
 * the view model's retake list. Once the processing status is FINISHED, it shows approval or a
 * localized error. When the user taps the close button after an error, the host activity is told
 * through RetakeStepsListListener.
 */
package com.gallaza.zalneLio.UI.AuthenticationResultView;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.zalneLio.SdkResponseModels.AutenticationResult.ErrorMessage;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.gallaza.zalneLio.helpers.ErrorsHelper;
import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.gallaza.zalneLio.helpers.enums.FontEnum;
import com.zalneLio.R;

import java.util.List;
import java.util.Locale;

/**
 * Both listeners come from the host context in onAttach. The view model is scoped to the activity,
 * so the retake list and flags written here can be seen by any other component that uses the same
 * activity-scoped CameraViewModel.
 */
public class AuthenticationResultFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys that newInstance uses to write the two string arguments and onCreate uses to
     * read them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Filled from the arguments bundle in onCreate; they stay null when the fragment was created
     * without arguments.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach only when the host context implements the interface, and cleared again in
     * both onStop and onDetach.
     */
    private OnAuthenticationResultFragmentClosed mFragmentClosedListener;
    private Button btnClose;
    /**
     * Set in onAttach when the host implements the interface; it is called from the close button
     * that showError wires up.
     */
    private RetakeStepsListListener retakeStepsListListener;
    private TextView authenticationStatusTextView, descriptionTextView;
    private boolean buttonClicked;
    private TextView tvFrontInfo, tvBackInfo, tvFaceInfo;
    private CameraViewModel cameraViewModel;
    /**
     * Which of these views exist depends on the layout inflated in onCreateView, so most uses
     * check them for null first.
     */
    ImageView backPhotoPlaceHolder, frontPhotoPlaceHolder, facePhotoPlaceHolder, customLoadingProgressSpinner;
    ProgressBar materialProgressBar, backProgressBar, frontProgressBar, faceProgressBar;
    AppCompatImageView customResultsImageView;

    public AuthenticationResultFragment() {
    }

    /**
     * Stores both strings in the arguments bundle so they survive fragment re-creation and can be
     * read back in onCreate.
     */
    public static AuthenticationResultFragment newInstance(String param1, String param2) {
        AuthenticationResultFragment fragment = new AuthenticationResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The view model must be obtained here, before onCreateView, because layout selection
        // reads currentDocument from it. Scoping it to getActivity() means this fragment and its
        // host see the same LiveData values.
        cameraViewModel = ViewModelProviders.of(getActivity()).get(CameraViewModel.class);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * findViewById returns null for any id the chosen layout lacks, which is why the step views
     * are null-checked elsewhere. btnClose is used without a check, so every layout must define
     * it.
     */
    private void initializeUI(View rootView) {
        backPhotoPlaceHolder = rootView.findViewById(R.id.back_pr_bar_place_holder);
        materialProgressBar = rootView.findViewById(R.id.horizontal_progress_bar);
        customLoadingProgressSpinner = rootView.findViewById(R.id.custom_loading_spinner);
        customResultsImageView = rootView.findViewById(R.id.custom_results_image_view);
        tvBackInfo = rootView.findViewById(R.id.back_photo_text_view);
        tvFrontInfo = rootView.findViewById(R.id.front_document_text_view);
        tvFaceInfo = rootView.findViewById(R.id.face_photo_text_view);
        frontPhotoPlaceHolder = rootView.findViewById(R.id.front_pr_bar_place_holder);
        facePhotoPlaceHolder = rootView.findViewById(R.id.face_pr_bar_place_holder);
        authenticationStatusTextView = rootView.findViewById(R.id.titleTextView);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
        backProgressBar = rootView.findViewById(R.id.progressBarBack);
        faceProgressBar = rootView.findViewById(R.id.progressBarFace);
        frontProgressBar = rootView.findViewById(R.id.progressBarFront);

        btnClose = rootView.findViewById(R.id.btnClose);


        backPhotoPlaceHolder = rootView.findViewById(R.id.back_pr_bar_place_holder);
        materialProgressBar = rootView.findViewById(R.id.horizontal_progress_bar);
        frontPhotoPlaceHolder = rootView.findViewById(R.id.front_pr_bar_place_holder);
        facePhotoPlaceHolder = rootView.findViewById(R.id.face_pr_bar_place_holder);
        authenticationStatusTextView = rootView.findViewById(R.id.titleTextView);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
        backProgressBar = rootView.findViewById(R.id.progressBarBack);
        faceProgressBar = rootView.findViewById(R.id.progressBarFace);
        frontProgressBar = rootView.findViewById(R.id.progressBarFront);
        // The face step bar is shown as soon as the view is built, before any response arrives.
        if (faceProgressBar != null)
            faceProgressBar.setVisibility(View.VISIBLE);

        btnClose = rootView.findViewById(R.id.btnClose);
        // The close button stays hidden until showError reveals it, so the user cannot leave or
        // retake while processing is running.
        btnClose.setVisibility(View.INVISIBLE);
    }

    private void observeAuthenticationResponse() {
        // The observer is tied to this fragment's view lifecycle, so results arrive only while the
        // view is at least started. Only a FINISHED processing status produces a final
        // outcome; SUCCESS data with any other status updates only the per-step indicators.
        cameraViewModel.authneticationResultResponse.observe(getViewLifecycleOwner(), it -> {
            if (it != null) {
                if (it.status == Status.LOADING) {
                    startProgressIndicators();
                } else if (it.status == Status.SUCCESS && it.data != null) {
                    // The step handler is chosen by the current document: a passport uses the
                    // passport handler, an ID card front uses the ID handler. Any other value
                    // updates no step indicators but still reaches the FINISHED check below.
                    if (cameraViewModel.currentDocument.getValue() == DocumentType.PASSPORT) {
                        handleStepsLoadingPassport(it.data);
                    } else if (cameraViewModel.currentDocument.getValue() == DocumentType.ID_CARD_FRONT) {
                        handleStepsLoading(it.data);

                    }
                    // The comparison ignores case, so both "FINISHED" and "finished" end the
                    // process. Earlier SUCCESS responses with another status only move the step
                    // indicators.
                    if (it.data.getProcessingStatus().equalsIgnoreCase("FINISHED")) {
                        if (materialProgressBar != null)
                            materialProgressBar.setVisibility(View.INVISIBLE);
                        // Only an identification status of "APPROVED" (in any case) counts as
                        // success. Every other finished status goes to the localized error path.
                        if (it.data.getIdentificationStatus().equalsIgnoreCase("APPROVED")) {
                            showSuccess("");
                        } else {
                            // The device's language code selects the message text. For example, a
                            // Lithuanian device gives "lt", so the Lithuanian text is shown.
                            handleErrorMessage(Locale.getDefault().getLanguage(), it.data.getErrorMessage());
                        }
                    }

                }
            }
        });
    }

    /**
     * Maps the error's identifier to a readable message through ErrorsHelper and shows the failure
     * state without offering a retake button.
     */
    private void observeGallazaError() {
        cameraViewModel.getGallazaError().observe(getViewLifecycleOwner(), it -> {
            if (it != null) {
                showGallazaError(ErrorsHelper.getErrrorMessageFromIdentifier(getActivity(), it.getGallazaErrorResponse().getIdentifier()));
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // A custom results layout from the SDK settings overrides the choice. Without one, a
        // passport gets the passport step layout and every other document gets the ID step layout.
        if (!GallazaController.getInstance().getSettings().isCustomIdentificationLayout()) {
            if (cameraViewModel.currentDocument.getValue() == DocumentType.PASSPORT) {
                rootView = inflater.inflate(R.layout.authentication_resut_with_steps_passport, container, false);
            } else
                rootView = inflater.inflate(R.layout.authentication_resut_with_steps_id, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_identification_results_custom_view, container, false);
        }

        // Views must be bound before the observers are registered, because their callbacks touch
        // these fields. LiveData delivers values only once the view lifecycle has started, which
        // is after this method returns.
        initializeUI(rootView);
        observeAuthenticationResponse();
        observeGallazaError();


        return rootView;
    }

    /**
     * Handles FRONT, BACK and FACE in turn. A null verdict leaves that step unchanged. True shows
     * a success icon. False adds the document to the retake list (without duplicates), marks its
     * upload unfinished and shows an error icon. For example, FRONT=true, BACK=false, FACE=null
     * gives a front success icon, adds ID_CARD_BACK, shows the back error icon, hides all bars and
     * leaves face alone.
     */
    private void handleStepsLoading(AuthenticationResultResponse data) {
        if (data.getRetakeSteps().getFRONT() != null) {
            if (data.getRetakeSteps().getFRONT()) {
                if (frontProgressBar != null)
                    frontProgressBar.setVisibility(View.INVISIBLE);
                if (frontPhotoPlaceHolder != null)
                    frontPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_success);
            } else {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();
                // The document type queued for retake follows currentDocument: ID_CARD_FRONT for
                // an ID card, otherwise PASSPORT.
                if (cameraViewModel.currentDocument.getValue() == DocumentType.ID_CARD_FRONT) {
                    if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_FRONT))
                        retakeList.add(DocumentType.ID_CARD_FRONT);
                    cameraViewModel.setUploadsFinishedFalse(DocumentType.ID_CARD_FRONT);
                } else {
                    if (retakeList != null && !retakeList.contains(DocumentType.PASSPORT))
                        retakeList.add(DocumentType.PASSPORT);
                    cameraViewModel.setUploadsFinishedFalse(DocumentType.PASSPORT);
                }
                // The list is changed in place and then posted, so observers are notified on the
                // main thread even though the instance is the same. If the list was null, null is
                // posted.
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setIsBackFotoapparatCamera(true);
                // Any failed step stops all three bars, not only the failed one.
                makeProgressBarsInvisible();
                if (frontPhotoPlaceHolder != null)
                    frontPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);

            }
        }
        if (data.getRetakeSteps().getBACK() != null) {
            if (data.getRetakeSteps().getBACK()) {
                if (backProgressBar != null)
                    backProgressBar.setVisibility(View.INVISIBLE);
                if (backPhotoPlaceHolder != null)
                    backPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_success);

            } else {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();
                if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_BACK))
                    retakeList.add(DocumentType.ID_CARD_BACK);
                cameraViewModel.setIsBackFotoapparatCamera(true);
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setUploadsFinishedFalse(DocumentType.ID_CARD_BACK);
                makeProgressBarsInvisible();
                if (backPhotoPlaceHolder != null)
                    backPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);
            }
        }
        // FACE is checked after FRONT and BACK, so document failures from the same response are
        // already in the list when the camera flag is decided below.
        if (data.getRetakeSteps().getFACE() != null) {
            if (data.getRetakeSteps().getFACE()) {
                if (faceProgressBar != null)
                    faceProgressBar.setVisibility(View.INVISIBLE);
                if (facePhotoPlaceHolder != null)
                    facePhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_success);

            } else {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();
                if (retakeList != null && !retakeList.contains(DocumentType.FACE_PHOTO))
                    retakeList.add(DocumentType.FACE_PHOTO);
                //if we have no retake for document
                if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_FRONT) && !retakeList.contains(DocumentType.ID_CARD_BACK) && !retakeList.contains(DocumentType.PASSPORT)) {
                    // For example, a list of [FACE_PHOTO] sets the flag to false, while
                    // [ID_CARD_BACK, FACE_PHOTO] leaves it at the true value set by the document
                    // failure.
                    cameraViewModel.setIsBackFotoapparatCamera(false);
                }
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setUploadsFinishedFalse(DocumentType.FACE_PHOTO);
                if (facePhotoPlaceHolder != null)
                    facePhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);

                makeProgressBarsInvisible();
            }
        }
    }

    /**
     * Differs from the ID handler in three ways: a passing BACK verdict changes nothing, a failing
     * BACK verdict changes no placeholder image, and failures hide only the front and face bars,
     * leaving the back bar as it was.
     */
    private void handleStepsLoadingPassport(AuthenticationResultResponse data) {
        if (data.getRetakeSteps().getFRONT() != null) {
            if (data.getRetakeSteps().getFRONT()) {
                if (frontProgressBar != null)
                    frontProgressBar.setVisibility(View.INVISIBLE);
                if (frontPhotoPlaceHolder != null)
                    frontPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_success);
            } else {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();

                // The same currentDocument test as in the ID handler. When reached from a passport
                // response this takes the PASSPORT branch.
                if (cameraViewModel.currentDocument.getValue() == DocumentType.ID_CARD_FRONT) {
                    if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_FRONT))
                        retakeList.add(DocumentType.ID_CARD_FRONT);
                    cameraViewModel.setUploadsFinishedFalse(DocumentType.ID_CARD_FRONT);
                } else {
                    if (retakeList != null && !retakeList.contains(DocumentType.PASSPORT))
                        retakeList.add(DocumentType.PASSPORT);
                    cameraViewModel.setUploadsFinishedFalse(DocumentType.PASSPORT);
                }
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setIsBackFotoapparatCamera(true);
                if (frontProgressBar != null)
                    frontProgressBar.setVisibility(View.INVISIBLE);
                if (faceProgressBar != null)
                    faceProgressBar.setVisibility(View.INVISIBLE);
                if (frontPhotoPlaceHolder != null)
                    frontPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);

            }
        }
        if (data.getRetakeSteps().getBACK() != null) {
            // Only a failed back verdict has an effect here. It queues ID_CARD_BACK for retake and
            // marks that upload unfinished.
            if (!data.getRetakeSteps().getBACK()) {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();
                if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_BACK))
                    retakeList.add(DocumentType.ID_CARD_BACK);
                cameraViewModel.setIsBackFotoapparatCamera(true);
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setUploadsFinishedFalse(DocumentType.ID_CARD_BACK);
                if (frontProgressBar != null)
                    frontProgressBar.setVisibility(View.INVISIBLE);
                if (faceProgressBar != null)
                    faceProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        if (data.getRetakeSteps().getFACE() != null) {
            if (data.getRetakeSteps().getFACE()) {
                if (faceProgressBar != null)
                    faceProgressBar.setVisibility(View.INVISIBLE);
                if (facePhotoPlaceHolder != null)
                    facePhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_success);

            } else {
                List<DocumentType> retakeList = cameraViewModel.retakeDocumentsList.getValue();
                if (retakeList != null && !retakeList.contains(DocumentType.FACE_PHOTO))
                    retakeList.add(DocumentType.FACE_PHOTO);
                //if we have no retake for document
                if (retakeList != null && !retakeList.contains(DocumentType.ID_CARD_FRONT) && !retakeList.contains(DocumentType.ID_CARD_BACK) && !retakeList.contains(DocumentType.PASSPORT)) {
                    cameraViewModel.setIsBackFotoapparatCamera(false);
                }
                cameraViewModel.retakeDocumentsList.postValue(retakeList);
                cameraViewModel.setUploadsFinishedFalse(DocumentType.FACE_PHOTO);
                if (facePhotoPlaceHolder != null)
                    facePhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);
                if (frontProgressBar != null)
                    frontProgressBar.setVisibility(View.INVISIBLE);
                if (faceProgressBar != null)
                    faceProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so the views bound in initializeUI are ready to receive
        // typefaces.
        super.onActivityCreated(savedInstanceState);

        if (GallazaController.getInstance().getSettings() != null) {
            GallazaSettings settings = GallazaController.getInstance().getSettings();

            // The title and description views are used without null checks here and in showError
            // and showGallazaError, so every layout chosen in onCreateView must define them.
            descriptionTextView.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            authenticationStatusTextView.setTypeface(settings.getGallazaBold(FontEnum.DEFAULT_BOLD));
            // The per-step info labels exist only in some layouts, so each one is styled only when
            // found.
            if (tvBackInfo != null)
                tvBackInfo.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            if (tvFrontInfo != null)
                tvFrontInfo.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            if (tvFaceInfo != null)
                tvFaceInfo.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
        }
    }


    /**
     * Loads a custom spinner image with Glide when the settings supply one. Any exception is
     * printed and ignored, so the step bars below still become visible.
     */
    public void startProgressIndicators() {
        if (customLoadingProgressSpinner != null) {
            if (GallazaController.getInstance().getSettings().getCustomResultsViewSpinner() != null) {
                try {
                    Glide.with(getActivity())
                            .load(GallazaController.getInstance().getSettings().getCustomResultsViewSpinner())
                            .into(customLoadingProgressSpinner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (backProgressBar != null)
            backProgressBar.setVisibility(View.VISIBLE);
        if (frontProgressBar != null)
            frontProgressBar.setVisibility(View.VISIBLE);
        if (faceProgressBar != null)
            faceProgressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Sets the approved title and posts true to authenticationSuccessForClosing so observers of
     * that LiveData can react. The custom success image is applied only when both custom views
     * exist.
     */
    public void showSuccess(String text) {
        authenticationStatusTextView.setText(getResources().getString(R.string.data_approved));
        cameraViewModel.authenticationSuccessForClosing.postValue(true);
        if (customResultsImageView != null) {
            if (customLoadingProgressSpinner != null) {
                customLoadingProgressSpinner.setVisibility(View.INVISIBLE);
                customResultsImageView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checked));
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // A later onStart does not restore this listener; only a new onAttach assigns it again.
        if (mFragmentClosedListener != null) {
            mFragmentClosedListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows the failure state with the given description and turns the close button into a visible
     * repeat button.
     */
    public void showError(String text) {
        if (customResultsImageView != null)
            customResultsImageView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_gallaza_spinner_error));
        if (customLoadingProgressSpinner != null) {
            customLoadingProgressSpinner.setVisibility(View.INVISIBLE);
        }
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setText(R.string.thank_repeat);
        authenticationStatusTextView.setText(R.string.data_failed);
        descriptionTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setText(text);
        // setOnClickListener replaces any earlier listener, so repeated errors do not stack
        // handlers. A tap reports true to the retake listener if the host provided one.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClicked = true;
                if (retakeStepsListListener != null) {
                    retakeStepsListListener.onRetakeStepsList(true);
                }

            }
        });
    }

    /**
     * Hides whichever of the three step bars the current layout contains.
     */
    private void makeProgressBarsInvisible() {
        if (backProgressBar != null)
            backProgressBar.setVisibility(View.INVISIBLE);
        if (frontProgressBar != null)
            frontProgressBar.setVisibility(View.INVISIBLE);
        if (faceProgressBar != null)
            faceProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike showError, the close button stays hidden and all three step placeholders get the
     * error icon, so no retake action is offered. Every progress indicator is stopped as well.
     */
    public void showGallazaError(String text) {
        if (customResultsImageView != null) {
            customResultsImageView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause_button));
        }

        if (customLoadingProgressSpinner != null) {
            customLoadingProgressSpinner.setVisibility(View.INVISIBLE);
        }
        makeProgressBarsInvisible();
        btnClose.setVisibility(View.INVISIBLE);
        if (materialProgressBar != null)
            materialProgressBar.setVisibility(View.INVISIBLE);
        if (facePhotoPlaceHolder != null)
            facePhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);
        if (backPhotoPlaceHolder != null)
            backPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);
        if (frontPhotoPlaceHolder != null)
            frontPhotoPlaceHolder.setImageResource(R.drawable.ic_gallaza_spinner_error);
        authenticationStatusTextView.setText(R.string.data_failed);
        descriptionTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Locale.getLanguage gives a lowercase ISO code. English, Lithuanian and Russian each select
     * their own field, and any other code, for example "de", falls back to the English text.
     */
    private void handleErrorMessage(String language, ErrorMessage errorMessage) {
        switch (language) {
            case "en":
                showError(errorMessage.getEn());
                break;
            case "lt":
                showError(errorMessage.getLt());
                break;
            case "ru":
                showError(errorMessage.getRu());
                break;
            default:
                showError(errorMessage.getEn());
                break;
        }
    }


    @Override
    public void onAttach(Context context) {
        // Both listeners are optional. A host that implements neither leaves them null, and the
        // calls that use them are skipped.
        if (context instanceof OnAuthenticationResultFragmentClosed) {
            mFragmentClosedListener = (OnAuthenticationResultFragmentClosed) context;
        }
        if (context instanceof RetakeStepsListListener) {
            retakeStepsListListener = (RetakeStepsListListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mFragmentClosedListener != null) {
            mFragmentClosedListener = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Implemented by the host context so that onAttach can store it in mFragmentClosedListener.
     */
    public interface OnAuthenticationResultFragmentClosed {
        void onAuthenticationResultFragmentClosed(boolean canQuit);
    }

    /**
     * The host receives true when the user taps the repeat button that showError sets up after a
     * failed authentication.
     */
    public interface RetakeStepsListListener {
        void onRetakeStepsList(Boolean retakeSteps);
    }


}
