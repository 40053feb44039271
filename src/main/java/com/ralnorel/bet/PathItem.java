/*
 * Builds a path of items inside this LinearLayout. Each item is a text, an icon with text, or a
 * text icon with text, and the plain add methods put an arrow after the item. addGoto gives
 * clickable views increasing indices, so the Listener learns which step was tapped. empty()
 * removes all children and restarts the numbering. Every view is added to getRoot(), which returns
 * this layout itself.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PathItem extends LinearLayout
{
    /**
     * The next index that addGoto hands out. empty() resets it to 0.
     */
    int nodeIndex = 0;

    public PathItem(Context context)
    {
        super(context);
    }

    public PathItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PathItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Only this constructor turns on drawing for the view group. The other two keep the
        // ViewGroup default.
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    void empty()
    {
        removeAllViews();
        nodeIndex = 0;
    }

    void addArrow()
    {
        // Inflated with attachToRoot true, so the arrow is appended straight after the last child.
        LayoutInflater.from(getContext()).inflate(R.layout.path_arrow, getRoot(), true);
    }

    void addGoto(View view, final Listener listener)
    {
        // Post-increment: the first addGoto after empty() gets 0 and the next one gets 1. The
        // final copy makes the click report the index held when it was registered. addGoto does
        // not add the view to the layout.
        final int depth = nodeIndex++;

        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.gotoPathIndex(depth);
            }
        });
    }

    public View addTextItem(int str_id)
    {
        // Inflated without attaching so the view can be set up before addView. The root is passed
        // so the layout params fit this layout.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.path_text, getRoot(), false);
        TextView view = (TextView) v;
        // Clears any TEXT_TAG tag on the item.
        v.setTag(R.string.TEXT_TAG, null);
        view.setText(str_id);
        getRoot().addView(v);
        addArrow();
        return view;
    }

    public View addTextItem(String str)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.path_text, getRoot(), false);
        TextView view = (TextView) v;
        v.setTag(R.string.TEXT_TAG, null);
        // The string is read as HTML, so markup is rendered with styling and plain text shows
        // unchanged.
        view.setText(Html.fromHtml(str));
        getRoot().addView(v);
        addArrow();
        return view;
    }

    public View addIconTextItemNoArrow(String str, int str_id)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.path_icon_text, getRoot(), false);

        // A resource id of 0 means no icon. INVISIBLE hides the icon but keeps its space, while
        // the URL variant below uses GONE, which removes the space.
        if(str_id == 0)
        { v.findViewById(R.id.icon).setVisibility(View.INVISIBLE); }
        else
        {
            ImageView view = (ImageView) v.findViewById(R.id.icon);
            view.setImageResource(str_id);

            v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(str);

        getRoot().addView(v);
        return v;
    }

    public View addTextIconTextItemNoArrow(String str, int str_id)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.path_texticon_text, getRoot(), false);

        if (str_id == 0) {
            v.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        } else {
            // In this layout the icon is a TextView, and str_id is a string resource shown as
            // text.
            TextView view = (TextView) v.findViewById(R.id.icon);
            view.setText(str_id);

            v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(str);

        getRoot().addView(v);
        return v;
    }

    public View addIconTextItemNoArrow(String str, String icon_url)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.path_icon_text, getRoot(), false);

        // icon_url must not be null because isEmpty is called on it. A non-empty URL is loaded
        // into the icon by Picasso, which fills it in later.
        if(!icon_url.isEmpty())
        {
            ImageView view = (ImageView) v.findViewById(R.id.icon);
            Picasso.get().load(icon_url).into(view);
        }
        else
        {
            v.findViewById(R.id.icon).setVisibility(View.GONE);
        }

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(str);

        getRoot().addView(v);
        return v;
    }

    /**
     * The same item as addIconTextItemNoArrow, followed by an arrow. Returns the item, not the
     * arrow.
     */
    public View addIconTextItem(String str, int str_id)
    {
        View v = addIconTextItemNoArrow(str, str_id);
        addArrow();
        return v;
    }

    public View addTextIconTextItem(String str, int str_id) {
        View v = addTextIconTextItemNoArrow(str, str_id);
        addArrow();
        return v;
    }

    public View addIconTextItem(String str, String str_id)
    {
        View v = addIconTextItemNoArrow(str, str_id);
        addArrow();
        return v;
    }

    ViewGroup getRoot()
    {
        return this;
    }

    interface Listener
    {
        void gotoPathIndex(int index);
    }
}
