/*
 * Loads custom typefaces from assets, caches them per Font, and applies them recursively to a view
 * tree. A TextView declares its font in the layout by its text scale X, which getRealCustom turns
 * into one of the Font constants. Tagging each TextView with FONT_TAG stops a later pass from
 * applying a font to it twice. The file names behind each Font are chosen once at class load, from
 * the build type.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class FontManager {
	static final String LOG_TAG = "FonManager";
	
	static class Font {
		final String name;

		Font(String name) {
			this.name = name;
		}

		String getPathInData(Context c) {
			return "file://" + c.getFilesDir().getAbsolutePath() + "/" + name;
		}
	}

	/**
	 * In the LT build several weights share the same file, so those constants load identical
	 * faces.
	 */
	static final Font Condensed_Semi_Bold = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-500.ttf") : new Font("ProximaNovaCond_Sbold.otf");
	static final Font Condensed_Bold = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-500.ttf") : new Font("ProximaNovaCond_Bold.otf");
	static final Font Condensed_Regular =(BuildConfig.type == AppType.LT) ? new Font("MuseoSans-300.ttf") : new Font("ProximaNovaCond_Reg.otf");
	static final Font Semi_Bold = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-500.ttf") : new Font("ProximaNova_Semibold.otf");
	static final Font Bold = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-900.ttf") : new Font("ProximaNova_Bold.ttf");
	static final Font BoldLess = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-700.ttf") : new Font("ProximaNova_Bold.ttf");
	static final Font Regular = (BuildConfig.type == AppType.LT) ? new Font("MuseoSans-500.ttf") : new Font("ProximaNova_Regular.ttf");
	static final Font Icomoon = new Font("icomoon.ttf");
	static final Font Icons = new Font("icons.ttf");

	/**
	 * Font does not override equals or hashCode, so entries are keyed by the identity of the
	 * static Font constants.
	 */
	private final HashMap<Font, Typeface> fonts = new HashMap<Font, Typeface>();
	private final Context context;

	FontManager(Context context) {
		this.context = context;
	}

	// The text scale X set in layouts encodes which custom font to use; it is reset to 1 afterwards.
	public Typeface getRealCustom(TextView textView, Typeface orig) {
		float value = textView.getTextScaleX();
		textView.setTextScaleX(1.0f);
		// Maps scale X to an index, so 2.3 gives round(23 - 20) = 3, which is Condensed_Regular.
		// Values outside 0..8, including the reset value 1.0 (giving -10), fall back to
		// Condensed_Semi_Bold.
		long c = Math.round(10f * value - 20f);
		
		int p = (int) (c + 0.1);
			
		switch (p) {
		case 0:
			return getTypeface(Condensed_Semi_Bold);
		case 1:
			return getTypeface(Condensed_Semi_Bold);
		case 2:
			return getTypeface(Condensed_Bold);
		case 3:
			return getTypeface(Condensed_Regular);
		case 4:
			return getTypeface(Semi_Bold);
		case 5:
			return getTypeface(Bold);
		case 6:
			return getTypeface(Regular);
		case 7:
			return getTypeface(Icons);
		case 8:
			return getTypeface(BoldLess);
		}
		return getTypeface(Condensed_Semi_Bold);
	}

	public Typeface getCustom(TextView tv, Typeface orig) {
		return getRealCustom(tv, orig);
	}

	public void updateFonts(View v) {
		if (v instanceof ViewGroup) {
			updateFontsGroup((ViewGroup) v);
		} else {
			updateFontsChild(v);
		}
	}
	
	public void updateFontsAndMark(View v) {
		// Only a group whose plain tag is null is recursed. Otherwise updateFontsChild runs, which
		// changes nothing for a group that is not a TextView.
		if (v instanceof ViewGroup && v.getTag() == null) {
			updateFontsGroup((ViewGroup) v);
		} else {
			updateFontsChild(v);
		}
		v.setTag(R.string.FONTS_UPDATED_TAG, true);
	}

	public void updateFontsChild(View v) {
		if (v instanceof EditText) {
			
			EditText et = (EditText) v;

			// Edit fields whose input type has bit 0x80 set always get Semi_Bold, whatever their
			// scale X is.
			if ((et.getInputType() & 0x80) != 0) {
				
				if (et.getTag(R.string.FONT_TAG) != null)
					return;
				et.setTypeface(getTypeface(Semi_Bold), Typeface.NORMAL);
				et.setTag(R.string.FONT_TAG, true);
				return;
			}
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// This guard matters because getRealCustom has already reset scale X to 1. A second
			// pass would otherwise replace the chosen font with the fallback.
			if (tv.getTag(R.string.FONT_TAG) != null)
				return;
			tv.setTypeface(getCustom(tv, tv.getTypeface()), Typeface.NORMAL);
			tv.setTag(R.string.FONT_TAG, true);
		}
	}

	public void updateFontsGroup(ViewGroup vg) {
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			updateFonts(vg.getChildAt(i));
		}
	}

	public Typeface getTypeface(Font f1) {
		// Loads lazily from assets. On failure it prints the error and returns null without
		// caching anything, so the next call tries again.
		Typeface res = fonts.get(f1);
		if (res == null) {
			try {
				res = Typeface.createFromAsset(context.getAssets(), f1.name);
				fonts.put(f1, res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Puts a typeface into the cache, overriding the face that getTypeface would load for that
	 * Font.
	 */
	public void setTypeface(Font font, Typeface typeface) {
		fonts.put(font, typeface);
	}
	
	void setFont(EditText et, Font font) {
		// Sets FONT_TAG so later updateFonts passes keep this explicit font.
		et.setTextScaleX(1.0f);
		et.setTypeface(getTypeface(font), Typeface.NORMAL);
		et.setTag(R.string.FONT_TAG, true);
	}
}
