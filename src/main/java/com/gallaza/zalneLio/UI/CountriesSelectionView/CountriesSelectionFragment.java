/*
 * Shows the document issuing countries that the activity's view model prepared for selection. Each
 * country is a one-line text row with an optional flag drawn on its left, and a tap is passed back
 * to that view model. The view model comes from the activity's provider, so this dialog shares it
 * with the activity and its other fragments. The list is rebuilt whenever the selection LiveData
 * changes, for as long as this dialog's view lives.
 */
package com.gallaza.zalneLio.UI.CountriesSelectionView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.gallaza.zalneLio.Networking.Status;
import com.gallaza.zalneLio.ViewModelsCoreLogic.CameraViewModel;
import com.zalneLio.R;

/**
 * Dialog listing the document issuing countries, the one found by IP first. A tap selects the
 * country on the activity's CameraViewModel, which also asks the agreement screen to close this
 * dialog.
 */
public class CountriesSelectionFragment extends DialogFragment {

    public static CountriesSelectionFragment newInstance() {
        return new CountriesSelectionFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_countries_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root has to be a ListView, because any other root fails this cast.
        ListView countriesListView = (ListView) view;
        // The view model is requested from the activity, not from this fragment, so the dialog
        // gets the same instance that prepared the list and that reacts to the selection.
        CameraViewModel cameraViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel.class);

        // Loading and error resources, or a resource with no list, leave the adapter that is
        // already set unchanged. Observing with the view's lifecycle stops the updates when the
        // dialog's view is destroyed.
        cameraViewModel.getCountriesListForSelectionLiveData().observe(getViewLifecycleOwner(), countries -> {
            if (countries != null && countries.status == Status.SUCCESS && countries.data != null) {
                countriesListView.setAdapter(new ArrayAdapter<Country>(requireContext(),
                        android.R.layout.simple_list_item_1, countries.data) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // The stock one-line layout has a TextView as its root. The adapter would
                        // otherwise show the item's toString, so the name is set here explicitly.
                        TextView countryView = (TextView) super.getView(position, convertView, parent);
                        Country country = getItem(position);
                        countryView.setText(country.getName());
                        // A resId of 0 draws no flag, which is the case for every country built by
                        // fetchCountriesList.
                        countryView.setCompoundDrawablesWithIntrinsicBounds(country.getResId(), 0, 0, 0);
                        return countryView;
                    }
                });
            }
        });
        // A tap can only hit a row of an adapter that is already set, and such an adapter holds
        // Country items, so this cast always sees a Country.
        countriesListView.setOnItemClickListener((parent, itemView, position, id) ->
                cameraViewModel.selectedCountry((Country) parent.getItemAtPosition(position)));
    }
}
