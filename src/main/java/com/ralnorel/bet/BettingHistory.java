/*
 * Account screen fragment that shows the user's betting history as a vertical list. onCreateView
 * builds the breadcrumb path, sets up the RecyclerView with dividers, and creates a
 * BettingHistoryData fed by the user's cashout states. It then registers an expandable adapter as
 * that data's listener. Later page loads and cashout updates reach the list through that listener.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BettingHistory extends AccountFragment {
    BettingHistoryData data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beting_history2, container, false);
        View blurredAvatar = view.findViewById(R.id.blurredAvatar);
        // The avatar view may be absent from the layout, and the URL may be null. Both cases leave
        // the view as inflated.
        if (blurredAvatar != null) {
            String avatar = getApi().getAvatarUrl();
            if (avatar != null)
                ((URLBlureImage) blurredAvatar).setImageFromUrl(avatar);
        }
        PathItem path = view.findViewById(R.id.path);
        path.addGoto(path.addTextItem(R.string.account), this);
        path.addTextIconTextItem(getActivity().getResources().getText(R.string.betting_history).toString(), R.string.icon_betting_history);
        addLinesToPath(path);
        RecyclerView recyclerView = view.findViewById(R.id.listView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.addItemDecoration(new DividerDecoration(linearLayoutManager, getResources().getColor(R.color.divider)));
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        data = new BettingHistoryData(getApi(), getApi().getUser().cashoutStates);
        BettingHistoryExpandableAdapter adapter = new BettingHistoryExpandableAdapter(getContext(), getFontManager(), getApi().getSettingsState(), data, getLanguageManager(), getApi().getSettingsState());
        // addListener calls BettingHistoryChanged at once, so the adapter holds the current
        // flattened list before it is attached.
        data.addListener(adapter);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onLanguageChanged(Language oldLanguage, Language newLanguage) {
        View view = getView();
        if (view == null) return;
        getLanguageManager().updateTransilations(view);
        // Clearing resets paging and bumps the generation, so responses still pending are dropped.
        // The empty list then shows the loading row, and binding that row fetches page 0 again.
        data.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void show(Main main) {
        // Nothing is shown before the view exists, so this call cannot reach the base class with a
        // null view.
        if (getView() == null) return;
        super.show(main);
    }
}
