/*
 * Shows a screen where the user picks a document issuing country and ticks two agreement
 * checkboxes before a session starts. Shared state lives in the activity-scoped CameraViewModel:
 * the two checkbox flags and countrySelected are plain fields, and whether submit is allowed is a
 * LiveData that the fragment both writes and observes. onViewCreated binds the view fields, and
 * onActivityCreated then sets fonts, observers and listeners, so it depends on that call order. A
 * successful submit sets the document country from partner info and starts the session; otherwise
 * a Snackbar says what is missing. Country choice goes through a CountriesSelectionFragment dialog
 * that is looked up by tag and dismissed on a ViewModel signal or when the view is destroyed.
 */
package com.gallaza.zalneLio.UI.InitialAgreementView;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.Networking.Resource;
import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.UI.CountriesSelectionView.CountriesSelectionFragment;
import com.gallaza.zalneLio.UI.CountriesSelectionView.Country;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.gallaza.zalneLio.helpers.enums.FontEnum;
import com.zalneLio.R;

import java.util.ArrayList;

/**
 * The hosting context must implement OnFragmentInteractionListener; onAttach throws otherwise.
 */
public class InitialAgreementFragmnet extends Fragment {

    /**
     * newInstance stores its two strings in the arguments Bundle under these keys, and onCreate
     * reads them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private AppCompatButton submitOkButton;
    CameraViewModel cameraViewModel;

    private View rootView;
    /**
     * Held so that the dismiss observer and onDestroyView can close the dialog this fragment
     * opened. It stays null until the country button is clicked while no dialog with the tag
     * exists.
     */
    private CountriesSelectionFragment countriesSelectionFragment;

    protected SparseArray<ArrayList<Country>> mCountriesMap =
            new SparseArray<>();

    CheckBox checkBox;
    CheckBox checkBox2;
    TextView termsAndConditions;
    TextView issuingCountry;

    /**
     * The same tag is used to show the dialog and to look it up, so a second click while the
     * dialog is open does not create a duplicate.
     */
    private String COUNTRIES_SELECTION_DIALOG_FRAGMENT = "COUNTRIES_SELECTION_DIALOG_FRAGMENT";
    ArrayList<Country> countriesList;
    /**
     * Set only if the IP-based country lookup already holds a SUCCESS value when onActivityCreated
     * runs.
     */
    private String countryFromIdString;
    AppCompatButton countriesSelectionButton;
    ConstraintLayout countriesSpinnerLayout;

