/*
 * Fragment screen that lists the account's transactions in a RecyclerView fed by
 * TransactionsAdapter, which pages its data from the API itself. onCreateView builds the layout,
 * the blurred avatar and the navigation path, and attaches a first adapter. show attaches a fresh
 * adapter so the list restarts from its first page. getListView lets the adapter reach the list to
 * scroll expanded rows into view.
 */
package com.ralnorel.bet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class Transactions extends AccountFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transactions, container, false);

        // The blurred avatar is optional in the layout and is only filled when the API reports an
        // avatar URL.
        View bluredAvatar = v.findViewById(R.id.blurredAvatar);
        if (bluredAvatar != null) {
            String url = getApi().getAvatarUrl();
            if (url != null) {
                ((URLBlureImage) bluredAvatar).setImageFromUrl(url);
            }
        }

        PathItem nav = (PathItem) v.findViewById(R.id.path);

        // The account item is wired through addGoto so it navigates from this screen. It is
        // followed by a transactions item and by whatever lines addLinesToPath appends.
        View account = nav.addTextItem(R.string.account);
        nav.addGoto(account, this);
        nav.addTextIconTextItem(getActivity().getResources().getText(R.string.transactions).toString(), R.string.icon_transactions);
        this.addLinesToPath(nav);
        RecyclerView recyclerView = ((RecyclerView) v.findViewById(R.id.listView));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerDecoration dividerItemDecoration = new DividerDecoration(linearLayoutManager, getResources().getColor(R.color.divider));

        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter starts empty with a loading footer, and binding that footer fetches the
        // first page.
        recyclerView.setAdapter(new TransactionsAdapter(getApi(), getFontManager(), this));

        return v;
    }


    @Override
    public void show(Main parent) {
        View v = getView();
        if (v == null) {
            return;
        }
        RecyclerView listView = ((RecyclerView) v.findViewById(R.id.listView));
        listView.setAdapter(new TransactionsAdapter(getApi(), getFontManager(), this));
    }

    /**
     * Returns null before the view is created or after it is destroyed. TransactionsAdapter uses
     * it to scroll an expanded row into view.
     */
    RecyclerView getListView() {
        View v = getView();
        if (v == null)
            return null;
        return (RecyclerView) v.findViewById(R.id.listView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
