/*
 * Keeps the app-wide display settings (the odds format and the user's time zone) and converts
 * server timestamps between fixed string patterns. Views registered through addCoefView and
 * addDateView are kept in weak maps together with their raw value. This lets setCoefficient and
 * setTimeZone rewrite every still-live view from the stored raw value rather than from its
 * displayed text. Listeners are also held weakly and are told of coefficient changes, while a time
 * zone change only refreshes the registered date views. The formatters are static and shared, so
 * every parse step first sets that formatter's zone.
 */
package com.ralnorel.bet;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class SettingsState {
    final static String LOG_TAG = SettingsState.class.getSimpleName();

    /**
     * Display modes for getText: SHORT gives date and minutes, LONG adds seconds and HOURS gives
     * only the time of day; any other value returns the input string unchanged.
     */
    static final int SHORT = 1;
    static final int LONG = 2;
    static final int HOURS = 3;

    /**
     * Server pattern with a numeric offset such as +0000 after the seconds; the two live patterns
     * take a literal Z, or milliseconds followed by an offset.
     */
    static final SimpleDateFormat serverLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    static final SimpleDateFormat liveServerLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final SimpleDateFormat liveServerLongNew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final SimpleDateFormat localShort = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    static final SimpleDateFormat localLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat localTime = new SimpleDateFormat("HH:mm");

    /**
     * Starts at EU, and setCoefficient maps null back to EU, so this field cannot become null
     * through that setter.
     */
    Coefficient coefficient = Coefficient.EU;
    /**
     * No zone is set until setTimeZone is called.
     */
    TimeZone timeZone;
    /**
     * Weak keys let a view drop out once nothing else references it; the value is the raw
     * coefficient string that Coefficient.getValue reformats on each switch.
     */
    private final WeakHashMap<TextView, String> coefHolers = new WeakHashMap<>();
    static class DateInfo {
        final String date;
        final int type;
        DateInfo(String date, int type) {
            this.date = date;
            this.type = type;
        }
    }
    /**
     * Same weak-key scheme as coefHolers, storing the raw server date and its display mode so the
     * text can be rebuilt for a new zone.
     */
    private final WeakHashMap<TextView, DateInfo> dateHolers = new WeakHashMap<>();

    interface Listener {
        void onSettingsStateChanged(SettingsState settingsState);
    }

    /**
     * Only the keys matter; a listener that is no longer referenced elsewhere stops being called
     * even without removeListener.
     */
    private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
    /**
     * A new listener is called at once with the current state. A null one is not stored.
     */
    void addListener(Listener listener) {
        if (listener != null) {
            listeners.put(listener, null);
            listener.onSettingsStateChanged(this);
        }
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }


    /**
     * Called by setCoefficient after a real change; setTimeZone does not call it.
     */
    public void updateListeners() {
        for (Listener listener: listeners.keySet()) {
            listener.onSettingsStateChanged(this);
        }
    }

    /**
     * Reads a 'yyyy-MM-dd HH:mm:ss' string as UTC and rewrites it in server pattern with the
     * user's zone offset; an unparseable string yields an empty string.
     */
    public String lastBestToOld(final String time) {
        try {
            localLong.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = localLong.parse(time);

            serverLong.setTimeZone(timeZone);
            return serverLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


   public static  String serverLiveToDateNew(String serverTime) {
        try {
            liveServerLongNew.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The trailing Z is replaced by +0000 because the Z pattern letter expects a numeric
            // offset, so a string ending in '.123Z' parses as one ending in '.123+0000'.
            final Date date = liveServerLongNew.parse(serverTime.replaceAll("Z$", "+0000"));
            return serverLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String newServerToServer(String serverNewTime) {
        try {
            liveServerLongNew.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = liveServerLongNew.parse(serverNewTime.replaceAll("Z$", "+0000"));
            return serverLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same parsing as newServerToServer, but outputs "yyyy-MM-dd HH:mm" in the user's zone, as
     * toShort does for the same dates elsewhere.
     */
    public String newServerToDate(String serverNewTime) {
        try {
            liveServerLongNew.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = liveServerLongNew.parse(serverNewTime.replaceAll("Z$", "+0000"));
            localShort.setTimeZone(timeZone);
            return localShort.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Parses the literal-Z pattern in UTC; the output uses whichever zone serverLong was last
     * given by another method.
     */
    public static String serverLiveToDate(String serverTime) {
        try {
            liveServerLong.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = liveServerLong.parse(serverTime);
            return serverLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String serverLiveToDate(Date date) {
        try {
            return serverLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Stores the raw value first so a later coefficient switch can reformat it, then shows it in
     * the current format.
     */
    void addCoefView(@NonNull TextView textView, @NonNull String value) {
        coefHolers.put(textView, value);
        textView.setText(coefficient.getValue(value));
    }

    /**
     * Only the date map is cleared here; coefficient views stay registered until their TextView is
     * collected.
     */
    void removeDateView(@NonNull TextView textView) {
        this.dateHolers.remove(textView);
    }

    /**
     * Stores the raw date and mode so setTimeZone can redraw this view later, then draws it once
     * with the current zone.
     */
    void addDateView(@NonNull TextView textView, @NonNull String date, int type) {
        dateHolers.put(textView, new DateInfo(date, type));
        setText(textView, date, type);
    }

    /**
     * Example: for HOURS, a server time of 14:30:00+0000 shown in a zone two hours ahead of UTC
     * becomes 16:30; a failed parse gives an empty string.
     */
    String getText(@NonNull String str, int type) {
        switch (type) {
            case SettingsState.SHORT:
                str = toShort(str);
                break;
            case SettingsState.LONG:
                str = toLong(str);
                break;
            case SettingsState.HOURS:
                str = toHours(str);
                break;
        }
        return str;
    }

    void setText(@NonNull TextView textView, @NonNull String date, int type) {
        textView.setText(getText(date, type));
    }

    /**
     * The reference comparison skips all work when the same enum constant is set again; only a
     * real change rewrites the views and notifies listeners.
     */
    void setCoefficient(@Nullable Coefficient coefficient) {
        if (coefficient == null) {
            coefficient = Coefficient.EU;
        }
        if (coefficient != this.coefficient) {
            this.coefficient = coefficient;
            for (Map.Entry<TextView, String> item: coefHolers.entrySet()) {
                item.getKey().setText(coefficient.getValue(item.getValue()));
            }
            updateListeners();
        }
    }

    /**
     * Compared by reference, so an equal but distinct TimeZone object still triggers a redraw of
     * every registered date view.
     */
    void setTimeZone(TimeZone timeZone) {
        if (timeZone != this.timeZone) {
            this.timeZone = timeZone;
            for (Map.Entry<TextView, DateInfo> item: dateHolers.entrySet()) {
                DateInfo dateInfo = item.getValue();
                setText(item.getKey(), dateInfo.date, dateInfo.type);
            }
        }
    }

    /**
     * The offset written in the string decides the instant; on a parse failure the current time is
     * returned instead of null.
     */
    public Date getDate(String time) {
        try {
            serverLong.setTimeZone(timeZone);
            return serverLong.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
            return new Date();
        }
    }


    /**
     * The three to* methods parse the server pattern, where the string's own offset fixes the
     * instant, then format in the user's zone; they differ only in output pattern.
     */
    public String toShort(final String time) {
        try {
            serverLong.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = serverLong.parse(time);

            localShort.setTimeZone(timeZone);
            return localShort.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String toHours(final String time) {
        try {
            serverLong.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = serverLong.parse(time);

            localTime.setTimeZone(timeZone);
            return localTime.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String toLong(final String time) {
        try {
            serverLong.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = serverLong.parse(time);

            localLong.setTimeZone(timeZone);
            return localLong.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
