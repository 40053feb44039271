/*
 * Interrupts play periodically with a reality-check alert. Configuration arrives as JSON, from a
 * bundle string or update(); a positive reality_check_duration in seconds loads the translated
 * texts and starts a PeriodicTimerMega whose period is that many seconds in milliseconds. Each
 * firing adds the duration to the play total, stops the timer and shows a non-cancelable dialog
 * with the total. Continue restarts the timer; the other two buttons hand off to Listener without
 * restarting it. pause, resume and stop forward to the timer and do nothing until one exists.
 */
package com.ralnorel.bet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RealityCheckDialog {
    public static final String REALITY_CHECK_JSON = "REALITY_CHECK_JSON";
    /**
     * Interval in seconds from the JSON; 0 or a missing value leaves the check off.
     */
    long reality_check_duration = 0;

    /**
     * Seconds played across completed intervals; with a duration of 1800, the second dialog shows
     * 3600 formatted by secondsToTimeString.
     */
    long playing = 0;

    String alert_title;
    String alert_body;
    String your_transactions;
    String end_session;
    String continue_session;
    String lobby;

    Listener listener;

    public RealityCheckDialog(Context context, Bundle bundle, Listener listener) {
        this.context = context;
        this.listener = listener;

        // Parse failures are caught and printed, leaving the check off.
        String json_string = bundle.getString(REALITY_CHECK_JSON, "");
        try {
            JSONTokener tokener = new JSONTokener(json_string);
            JSONObject json = new JSONObject(tokener);
            update(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RealityCheckDialog(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void update(JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            reality_check_duration = json.optLong("reality_check_duration");
            if (reality_check_duration > 0) {
                JSONObject translations = json.optJSONObject("reality_check_translations");
                alert_title = translations.optString("alert_title");
                alert_body = translations.optString("alert_body");
                your_transactions = translations.optString("your_transactions");
                end_session = translations.optString("end_session");
                continue_session = translations.optString("continue");
                // Only the lobby text has a fallback; the other texts become empty strings when
                // missing.
                lobby = translations.optString("lobby", "TO lobby");

                // Each update restarts the play total at 0 and creates a new timer.
                playing = 0;
                timer = new PeriodicTimerMega(reality_check_duration * 1000, new PeriodicTimerMega.Listener() {
                    @Override
                    public void start() {
                        playing += reality_check_duration;
                        // The timer is stopped before the dialog so no further firing happens
                        // while it is showing; only the continue button starts it again.
                        RealityCheckDialog.this.stop();
                        showDialog();
                    }
                });
                timer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Context context;
    PeriodicTimerMega timer;

    public void pause() {
        if (timer != null) {
            timer.pause();
        }
    }

    public void resume() {
        if (timer != null) {
            timer.start();
        }
    }

    public void stop() {
        if (timer != null) {
            timer.stop();
        }
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(continue_session, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    resume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(end_session, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCloseScreeen();
                }
            }
        });

        builder.setNeutralButton(your_transactions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onOpenTransactions();
                }
            }
        });

        AlertDialog dialog = builder.create();

        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialog.setCancelable(false);
        dialog.setTitle(alert_title);
        // The body is followed by the formatted total play time.
        dialog.setMessage(alert_body + " " + Utils.secondsToTimeString(playing));
        dialog.show();
    }

    interface Listener {
        void onCloseScreeen();
        void onOpenTransactions();
    }
}