    public InitialAgreementFragmnet() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InitialAgreementFragmnet.
     */
    public static InitialAgreementFragmnet newInstance(String param1, String param2) {
        InitialAgreementFragmnet fragment = new InitialAgreementFragmnet();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so any fragment of the same activity that asks for
        // CameraViewModel gets this instance and shares its flags.
        cameraViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel.class);
        // Each creation starts with submit reported unavailable. The availability observer
        // registered in onActivityCreated then greys the button.
        cameraViewModel.setInitialAgreementButtonAvailability(false);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fonts are applied only when the controller has settings; otherwise the typefaces from
        // the layout remain.
        if(GallazaController.getInstance().getSettings()!=null){
            GallazaSettings settings = GallazaController.getInstance().getSettings();
            submitOkButton.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            checkBox.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT));
            checkBox2.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT));
            countriesSelectionButton.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            issuingCountry.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
            termsAndConditions.setTypeface(settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
        }

        observeCountriesSelectionAvailability();

        countriesSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                assert activity != null;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment previousFragment = fragmentManager.findFragmentByTag(COUNTRIES_SELECTION_DIALOG_FRAGMENT);
                if (previousFragment == null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    countriesSelectionFragment = CountriesSelectionFragment.newInstance();
                    countriesSelectionFragment.setTargetFragment(InitialAgreementFragmnet.this,5);
                    countriesSelectionFragment.show(transaction, COUNTRIES_SELECTION_DIALOG_FRAGMENT);
                }
            }
        });

        if(getActivity()!=null){
            // Builds the first checkbox label from five string parts whose colors alternate. Parts
            // 1, 3 and 5 use the titles color and parts 2 and 4 use the button color, so the
            // middle pieces stand out.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(setColoredSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementTitlesTextColor)), getResources().getString(R.string.initial_text_part)));
            stringBuilder.append(setColoredSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementButtonColor)), getResources().getString(R.string.initial_text_part_2)));
            stringBuilder.append(setColoredSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementTitlesTextColor)), getResources().getString(R.string.initial_text_part_3)));
            stringBuilder.append(setColoredSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementButtonColor)), getResources().getString(R.string.initial_text_part_4)));
            stringBuilder.append(setColoredSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementTitlesTextColor)), getResources().getString(R.string.initial_text_part_5)));
            checkBox.setText(stringBuilder);
        }


        // The current value is read only once here; later updates to the IP country are not
        // observed.
        Resource<String> res = cameraViewModel.getCountryFromIPLiveDataAndDecideToShowFragment().getValue();
        if(res!=null && res.status == Status.SUCCESS)
            countryFromIdString = res.data;

        countriesList = new ArrayList<>();

        // A non-null country sets the button's icon and name, marks countrySelected and recomputes
        // availability from the two checkbox flags. A null value changes nothing, so the previous
        // label stays.
        cameraViewModel.getSelectedCountryLiveData().observe(this,
                country -> {
                    if(country!=null){
                        countriesSelectionButton.setCompoundDrawablesWithIntrinsicBounds(country.getResId(),0,0,0);
                        countriesSelectionButton.setText(country.getName());
                        cameraViewModel.countrySelected = true;
                        if(cameraViewModel.checkBoxChecked && cameraViewModel.check2BoxChecked) {
                            cameraViewModel.setInitialAgreementButtonAvailability(true);
                        }else {
                            cameraViewModel.setInitialAgreementButtonAvailability(false);
                        }
                    }
                });

        // true enables the button and tints it with the accent color. false only switches the
        // background and tint to dark grey and does not change the enabled state, so clicks still
        // reach the handler that shows the Snackbar.
        cameraViewModel.getInitialAgreementButtonAvailability().observe(this,
                available -> {
                    if(available!=null) {
                        if (available) {
                            submitOkButton.setEnabled(true);
                            submitOkButton.setBackgroundColor(getResources().getColor(R.color.gallazaColorAccent));
                            submitOkButton.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.gallazaColorAccent));
                        } else {
                            submitOkButton.setBackgroundColor(getResources().getColor(R.color.colorAccentGallazaDarkgrey));
                            submitOkButton.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccentGallazaDarkgrey));
                        }
                    }
                });

        // Only a true value closes the dialog, and only if this fragment opened one; false or null
        // leaves it open.
        cameraViewModel.getDismissCountryDialogLiveData().observe(this,
                dismiss -> {
                    if(dismiss!=null && dismiss){
                        if(countriesSelectionFragment!=null){
                            countriesSelectionFragment.dismiss();
                        }
                    }
                    });

        // A SUCCESS closing response tells the ViewModel to stop adding this fragment; any other
        // status is ignored.
        cameraViewModel.getInitialFragmentClosingLiveData().observe(this,
                closingResponse -> {
                    if(closingResponse!=null && closingResponse.status == Status.SUCCESS){
                        cameraViewModel.setAddInitialAgreementFragmentMutableLiveData(false);
                    }
                });

        // Each checkbox listener stores its state in the ViewModel, then requires all three flags
        // to be true. For example, with both boxes ticked and no country chosen the result is
        // false, and the selected-country observer later flips it to true.
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cameraViewModel.check2BoxChecked = b;
                if(cameraViewModel.checkBoxChecked && cameraViewModel.countrySelected && cameraViewModel.check2BoxChecked) {
                    cameraViewModel.setInitialAgreementButtonAvailability(true);
                }else {
                    cameraViewModel.setInitialAgreementButtonAvailability(false);
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    cameraViewModel.checkBoxChecked = b;
                if(cameraViewModel.checkBoxChecked && cameraViewModel.countrySelected && cameraViewModel.check2BoxChecked) {
                    cameraViewModel.setInitialAgreementButtonAvailability(true);
                }else {
                    cameraViewModel.setInitialAgreementButtonAvailability(false);
                }
            }
        });

        submitOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the LiveData value rather than the button's enabled state. A null value
                // returns without any feedback.
                Boolean value = cameraViewModel.getInitialAgreementButtonAvailability().getValue();
                if (value==null)
                    return;
                if(value){
                    // The partner-info observer is registered before startSession is called.
                    // LiveData also delivers a value it already holds once this fragment is
                    // started.
                    handleCountrySetting();
                    cameraViewModel.startSession();
                }else{
                    // The country is checked first, so with no country and unticked boxes only the
                    // country message appears. The terms message reads the checkbox widgets
                    // directly rather than the ViewModel flags.
                    if(!cameraViewModel.countrySelected){
                        Snackbar.make(rootView, R.string.select_your_document_issuing_country_message, Snackbar.LENGTH_SHORT).show();
                    }else if(!checkBox.isChecked() || !checkBox2.isChecked()){
                        Snackbar.make(rootView, R.string.agree_with_terms_of_service_message, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The document country is set from the selected country unless partner info succeeded and
     * carries its own country. A non-success status also falls back to the selected country. A
     * null resource sets nothing. Each call replaces the previous observer.
     */
    private void handleCountrySetting() {
        // Removing this fragment's earlier observer stops repeated submit presses from stacking
        // observers that would each set the country.
        cameraViewModel.getPartnerInfoLiveData().removeObservers(this);
        cameraViewModel.getPartnerInfoLiveData().observe(this, last->{
            if(last!=null){
                if(last.status == Status.SUCCESS){
                    // The partner's own country takes precedence over the selected one
                    if(last.data.getCountry() == null){
                        cameraViewModel.setCountryForDocument(cameraViewModel.getSelectedCountryLiveData().getValue());
                    }
                }else{
                    cameraViewModel.setCountryForDocument(cameraViewModel.getSelectedCountryLiveData().getValue());
                }
            }
        });
    }

    /**
     * When the country dialog is not allowed, the picker is disabled and the title switches to the
     * predefined-country text. The first country of a successful list is then selected
     * automatically. An empty, failed or null list selects nothing. The inner observer is owned by
     * this fragment and replaced on each emission.
     */
    private void observeCountriesSelectionAvailability() {
        cameraViewModel.getCountrySelectionAvailabilityMutableLiveData().observe(this, canShowDialog->{
            // A null or true value leaves the picker enabled and the title unchanged.
            if(canShowDialog!=null && !canShowDialog){
                countriesSelectionButton.setEnabled(false);
                issuingCountry.setText(getResources().getString(R.string.select_your_document_issuing_country_message_predifined));
                assert getActivity() != null;
                // Removing the existing observers first stops repeated false emissions from adding
                // another list observer.
                cameraViewModel.getCountriesListMutableLiveData().removeObservers(this);
                cameraViewModel.getCountriesListMutableLiveData().observe(this, countries -> {
                    if(countries!=null && countries.status == Status.SUCCESS && countries.data!=null){
                        // Only the first entry is selected; for example, a list of three countries
                        // selects the one at index 0.
                        if(countries.data.size()>=1){
                            cameraViewModel.selectedCountry(countries.data.get(0));
                        }
                    }
                });
            }
        });
    }

    /**
     * Colors the whole text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
     * uncolored, so when several of these are appended into one builder each color stays within
     * its own part.
     */
    private SpannableString setColoredSpan(ForegroundColorSpan spanColor, String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(
                spanColor,
                0,
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView and before onActivityCreated, so these fields are bound before
        // any listener or observer uses them.
        checkBox = view.findViewById(R.id.checkBox);
        termsAndConditions = view.findViewById(R.id.terms_and_conditions);
        issuingCountry = view.findViewById(R.id.select_your_document_issuing_country);
        checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.gallazaInitialAgreementTitlesTextColor));
        checkBox2 = view.findViewById(R.id.checkBox2);
        checkBox2 = view.findViewById(R.id.checkBox2);
        // Html.fromHtml turns the markup in the string resource into styled text for the second
        // checkbox.
        checkBox2.setText(Html.fromHtml(getString(R.string.first_checkbox)));
        submitOkButton = view.findViewById(R.id.submitButton);
        countriesSelectionButton = view.findViewById(R.id.countries_button_selection);
        countriesSpinnerLayout = view.findViewById(R.id.countries_spinner_layout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dismissAllowingStateLoss avoids a failure when the view is torn down after state has
        // been saved. Clearing the reference keeps the dismiss observer from acting on an old
        // dialog.
        if(countriesSelectionFragment!=null){
            countriesSelectionFragment.dismissAllowingStateLoss();
            countriesSelectionFragment = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_initial_agreement_view, container, false);
        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // The listener is null before onAttach and after onDetach, so presses made at those times
        // are dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("gallaza2.0","onPauseInitial");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener throws, so the hosting
        // activity must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to the activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
