/*
 * Static helpers shared across the app: formatting seconds and parsing server date strings,
 * rewriting HTML colour markup for Html.fromHtml, null-safe and deep equality for strings, bundles
 * and org.json values, and resolving sport icon and background drawables by resource name with
 * fallbacks. Other helpers scroll list, recycler and scroll views so an item is visible, build
 * tinted state drawables and round avatars, justify TextView text with sized invisible spans, and
 * read raw resources, URIs and media paths. The only shared state is the icon remap table and the
 * static date formatters, which each parse method sets to UTC before parsing.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    static final String LOG_TAG = Utils.class.getSimpleName();

    static final boolean log = false;

    /**
     * Lookup table used by IconIdRemap; ids 12 and 56 both resolve to the drawable name built from
     * 11.
     */
    private static SparseIntArray iconIdsMap=new SparseIntArray();
    static {
        iconIdsMap.put(12,11);
        iconIdsMap.put(56,11);

    }



    /**
     * Hours are not wrapped at 24, so 3725 seconds gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String secondsToTimeString(long timesInSec) {
        long hours = timesInSec / 3600;
        long minutes = (timesInSec / 60) % 60;
        long secomds = (timesInSec) % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secomds);
    }

    public static void setBack(View view, int res) {

        // Padding is captured before the background changes because a background with its own
        // padding replaces the view's padding; restoring it afterwards keeps the content position
        // unchanged.
        Rect padding = getPadding(view);
        view.setBackgroundResource(res);
        setPadding(view, padding);
    }


    public static Spanned getFixedHtml(String text) {
        // Turns an element with class "var purple" into the same element wrapped in a font tag
        // whose colour depends on the build type, e.g. <b class="var purple">x</b> becomes <font
        // color="#A02488"><b>x</b></font> outside LT builds.
        text = text.replaceAll("<([^<>]*?) class=\"var purple\">(.*?)</(.*?)>", BuildConfig.type == AppType.LT ? "<font color=\"#0073CF\"><$1>$2</$1></font>" : "<font color=\"#A02488\"><$1>$2</$1></font>");
        // Inline style colours are moved into font tags, since that is the colour form the legacy
        // Html.fromHtml parser reads.
        text = text.replaceAll("<([^<>]*?) style='color:(.*?);'>(.*?)</(.*?)>", "<font color=\"$2\"><$1>$3</$1></font>");
        return Html.fromHtml(text);
    }
    public static String wrapInColor(String text,int c) {
            // The mask drops the alpha byte, so 0xFFA02488 is written as "#a02488".
            return "<font color=\"#"+Integer.toHexString(c&0xffffff)+"\">"+text+"</font>";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Returns the longest common prefix, e.g. "abcd" and "abxy" give "ab"; when one string is null
     * the other is returned whole, and two nulls give "".
     */
    public static String getSimilarStart(String s1, String s2) {
        String result;
        if (s1 == null && s2 == null) {
            result = "";
        } else if (s1 == null && s2 != null) {
            result = s2;
        } else if (s1 != null && s2 == null) {
            result = s1;
        } else {

            // Starting from the shorter length means a string that is a prefix of the other, e.g.
            // "ab" and "abc", is returned entirely when no mismatch is found.
            int length = Math.min(s1.length(), s2.length());
            result = s1.substring(0, length);
            for (int i = 0; i < length; i++) {
                if (s1.charAt(i) != s2.charAt(i)) {
                    result = s1.substring(0, i);
                    break;
                }
            }

        }
        return result;
    }

    public static String removeParamsFromUrl(String url) {
        int last = url.lastIndexOf('?');
        // A '?' at index 0 is not treated as a separator, so "?x=1" stays unchanged while
        // "a/b?x=1" becomes "a/b"; url must not be null.
        if (last > 0 && last < url.length()) {
            return url.substring(0, last);
        }
        return url;
    }

    public static boolean equalBundles(Bundle b1, Bundle b2) {
        // Bundles of different size differ at once; with equal sizes, checking every key of b1
        // against b2 is enough.
        if (b1.size() != b2.size()) {
            return false;
        }
        for (String key : b1.keySet()) {
            Object o1 = b1.get(key);
            Object o2 = b2.get(key);
            // Nested bundles are compared recursively; when that comparison fails the values still
            // go through the null and equals checks below.
            if (!(o1 instanceof Bundle && o2 instanceof Bundle && equalBundles((Bundle) o1, (Bundle) o2))) {
                if (o1 == null) {
                    // A null value in b1 only matches when b2 has the same key mapped to null, not
                    // when the key is absent from b2.
                    if (o2 != null || !b2.containsKey(key)) {
                        return false;
                    }
                } else if (!o1.equals(o2)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Same padding save and restore as the resource overload, for a drawable instance.
     */
    public static void setBack(View view, Drawable res) {
        Rect padding = getPadding(view);

        view.setBackgroundDrawable(res);

        setPadding(view, padding);
    }

    /**
     * The Rect only holds the four padding sizes; its fields are not coordinates.
     */
    private static Rect getPadding(View view) {
        Rect padding = new Rect();
        padding.left = view.getPaddingLeft();
        padding.right = view.getPaddingRight();
        padding.top = view.getPaddingTop();
        padding.bottom = view.getPaddingBottom();
        return padding;
    }

    private static void setPadding(View view, Rect padding) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    public static Drawable getStatesForOrangeButton(Context context,int resDrawableId) {
        return getStatesForOrangeButton(context,context.getResources().getDrawable(resDrawableId));

    }

    private static Drawable getStatesForOrangeButton(Context context,Drawable normal) {
        StateListDrawable sld = new StateListDrawable();

        // The pressed copy is created from the constant state and mutated so the colour filter
        // applies to it alone and not to the normal drawable sharing that state.
        Drawable pressed = normal.getConstantState().newDrawable(context.getResources()).mutate();
        // The multiply colour has zero RGB, so every pixel's colour becomes the orange add colour
        // while its alpha is kept, giving an orange silhouette.
        pressed.setColorFilter(
                new LightingColorFilter(0xff000000, context.getResources().getColor(R.color.orange)));
        // StateListDrawable picks the first matching entry, so pressed and focused are checked
        // before the plain enabled state.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{android.R.attr.state_focused}, pressed);
        sld.addState(new int[]{android.R.attr.state_enabled}, normal);
        // Disabled buttons also show the orange variant.
        sld.addState(new int[]{-android.R.attr.state_enabled}, pressed);

        return sld;
    }


    /**
     * Ids not in the table come back unchanged: 12 and 56 give 11, while 7 stays 7.
     */
    public static int IconIdRemap(int iconId) {
        return iconIdsMap.get(iconId,iconId);
    }

    public static int getIconId(int iconId, Context context) {
        if(iconId == SportInfo.STREAM && BuildConfig.type == AppType.LT){
            return R.drawable.stream_sport_ref;
        }
        // getIdentifier returns 0 when no drawable has that name, e.g. an id whose "sport_<id>"
        // drawable does not exist, which triggers the fallback below.
        int resId = context.getResources().getIdentifier("sport_" + IconIdRemap(iconId), "drawable", context.getPackageName());
        if (resId == 0) {
            resId = R.drawable.sport_23;
        }
        return resId;
    }

    public static int getLargeIconId(int iconId, Context context) {
        if(iconId == SportInfo.ALL){
            return R.drawable.all;
        }
        if(iconId == SportInfo.STREAM && BuildConfig.type == AppType.LT){
            return R.drawable.stream_sport_ref;
        }
        // Same name lookup as getIconId, with the "sport_large_" prefix and its own fallback.
        int resId = context.getResources().getIdentifier("sport_large_" + IconIdRemap(iconId), "drawable", context.getPackageName());
        if (resId == 0) {
            resId = R.drawable.sport_large_23;
        }
        return resId;
    }
    public static int getSportBackId(int sportId,Context context) {

        // Sport ids 27 to 30 share one background.
        if (sportId >=27 && sportId<=30 ) {
            sportId = 27;
        }


        // Tablets use the "sport_bgr_large_" set; either branch falls back to the drawable for 18,
        // and yields 0 if that name is also absent.
        if (Constants.TABLET) {
            int bgrid;

            bgrid = context.getResources().getIdentifier("sport_bgr_large_" + sportId, "drawable", context.getPackageName());
            if (bgrid == 0) {
                bgrid = context.getResources().getIdentifier("sport_bgr_large_" + 18, "drawable", context.getPackageName());
            }
            return bgrid;
        } else {
            int bgrid;

            bgrid = context.getResources().getIdentifier("sport_bgr_" + sportId, "drawable", context.getPackageName());
            if (bgrid == 0) {
                bgrid = context.getResources().getIdentifier("sport_bgr_" + 18, "drawable", context.getPackageName());
            }
            return bgrid;
        }
    }


    public static String arrayToText(Object msg) {
        return arrayToText(msg, "\n");
    }
    public static String arrayToText(Object msg,String divider) {
        if (msg == null) {
            return "";
        }
        // Each element is followed by the divider, the last one included, so ["a","b"] gives
        // "a\nb\n"; anything other than a JSONArray is returned through toString.
        if (msg instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) msg;
            for (int i = 0; i < array.length(); i++) {
                builder.append(array.optString(i));
                builder.append(divider);
            }
            return builder.toString();
        }
        return msg.toString();
    }


    public static boolean isValidUrl(String url) {
        try {
            // Only checks java.net.URI syntax, so relative strings such as "abc" pass; null or
            // malformed input throws, is caught, and gives false.
            new URI(url);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    public static boolean equals(JSONObject o1 , JSONObject o2){

        // Called outside the try block, so null arguments throw instead of returning false.
        if(o1.length()!=o2.length())return false;
        try{
            Iterator<String> keys = o1.keys();
            while(keys.hasNext()) {
                String next =keys.next();
                // With equal sizes and every key of o1 found in o2, the two key sets are
                // identical.
                if(!o2.has(next)){
                    return false;
                }else{
                    Object v1 = o1.get(next);
                    Object v2 = o2.get(next);

                    // Values must have the same runtime class, so Integer 1 and Long 1 count as
                    // different.
                    if(v1.getClass()!= v2.getClass()){
                        return false;
                    }
                    if(v1 instanceof JSONArray){
                        if(!equals((JSONArray)v1, (JSONArray)v2))return false;
                    }else
                    if(v1 instanceof JSONObject){
                        if(!equals((JSONObject)v1,(JSONObject)v2))return false;
                    }else if(!v1.equals(v2)){
                        return false;
                    }
                }
            }
            return true;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public static boolean equalsNull(JSONArray v1,JSONArray v2){

        // Both null counts as equal; exactly one null counts as different.
        if(v1==null || v2==null){
            return v1==v2;
        }
        return equals(v1,v2);
    }

    public static boolean equals(JSONArray v1 , JSONArray v2){

        if(v1.length()!=v2.length()){
            return false;
        }
        try {
            for (int i = 0; i < v1.length(); i++) {

                Object obj1 = v1.get(i);
                Object obj2 = v2.get(i);
                // Elements are compared by position, so the same values in a different order are
                // unequal.
                if(obj1.getClass()!=obj2.getClass()){
                    return false;
                }

                if(obj1 instanceof JSONArray){
                    if(!equals((JSONArray)obj1,(JSONArray)obj2)){
                        return false;
                    }

                }else if(obj1 instanceof JSONObject){
                    if(!equals((JSONObject)obj1,(JSONObject)obj2)){
                        return false;
                    }
                }else if(!obj1.equals(obj2)){
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    public static Bitmap roundAvatar(Bitmap bitmap) {
        if(bitmap==null){
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();


        int widthLight = bitmapWidth;

        int heightLight = bitmapHeight;

        // Despite its name this is the side of the square output, the shorter of the two bitmap
        // dimensions.
        int radius = Math.min(heightLight, widthLight);

        Bitmap output = Bitmap.createBitmap(radius, radius,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        int paddingLight = 0;
        final Paint paintLight = new Paint();
        final Rect rectLight = new Rect(paddingLight, paddingLight, radius,radius);
        // Source rectangle is the centred square, e.g. a 200x100 bitmap gives side 100 and source
        // (50,0)-(150,100).
        final Rect rect = new Rect(bitmapWidth / 2 - radius / 2, bitmapHeight	/ 2  - radius /2,
                bitmapWidth / 2 + radius / 2, bitmapHeight / 2 + radius / 2);

        final float roundPxLight = radius /2;

        paintLight.setAntiAlias(true);
        // Clears the new bitmap to transparent so only the circle drawn next has pixels.
        canvas.drawARGB(0, 0, 0, 0);
        paintLight.setColor(0xff424242);
        canvas.drawCircle(roundPxLight, roundPxLight, roundPxLight, paintLight);

        // SRC_IN keeps the bitmap only where the circle already has pixels, clipping the cropped
        // square to a disc.
        paintLight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectLight, paintLight);

        return output;

    }

    public static Bitmap getBluredAvatar(Context context,Bitmap sentBitmap, int radius, int radMax) {
        return null;
    }


    public static void log(CookieManager cookieManager){
    }



    public static Date getDateFromLiveServerTimeLocal(String str) {
        try {
            // English symbols let the AM/PM marker parse whatever the device locale is; the result
            // uses the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("M/dd/yyyy h:mm:ss a", DateFormatSymbols.getInstance(Locale.ENGLISH));
            return formatter.parse(str);
        }catch(Exception e){
            e.printStackTrace();
        }
        // A parse failure yields the current time rather than null, so callers cannot tell it from
        // a real value.
        return new Date();
    }

    static final SimpleDateFormat liveServerTimeUtc = new SimpleDateFormat("M/dd/yyyy h:mm:ss a", DateFormatSymbols.getInstance(Locale.ENGLISH));

    public static Date getDateFromLiveServerTimeUtc(String str) {
        try {
            // Unlike the local variant, the shared formatter reads the string as UTC.
            liveServerTimeUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return liveServerTimeUtc.parse(str);
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Date();
    }
    static final SimpleDateFormat dateFromServerTimeZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final SimpleDateFormat dateFromServerTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static Date getDateFromServerTime(String str) {
        try {
            Date date;
            // A string containing 'Z' is parsed with a literal Z as UTC; otherwise the numeric
            // offset in the string, such as +0300, decides the instant.
            if(str.contains("Z")) {
                dateFromServerTimeZ.setTimeZone(TimeZone.getTimeZone("UTC"));
                //"2015-07-16T09:28:37Z"
                date = dateFromServerTimeZ.parse(str);
            }else{
                dateFromServerTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = dateFromServerTime.parse(str);
            }
            return date;
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Date();
    }
    static final SimpleDateFormat dateFromServerTimeNew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static Date getDateFromServerTimeNew(String str) {
        try {        dateFromServerTimeNew.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Pattern letter Z reads numeric offsets but not the letter Z, so a trailing "Z" is
            // rewritten to "+0000" first, e.g. ".123Z" becomes ".123+0000".
            Date date = dateFromServerTimeNew.parse(str.replaceAll("Z$", "+0000"));
            return date;
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Date();
    }
    public static void updateListView(ListView mainList) {
        mainList.setVerticalFadingEdgeEnabled(false);
    }

    /**
     * Both indices must be valid for the list; equal indices leave it unchanged.
     */
    static public <T> void swap(List<T> betHistory, int n, int n1) {
        T temp = betHistory.get(n);
        betHistory.set(n, betHistory.get(n1));
        betHistory.set(n1, temp);

    }

    /**
     * item is the row view shown for pos; the scrolls are posted so they run after the current
     * layout pass instead of during it.
     */
    public static void makeVisible(final ListView list, View item, final int pos) {


        if (item == null) {
            return;
        }
        int top = item.getTop();
        int itemHeight = item.getHeight();
        int totalHeight = list.getHeight();
        // A row cut off at the top is scrolled so it starts at the list's top.
        if (top < 0) {
            list.post(new Runnable() {
                public void run() {
                    list.setSelectionFromTop(pos, 0);
                }
            });

            return;
        }

        // A row taller than the list cannot fit, so the list is left as it is.
        if (totalHeight < itemHeight) {
            return;
        }

        if (top + itemHeight > totalHeight) {
            // Aligns the row's bottom with the list's bottom, e.g. list height 800 and row height
            // 200 give offset 600.
            final int finalOffset = totalHeight - itemHeight;
            list.post(new Runnable() {
                public void run() {
                    list.setSelectionFromTop(pos, finalOffset);
                }
            });

        }
    }

    public static void makeVisible(final int pos, final ListView list, final int minTop) {


        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        // Converts the adapter position to a child index; positions above the first visible row
        // are clamped to the first child.
        int posInList = pos - first;
        if (posInList < 0) {
            posInList = 0;
        }
        View item = list.getChildAt(posInList);
        if (item == null) {
            return;
        }
        int top = item.getTop();
        int itemHeight = item.getHeight();
        int totalHeight = list.getHeight();
        // Unlike the overload taking a view, a row cut off at the top is left alone here.
        if (top < 0) {
            return;
        }

        if (totalHeight < itemHeight) {
            return;
        }

        if (top + itemHeight > totalHeight) {
            int setto = totalHeight - itemHeight;
            // The offset never goes above minTop from the top, e.g. list 500 and row 480 give 20,
            // which becomes 50 when minTop is 50.
            if (setto < minTop) {
                setto = minTop;
            }

            final int finalOffset = setto;

            list.post(new Runnable() {
                public void run() {
                    list.setSelectionFromTop(pos, finalOffset);
                }
            });
        }
    }

    public static boolean equals(Object o, Object o2) {
        if (o == o2) {
            return true;
        } else if (o != null) {
            return o.equals(o2);
        } else if (o2 != null) {
            return o2.equals(o);
        }
        return false;
    }

    public static void makeVisible(int index, RecyclerView mainList) {
        // Needs a layout manager to be set; the scroll is animated.
        mainList.getLayoutManager().smoothScrollToPosition(mainList,null,index);
    }

    public static void makeVisible(int pos, ListView list) {
        // A minTop of 0 means the offset is not limited.
        makeVisible(pos,list,0);
    }
    /**
     * Returns value unless it is null, e.g. Default(null, "x") gives "x".
     */
    public static <E> E Default(E value, E defaultOne) {
        if(value == null){
            return defaultOne;
        }
        return value;
    }

    public static void makeVisible(View item, ScrollView scroller, int hintSize) {

        Rect scrollBounds = new Rect();
        // The drawing rect is the visible area in scrolled coordinates, and item.getY is compared
        // against it directly.
        scroller.getDrawingRect(scrollBounds);

        float top = item.getY();
        // hintSize adds extra space below the item that should also become visible.
        float bottom = top + item.getHeight() + hintSize ;

        // Only scrolls down, and only when the viewport is taller than the item; e.g. visible
        // bottom 1000, item Y 900, height 150 and hint 20 scroll by 70.
        if (scrollBounds.bottom < bottom && scrollBounds.height() > item.getHeight()) {

            {

                int scrollBy = (int) (bottom - scrollBounds.bottom);
                scroller.smoothScrollBy(0, scrollBy);
            }
        }
    }

    /**
     * Only direct children are searched and the first match wins; s must not be null, and tags
     * that are not equal Strings never match.
     */
    public static  View findViewWithTagInChildren(ViewGroup button, String s) {
        for (int i=0; i<button.getChildCount(); i++) {
            View v = button.getChildAt(i);
            if (s.equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }


    public static void makeVisibleLast(final ListView list, View item, final int pos) {


        if (item == null) {
            return;
        }
        int top = item.getTop();
        int itemHeight = item.getHeight();
        int totalHeight = list.getHeight();
        // Nothing happens when the row's bottom is already inside the list.
        if ((top+itemHeight)<totalHeight ) {
            return;
        }


        // A row shorter than the list is aligned to the list's bottom.
        if (itemHeight < totalHeight) {

            final int finalOffset = totalHeight - itemHeight;
            Log.v(LOG_TAG, "makeVisible  offset " + finalOffset);
            list.post(new Runnable() {
                public void run() {
                    list.setSelectionFromTop(pos, finalOffset);
                }
            });
        }else if ((top>0) && (top<totalHeight)  ) {

            // A row at least as tall as the list whose top lies inside it is moved to the top
            // instead.
            Log.v(LOG_TAG, "makeVisible  offset 0 ");
            list.post(new Runnable() {
                public void run() {
                    list.setSelectionFromTop(pos, 0);
                }
            });
        }
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 4000x3000 image requested at 1000x1000 goes 1 to 2 (2000x1500) to 4
        // (1000x750), so 4 is returned; options must already hold outWidth and outHeight.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Smallest power of 2 that brings both height and width within
            // the requested height and width.
            while ((height / inSampleSize) > reqHeight
                    || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the raw bytes of a resource.
     *
     * @param context The {@link Context} to use.
     * @param resId The resource ID to read.
     * @return bytes The resource's raw bytes.
     * @throws IOException If the resource could not be read.
     */private static byte[] getResource(Context context,
            int resId) throws IOException {
        Resources r = context.getResources();
        // The raw resource is read in 4096-byte chunks into memory; the finally block closes the
        // stream even when a read throws.
        InputStream is = r.openRawResource(resId);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int bytesRead;
        try {
            while((bytesRead = is.read(buf, 0, buf.length)) != -1) {
                byteStream.write(buf, 0, bytesRead);
            }
        } finally {
            is.close();
        }

        return byteStream.toByteArray();
    }

    /**
     * Reads the text of a raw resource.
     *
     * @param context The {@link Context} to use.
     * @param resId The resource ID to read.
     * @return s The resource's text.
     * @throws IOException If the resource could not be read.
     */
    public static String getStringResource(Context context,
            int resId, Charset charset) throws IOException {
        return new String(getResource(context, resId), charset);
    }

    public static String getStringResource(Context context,
                                           int resId) throws IOException {
        // Same as the charset overload, decoding as UTF-8.
        return new String(getResource(context, resId), Charset.forName("UTF-8"));
    }

    public static InputStream getInputStreamFromUri(Uri uri, Context context) {
        if(uri!=null) {
            try {
                // The content resolver is tried first; if it throws or returns null, the URI path
                // is tried as a file on disk.
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    return inputStream;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                File path = new File(uri.getPath());

                if (path.exists()) {
                    return new FileInputStream(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null is returned for a null uri or when both ways fail; a returned stream belongs to the
        // caller, who must close it.
        return null;
    }

    public static JSONObject fromMap(Map<String, String> map) {
        JSONObject jo = new JSONObject();
        for(String key :map.keySet()){
            try {
                // org.json removes the key when the value is null, so null map values add no
                // entry.
                jo.put(key,map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }
    public static JSONObject fromBundle(Bundle bundle) {
        JSONObject jo = new JSONObject();
        for(String key :bundle.keySet()){
            try {
                // A value JSONObject rejects only drops that key; the loop continues with the
                // rest.
                jo.put(key,bundle.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }
    /**
     * Posts the work so the text already has a layout; each line except the last is widened to the
     * view's width by giving its inner spaces transparent ImageSpans of equal width, then the view
     * gets the spanned text back.
     */
    public static void justify(final TextView textView) {

        final AtomicBoolean isJustify = new AtomicBoolean(false);

        final String textString = textView.getText().toString();

        final TextPaint textPaint = textView.getPaint();

        final CharSequence test = textView.getText();
        // Spans are set on the view's own text when it is already Spannable, otherwise on a copy
        // that replaces it at the end.
        final Spannable spannable = test instanceof Spannable ? (Spannable) test : new SpannableString(textString);

        textView.post(new Runnable() {
            @Override
            public void run() {

                if (!isJustify.get()) {
                    // Forces the layout to exist before its lines are read.
                    textView.onPreDraw();
                    final Layout layout = textView.getLayout();
                    int lineCount = layout.getLineCount();
                    int width = textView.getWidth();

                    for (int j = 0; j < lineCount; j++) {
                        int lineStart = layout.getLineStart(j);
                        int lineEnd = layout.getLineEnd(j);
                        String line = textString.substring(lineStart, lineEnd);

                        // The last line keeps its natural spacing.
                        if (j == (lineCount - 1)) {
                            break;
                        }

                        String trim = line.trim();
                        String replaceAll = line.replaceAll(" ", "");
                        float lineWidth = textPaint.measureText(replaceAll);
                        // Free width is shared by the spaces inside the trimmed line, e.g. width
                        // 300, letters 240 and 3 inner spaces give 20 px per space.
                        float diff = (width - lineWidth) / (trim.length() - replaceAll.length());
                        Set<Integer> positions = spacePositionInEnds(line);

                        for (int i = 0; i < line.length(); i++) {
                            char c = line.charAt(i);
                            Drawable drawable = new ColorDrawable(0x00ffffff);

                            if (c == ' ') {

                                // Leading and trailing spaces get zero-width spans so they add no
                                // visible gap.
                                if (positions.contains(i)) {
                                    drawable.setBounds(0, 0, 0, 0);
                                } else {
                                    drawable.setBounds(0, 0, (int) diff, 0);
                                }
                                ImageSpan imageSpan = new ImageSpan(drawable);
                                // Line offsets from the layout index the whole text, so lineStart
                                // + i is the space's position in the spannable.
                                spannable.setSpan(imageSpan, lineStart + i, lineStart + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }

                    textView.setText(spannable);
                    isJustify.set(true);
                }
            }
        });
    }

    /**
     * Returns the indices of leading and trailing spaces, e.g. "  ab " gives {0, 1, 4}; an empty
     * string gives an empty set.
     */
    private static Set<Integer> spacePositionInEnds(String s) {
        Set positionSet = new HashSet<Integer>();

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                positionSet.add(i);
            } else {
                break;
            }
        }

        // A string of only spaces has every index already collected, so the trailing scan is
        // skipped.
        if (positionSet.size() == s.length()) {
            return positionSet;
        }


        // The backward scan stops before index 0, which the leading scan has already handled.
        for (int i = s.length() - 1; i > 0; i--) {
            if (s.charAt(i) == ' ') {
                positionSet.add(i);
            } else {
                break;
            }
        }

        return positionSet;
    }

    /**
     * @param ctx context used to query the content resolver
     * @param contentUri content uri of the file
     * @return file path stored for the given content uri
     */
    public static String getRealPathFromURI(Context ctx,Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Only the media DATA column is requested; a null cursor or an empty result gives
            // null.
            cursor = ctx.getContentResolver().query(contentUri, proj,  null, null, null);
            if (cursor == null) {
                return null;
            }
            // Throws if the provider's result lacks the DATA column; the cursor is still closed by
            // the finally block.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
