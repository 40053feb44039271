/*
 * Fragment whose view is just the options_menu layout, inflated without attaching it so the
 * fragment manager adds it to the container.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ContentFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.options_menu, container, false);
        return view;
	}
}
