/*
 * Builds one tappable slide view from fragment arguments written by one of two factories: an image
 * plus a parameter, or an image plus a JSON link and three texts. onCreateView reads those
 * arguments, loads the image through the API's image path, fills or hides each text, and chooses
 * the tap action. A parsed link goes to Main.openLink, and a slide without a link passes its
 * parameter to the host activity's Listener.onOpenCasinoGame. That listener is set only in
 * myAttach, so myAttach must have run before such a tap.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GameSlide extends BaseFragment
		implements Messenger.Listener {

    /**
     * Bundle keys for the arguments: both factories write IMAGE_URL, PARAM is written only by
     * newInstance, and LINK, TITLE, SUBTEXT and BUTTONTEXT only by newInstanceWithLink.
     */
    static final String IMAGE_URL = "IMAGE_URL";
    static final String PARAM = "PARAM";
    static final String LINK = "LINK";
    static final String TITLE = "TITLE";
    static final String SUBTEXT = "SUBTEXT";
    static final String BUTTONTEXT = "BUTTONTEXT";

	/**
	 * Host activity cast in myAttach; only slides without a link call it.
	 */
	Listener listener;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreatedSimple(savedInstanceState);
    }

    /**
     * Builds a slide whose tap passes param to the listener; with no LINK argument, onCreateView
     * takes the listener branch and hides all three text views.
     */
    public static Fragment newInstance(
		 String url, String param)
    {
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, url);
        bundle.putString(PARAM, param);
        Fragment fragment = new GameSlide();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a slide whose tap opens link, which must be a JSON object string; a null link falls
     * back to the listener branch with a null param.
     */
    public static Fragment newInstanceWithLink(
            String url, String link, String title, String subtext, String buttontext)
    {
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, url);
        bundle.putString(LINK, link);
        bundle.putString(TITLE, title);
        bundle.putString(SUBTEXT,subtext);
        bundle.putString(BUTTONTEXT,buttontext);
        Fragment fragment = new GameSlide();
        fragment.setArguments(bundle);
        return fragment;
    }
	
	public interface Listener
	{
		public void onOpenCasinoGame(String name);
	}

	/**
	 * Throws ClassCastException when the host activity does not implement Listener, so the cast
	 * fails at attach time rather than at the first tap.
	 */
	@Override
	public void myAttach(Activity activity)
	{
		super.myAttach(activity);
		try {
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OptionsMenuListener");
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for messages each time a view is created; onMessage does nothing with any of
        // them.
        Messenger.getInstance().addListener(this);

        final View view = inflater.inflate(R.layout.game_slide, container, false);
        try
        {
            Bundle bundle = this.getArguments();
            final String param = bundle.getString(PARAM);
            // The null default lets the link check below tell the two factory kinds apart.
            final String link = bundle.getString(LINK, null);
            String url = bundle.getString(IMAGE_URL);

            // An empty or missing url skips loading and leaves the image view as the layout
            // defines it.
            if (url != null && !url.isEmpty()) {
                URLImageSpinner image = (URLImageSpinner) view.findViewById(R.id.image);
                String path = getApi().getImagePath(url);
                image.setImageFromUrl(path);
            }

            // slides created by newInstance carry no texts, so these may be null
            String title = bundle.getString(TITLE);

            // An empty or missing text is made INVISIBLE rather than GONE, so the view keeps its
            // space in the layout; "<br>" in the text becomes a line break.
            if ( title != null && !title.isEmpty()) {
				((TextView) view.findViewById(R.id.casino_title_text)).setText(title.replaceAll("<br>", "\n"));
			}
			else
			{
				((TextView) view.findViewById(R.id.casino_title_text)).setVisibility(View.INVISIBLE);
			}
			
			String subtext = bundle.getString(SUBTEXT);
			if (subtext != null && !subtext.isEmpty()) {
				((TextView) view.findViewById(R.id.casino_subtext)).setText(subtext.replaceAll("<br>", "\n"));
			}
			else
			{
				((TextView) view.findViewById(R.id.casino_subtext)).setVisibility(View.INVISIBLE);
			}
			
			String buttontext = bundle.getString(BUTTONTEXT);
			if (buttontext != null && !buttontext.isEmpty()) {
				((TextView) view.findViewById(R.id.casino_button_text)).setText(buttontext.replaceAll("<br>", "\n"));
			}
			else
			{
				((TextView) view.findViewById(R.id.casino_button_text)).setVisibility(View.INVISIBLE);
			}
			
            // A link that fails to parse is only logged, and the slide then gets no click listener
            // at all.
            if (link != null) {
                try {
                    JSONTokener tokener = new JSONTokener(link);
                    final JSONObject linkdata = new JSONObject(tokener);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity is looked up at click time because getActivity returns
                            // null once the fragment is detached.
                            final Main main = (Main) getActivity();
                            if (main != null)
                                main.openLink(linkdata);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onOpenCasinoGame(param);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Any failure above, such as absent arguments, is logged, and the view is returned
            // filled as far as it got.
            e.printStackTrace();
        }


        return view;
    }

	@Override
	public void onMessage(int messageId, Object arg) {
	}
}
