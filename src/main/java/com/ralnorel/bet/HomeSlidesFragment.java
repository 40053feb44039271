/*
 * Shows one home slide: an image loaded through the API unless memory is low, a title, and HTML
 * content in a transparent WebView. newInstance stores the links JSON as a string, because a
 * Bundle has no JSONObject type, and onCreateView parses it back. When links exist, tapping the
 * full view or following the matching URL inside the content calls Main.openLink, and other URLs
 * go to an external ACTION_VIEW activity. Without links, every navigation inside the WebView is
 * swallowed.
 */
package com.ralnorel.bet;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeSlidesFragment extends BaseFragment {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = HomeSlidesFragment.class.getSimpleName();

	public static final String KEY_TITLE = "title";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_LINKS = "links";

	public static Fragment newInstance(String url, String content,
			String title, JSONObject links) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_IMAGE, url);
		bundle.putString(KEY_CONTENT, content);
		bundle.putString(KEY_TITLE, title);
		if (links != null)
			bundle.putString(KEY_LINKS, links.toString());
		Fragment fragment = new HomeSlidesFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreatedSimple(savedInstanceState);
    }

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.home_slides, container, false);

		Bundle bundle = this.getArguments();
		// When isLowMemory is true, the image view is left unloaded.
		if (!isLowMemory())
		{
			String url = bundle.getString(KEY_IMAGE);
            URLImageSpinner image = (URLImageSpinner) view.findViewById(R.id.image);
            String path = getApi().getImagePath(url);
            image.setImageFromUrl(path);
		}
		String title = bundle.getString(KEY_TITLE);
		((TextView) view.findViewById(R.id.title)).setText(title);
		String content = bundle.getString(KEY_CONTENT);

		@SuppressWarnings("deprecation")
    final WebView webview =  (WebView) view.findViewById(R.id.content);
		webview.setWebChromeClient(new WebChromeClient());
		
		String linksString = bundle.getString(KEY_LINKS);
		// A parse failure is only logged, which leaves the default WebView client and no tap
		// handler on the full view. An empty links object still gets the tap handler but no
		// OpenLink client.
		if (linksString != null && linksString.length() > 0) {
			try {
				JSONTokener tokener = new JSONTokener(linksString);
				final JSONObject links = new JSONObject(tokener);
				if (links.length() > 0) {
					webview.setWebViewClient(new OpenLink(links));
				}
                view.findViewById(R.id.full).setOnClickListener(new MyOnClickListener(((Main) getActivity()),links));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Returning true for every URL keeps the WebView on the loaded content.
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					return true;
				}
			});
		}
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(0x00000000);
		
		webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); 
		// With a null base URL the page loads with about:blank as its origin.
		webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// Empty content removes the WebView from the layout instead of leaving a blank area.
		if (content.length() > 0)
			webview.setVisibility(View.VISIBLE);
		else
			webview.setVisibility(View.GONE);
		
		return view;
	}
	
	private static class MyOnClickListener implements View.OnClickListener {

        /**
         * The handler holds only a weak reference, so it does not keep the activity alive.
         */
        private final WeakReference<Main> mainWeak;
        private final JSONObject link;

        public MyOnClickListener(Main main, JSONObject jsonObject) {
            this.mainWeak = new WeakReference<>(main);
            this.link = jsonObject;
        }

        @Override
        public void onClick(View v) {
            Main main = mainWeak.get();
            if (main != null)
                main.openLink(link);
        }
    }
	
	class OpenLink extends WebViewClient {
		final JSONObject links;

		OpenLink(JSONObject links) {
			this.links = links;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (links != null) {
					if (url.equals(links.getString("link"))) {
						Main main = (Main) getActivity();
						if (main != null)
							main.openLink(links);
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	}
}
