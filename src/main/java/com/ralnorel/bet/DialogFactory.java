/*
 * Builds and shows message dialogs with an optional title and up to two buttons, and returns the
 * shown Dialog. The short showMessage overloads pass null for the missing buttons and callbacks.
 * For builds other than the LT type, showMessage uses the platform AlertDialog builder; for LT it
 * fills the custom R.layout.dialog. showWebViewMessage always uses the custom layout, with a
 * WebView rendering the message as HTML. In the custom layouts each button first runs its callback
 * and then dismisses the dialog.
 */
package com.ralnorel.bet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class DialogFactory {

	static Dialog showMessage(Context context, FontManager f, String title, String message, String positive) {
		return showMessage(context, f, title, message, positive, null, null, null);
	}

	static Dialog showMessage(Context context, FontManager f, String title, String message, String positive, final Click positive_callback) {
		return showMessage(context, f, title, message, positive, positive_callback, null, null);
	}

	static Dialog showMessage(final Context context,
		FontManager f,
		String title,
		String message,
		String positive,
		final Click positive_callback,
		String negative,
		final Click negative_callback) {

		// The builder branch treats empty strings like null for the title and buttons, while the
		// custom branch below only checks for null, so there an empty label still shows its
		// button.
		if (BuildConfig.type != AppType.LT) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			if (title != null && title.length() > 0) {
				alertDialogBuilder.setTitle(Html.fromHtml(title));
			}

			alertDialogBuilder.setMessage(Html.fromHtml(message));

			if (positive != null && positive.length() > 0) {
				// An AlertDialog button dismisses the dialog by itself, so the callback is all
				// that runs here.
				alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (positive_callback != null) {
							positive_callback.onClick();
						}
					}
				});
			}

			if (negative != null && negative.length() > 0) {
				alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (negative_callback != null) {
							negative_callback.onClick();
						}
					}
				});
			}

			return alertDialogBuilder.show();
		} else {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);

			View back = dialog.findViewById(R.id.back);
			TextView t = (TextView) back.findViewById(R.id.title);

			// With no title the whole title container is hidden, not just the text.
			if (title != null) {
				// Newlines are turned into <br> because HTML rendering treats a raw newline as
				// plain whitespace; for example "a\nb" would otherwise show as "a b".
				t.setText(Html.fromHtml(title.replace("\n", "<br>")));
				t.setVisibility(View.VISIBLE);
			} else {
				back.findViewById(R.id.title_container).setVisibility(View.GONE);
			}

			View closeButton = back.findViewById(R.id.close);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}

			// The transparent window background lets the layout's own background and shape show
			// instead of the default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			TextView m = (TextView) dialog.findViewById(R.id.message);
			if (message != null) {
				m.setText(Html.fromHtml(message.replace("\n", "<br>")));
			} else {
				m.setVisibility(View.GONE);
			}

			final Button p = (Button) dialog.findViewById(R.id.positive);
			if (positive != null) {
				p.setText(positive);
				p.setVisibility(View.VISIBLE);
				p.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positive_callback != null) {
							positive_callback.onClick();
						}

						dialog.dismiss();
					}
				});
			} else {
				p.setVisibility(View.GONE);
			}

			// The separator is hidden first and shown again only when a negative button exists, so
			// a single button stands alone.
			View s = dialog.findViewById(R.id.negativeSep);
			if (s != null) {
				s.setVisibility(View.GONE);
			}

			Button n = (Button) dialog.findViewById(R.id.negative);
			if (negative != null) {

				if (s != null) {
					s.setVisibility(View.VISIBLE);
				}

				n.setText(negative);
				n.setVisibility(View.VISIBLE);
				n.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negative_callback != null) {
							negative_callback.onClick();
						}

						dialog.dismiss();
					}
				});
			} else {
				n.setVisibility(View.GONE);
			}

			// Fonts are applied to the whole content view before show() so the first frame already
			// uses them.
			f.updateFonts(back);
			dialog.show();

			// The window wraps its content in both directions on both device types. It is applied
			// after show().
			if (Constants.TABLET) {
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			} else {
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}

			return dialog;
		}
	}

	static Dialog showWebViewMessage(Context context,
		FontManager f,
		String title,
		String message,
		String positive,
		final Click positive_callback,
		String negative,
		final Click negative_callback) {


		// Same structure as the custom showMessage branch, except the message goes into a WebView
		// and there is no builder path.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_webview);

		View back = dialog.findViewById(R.id.back);
		TextView t = (TextView) back.findViewById(R.id.title);

		if (title != null) {
			t.setText(Html.fromHtml(title.replace("\n", "<br>")));
			t.setVisibility(View.VISIBLE);
		} else {
			back.findViewById(R.id.title_container).setVisibility(View.GONE);
		}

		View closeButton = back.findViewById(R.id.close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		WebView m = (WebView) dialog.findViewById(R.id.message);

		// Content access and JavaScript are switched on before any data is loaded.
		m.getSettings().setAllowContentAccess(true);
		m.getSettings().setJavaScriptEnabled(true);

		if (message != null) {
			m.setBackgroundColor(Color.parseColor("#222326"));
			// The message string is loaded as HTML with no base URL, so it is rendered as given
			// without newline conversion.
			m.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
			m.setWebViewClient(new WebViewClient() {
				// Returning true after loadUrl keeps followed links inside this WebView instead of
				// handing them to another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
		} else {
			m.setVisibility(View.GONE);
		}

		final Button p = (Button) dialog.findViewById(R.id.positive);
		if (positive != null) {
			p.setText(positive);
			p.setVisibility(View.VISIBLE);
			p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positive_callback != null) {
						positive_callback.onClick();
					}

					dialog.dismiss();
				}
			});
		} else {
			p.setVisibility(View.GONE);
		}

		View s = dialog.findViewById(R.id.negativeSep);
		if (s != null) {
			s.setVisibility(View.GONE);
		}

		Button n = (Button) dialog.findViewById(R.id.negative);
		if (negative != null) {

			if (s != null) {
				s.setVisibility(View.VISIBLE);
			}

			n.setText(negative);
			n.setVisibility(View.VISIBLE);
			n.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negative_callback != null) {
						negative_callback.onClick();
					}

					dialog.dismiss();
				}
			});
		} else {
			n.setVisibility(View.GONE);
		}

		f.updateFonts(back);
		dialog.show();

		if (Constants.TABLET) {
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		} else {
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		return dialog;
	}

	/**
	 * Callback for a button press, taking no arguments; null callbacks are allowed and skipped.
	 */
	interface Click {
		void onClick();
	}
}
