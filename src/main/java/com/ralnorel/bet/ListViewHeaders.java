/*
 * Adds one vertical LinearLayout to a ListView as a header, so any number of views can be stacked
 * in that single header slot and read back by position.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ListViewHeaders {
    private ListView listView;
    private LinearLayout headers;

    ListViewHeaders(Context context, ListView lv) {
        listView = lv;
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        // AbsListView layout params, because the container becomes a list child: full width, with
        // height following its children.
        headers.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(headers);
    }

    void addHeader(View child) {
        headers.addView(child);
    }

    /**
     * Returns null for an index outside the added children, as ViewGroup.getChildAt does.
     */
    View getHeader(int index) {
        return headers.getChildAt(index);
    }

    ViewGroup getParent() {
        return headers;
    }
}
