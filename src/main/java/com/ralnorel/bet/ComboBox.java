/*
 * Turns an inflated layout into a single-choice picker. A click, wired in onFinishInflate through
 * a weakly held listener, calls showDialog. That shows a dialog whose ListView uses the shared
 * adapter and starts with the positions in mSelected checked. Tapping a row runs fixSelection,
 * which copies the checked positions into mSelected and calls countValue to draw the choice into
 * the child text or image view, then dismisses the dialog. Every dismissal, including a tap
 * outside, notifies observers of the Selected observable. The layout must contain a TextView with
 * id text and may contain a URLImage with id image.
 */
package com.ralnorel.bet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ComboBox extends RelativeLayout {

    /**
     * Observers registered here are notified after each dialog dismissal and after
     * forceSellection.
     */
    private final Selected mSelectedObservable = new Selected();
    /**
     * Adapter positions of the chosen rows. setSelected and getSelected share this list by
     * reference rather than copying it.
     */
    private List<Integer> mSelected = new ArrayList<Integer>();
    /**
     * Values of zero or below turn off the limit checked in fixSelection.
     */
    private int mMaxSelectable = -1;
    private ListAdapter mListAdapter;
    private String mTitle;
    private Listener listener;

    interface Listener {
        void onShowDialog(ComboBox comboBox);
    }

    void initialize() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelected(List<Integer> selected) {
        mSelected = selected;
    }

    public void setAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void maxSelectableItems(int maxSelectable) {
        mMaxSelectable = maxSelectable;
    }

    public ComboBox(Context context) {
        super(context);
        initialize();
    }

    public ComboBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Counts the checked rows and compares one less than that count with the limit. With a limit
     * of 1, two checked rows give 1 and the old selection is restored, while one checked row gives
     * 0 and is accepted. The single-choice list built by showDialog never has more than one row
     * checked.
     */
    private void fixSelection(ListView lv) {
        SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
        int num = 0;
        for (int j = 0; j < checkedItemPositions.size(); j++) {
            final boolean b = checkedItemPositions.valueAt(j);
            if (b) {
                num++;
            }
        }
        num--;
        if (!(mMaxSelectable > 0 && mMaxSelectable <= num)) {
            Log.e("ComboBox", "onClick ");
            // Rebuilds the list from the SparseBooleanArray keys, which are adapter positions;
            // entries whose value is false are skipped.
            mSelected.clear();
            for(int i = 0; i < checkedItemPositions.size(); i++) {
                final boolean b = checkedItemPositions.valueAt(i);
                if (b) {
                    int index = checkedItemPositions.keyAt(i);
                    Log.e("ComboBox", "mSelected i " + i + " index " + index);
                    mSelected.add(index);
                }
            }
            countValue();
        } else {
            // too many checked: restore the previous selection
            initSelections(lv);
            countValue();
        }
    }

    /**
     * Needs an adapter whenever the list is non-empty, since the stored position is looked up in
     * it.
     */
    public Object getFirstSelected() {
        if (mSelected.size() > 0) {
            return mListAdapter.getItem(mSelected.get(0));
        }
        return null;
    }

    public int getFirstSelectedIndex() {
        if (mSelected.size() > 0) {
            return mSelected.get(0);
        }
        return -1;
    }

    /**
     * Draws the first selected item. Without an image child, its toString is parsed as HTML into
     * the text view; with one, an item implementing ImageTextInterface hides the text and loads
     * its image URL. More than one selection leaves the views untouched, and any exception is
     * printed rather than thrown.
     */
    void countValue() {
        try {
            int num = mSelected.size();
            Log.e("ComboBox", "Selected Count " + num + " mListAdapter " + mListAdapter);
            URLImage image = (URLImage) findViewById(R.id.image);
            if (image == null) {
                if (num == 0) {
                    getText().setText(null);
                } else if (num == 1) {
                    Log.e("ComboBox", "id " + getId() + " mSelected " + mSelected + " mListAdapter " + mListAdapter + " selected index " + mSelected.get(0).toString());
                    String str = mListAdapter.getItem(mSelected.get(0)).toString();
                    Log.e("ComboBox", "item " + str);
                    getText().setText(Html.fromHtml(str));
                }
            } else {
                if (num == 0) {
                    getText().setVisibility(VISIBLE);
                    getText().setText(null);
                } else if(num == 1 && mListAdapter.getItem(mSelected.get(0)) instanceof ImageTextInterface) {
                    ImageTextInterface item = (ImageTextInterface) mListAdapter.getItem(mSelected.get(0));
                    getText().setVisibility(GONE);
                    image.sizeTo = false;
                    image.setVisibility(VISIBLE);
                    image.setImageFromUrl(item.getImage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TextView getText() {
        TextView viewById = (TextView) findViewById(R.id.text);
        return viewById;
    }
    
    /**
     * Observable.setChanged is protected, so this override makes it public for ComboBox to call;
     * without the flag, notifyObservers does not reach observers.
     */
    static class Selected extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
    
    public Observable getSelectedObservable() {
        return mSelectedObservable;
    }
    
    public List<Integer> getSelected() {
        return mSelected;
    }

    /**
     * Out-of-range positions are ignored. An adapter must already be set, because its count bounds
     * the check.
     */
    public void forceSellection(int position) {
        if (position >= 0 && position < mListAdapter.getCount()) {
            mSelected.clear();
            mSelected.add(position);
            countValue();
            mSelectedObservable.setChanged();
            mSelectedObservable.notifyObservers();
        }
    }

    /**
     * Checks the stored positions in the list. The returned -1 is what showDialog passes to
     * setSelection.
     */
    private int initSelections(ListView lv) {
        lv.clearChoices();
        if (mSelected != null) {
            for (Integer position : mSelected) {
                lv.setItemChecked(position, true);
            }
        }
        return -1;
    }
    
    /**
     * Does nothing until an adapter is set. The listener is told before the dialog is built, so it
     * can still change the title or selection used below.
     */
    void showDialog() {
        if (mListAdapter == null) {
            return;
        }

        if (listener != null) {
            listener.onShowDialog(this);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(mTitle);
        final ListView listView = new ListView(getContext());
        Utils.updateListView(listView);
        listView.setDivider(getContext().getResources().getDrawable(R.drawable.divider));
        listView.setDividerHeight(getContext().getResources().getDimensionPixelSize(R.dimen.dividerHeight));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(mListAdapter);
        listView.setBackgroundColor(getContext().getResources().getColor(R.color.main_back));
        listView.setSelection(initSelections(listView));
        alertDialogBuilder.setView(listView);

        // The dialog is created before the click listener is attached because that listener
        // dismisses this instance.
        final Dialog dialog = alertDialogBuilder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fixSelection(listView);
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // Fires on both row taps and cancellation, so observers are notified even when the
        // selection did not change.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("ComboBox", "onDismiss ");
                mSelectedObservable.setChanged();
                mSelectedObservable.notifyObservers();
            }
        });

        dialog.show();
    }
    
    /**
     * Holds the ComboBox weakly; if it has been collected, a click does nothing.
     */
    private static class MyOnClickListener implements OnClickListener {

        private final WeakReference<ComboBox> comboBoxWeak;
        
        public MyOnClickListener(ComboBox comboBox) {
            comboBoxWeak = new WeakReference<ComboBox>(comboBox);
        }
        
        @Override
        public void onClick(View v) {
            ComboBox comboBox = comboBoxWeak.get();
            if (comboBox != null) {
                comboBox.showDialog();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setClickable(true);
        setOnClickListener(new MyOnClickListener(this));
    }
    
}
