/*
 * Builds one promotional slide page from a JSON object passed through the fragment arguments:
 * newInstance turns the JSON into a string in a Bundle, and onCreateView parses it back to fill
 * the image, title and description. A slide shows a link button when a link title and
 * additional_fields are present, and otherwise an event card with odds buttons when an event_id is
 * present, so the two never appear together. Odds come from the live event held by the slides
 * events manager when it is found, and otherwise from the JSON itself. Button opacity lives in a
 * static alpha shared by every slide, reset when a view is created and changed through Messenger
 * messages.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Odd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SportsbookSlides extends BaseFragment implements Messenger.Listener {

    // Odds keys arrive both with and without an underscore
    static Map<String, Pair<Integer, String>> nameToId = new HashMap<>();

    static {
        nameToId.put("draw", new Pair<>(R.id.draw, "X"));
        nameToId.put("team_1", new Pair<>(R.id.team1, "1"));
        nameToId.put("team_2", new Pair<>(R.id.team2, "2"));
        nameToId.put("draw", new Pair<>(R.id.draw, "X"));
        nameToId.put("team1", new Pair<>(R.id.team1, "1"));
        nameToId.put("team2", new Pair<>(R.id.team2, "2"));
    }

    /**
     * The JSON is stored as a string because a Bundle holds no JSONObject; onCreateView parses it
     * again, so json must not be null.
     */
    public static Fragment newInstance(JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putString("json", json.toString());
        Fragment fragment = new SportsbookSlides();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreatedSimple(savedInstanceState);
    }

    /**
     * Static, so one value is shared by all slide instances rather than kept per page.
     */
    static float alpha = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view resets the shared opacity to fully opaque before the listener is
        // registered.
        alpha = 1f;
        // Registering here lets the slide receive alpha updates, and onMessage ignores them while
        // getView returns null.
        Messenger.getInstance().addListener(this);
        View view = inflater.inflate(R.layout.sportsbook_slide, container, false);

        // Any parsing or lookup failure jumps to the catch at the end, so the inflated layout is
        // still returned, possibly partly filled, with its alpha applied.
        try {
            Bundle arguments = getArguments();

            JSONTokener tokener = new JSONTokener(arguments.getString("json"));
            JSONObject object = new JSONObject(tokener);

            String image = object.optString("image");
            // optString gives "" for a missing key, so no image request is made when the slide has
            // no image.
            if (!image.isEmpty()) {
                URLImageSpinner imageView = (URLImageSpinner) view.findViewById(R.id.image);
                imageView.setImageFromUrl(getApi().getImagePath(image));
            }

            String text = object.optString("description", "");
            String name = object.optString("title", "");
            String link_title = object.optString("link_title", "");


            ((TextView) view.findViewById(R.id.link_title)).setText(name);


            ((TextView) view.findViewById(R.id.link_description)).setText(text);

            final View linkButton = view.findViewById(R.id.linkButton);
            // The link button needs both the additional_fields key and a non-empty link_title;
            // otherwise it is hidden, and only then can the event card below be shown.
            if (object.has("additional_fields") && link_title.length() > 0) {
                ((TextView) view.findViewById(R.id.link_button_title)).setText(object.optString("link_title", ""));
                final JSONObject additional_fields = object.optJSONObject("additional_fields");

                // LT builds use the login button background, and other builds round the corners of
                // the promo bitmap by the button_corners dimension.
                if (BuildConfig.type == AppType.LT) {
                    view.findViewById(R.id.link_button_container).setBackgroundResource(R.drawable.login_button);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.promo_btn_bgr, null);
                    view.findViewById(R.id.link_button_container).setBackgroundDrawable(new RoundCornersDrawable(bitmap, getContext().getResources().getDimension(R.dimen.button_corners)));
                }

                linkButton.setVisibility(View.VISIBLE);
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main activity = (Main) getActivity();
                        if (activity == null)
                            return;
                        // With no usable additional_fields, a minimal object of type "link"
                        // holding the slide's link is built, so Main gets a link object of the
                        // same kind in both branches.
                        if (additional_fields == null || additional_fields.length() == 0) {
                            try {
                                JSONObject link = new JSONObject();
                                link.put("type", "link");
                                link.put("link", object.optString("link"));
                                activity.setLink(link);
                                activity.openLink(link);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            activity.setLink(additional_fields);
                            activity.openLink(additional_fields);

                        }
                    }
                });
            } else {
                linkButton.setVisibility(View.GONE);
            }

            final View mainButton = view.findViewById(R.id.mainButton);
            mainButton.setVisibility(View.GONE);
            if (object.has("event_id") && linkButton.getVisibility() == View.GONE) {
                Event event = getSlidesEventsManager().getEvent(object.optInt("event_id"));

                String title = object.optString("tournament_name");
                String eventTitle = object.optString("team_1") + " - " + object.optString("team_2");
                String dateStr = object.optString("date_start");
                JSONObject odds = object.optJSONObject("odds");

                // A live event overrides the JSON fields, and its main odds are rebuilt into the
                // same key to {id, value} shape the JSON uses, so the loop below treats both
                // sources alike.
                if (event != null) {
                    title = event.tournament_title;
                    eventTitle = event.getTitle();
                    dateStr = event.dateString;
                    odds = new JSONObject();

                    Map<String, Odd> mainOdds = event.getMainAsOldJson();
                    if (mainOdds != null) {
                        for (Map.Entry<String, Odd> entry : mainOdds.entrySet()) {
                            JSONObject odd = new JSONObject();
                            odd.put("id", entry.getValue().id);
                            odd.put("value", entry.getValue().value);
                            odds.put(entry.getKey(), odd);
                        }
                    }
                }
                // Covers a slide with neither an odds object nor a live event, so the loop runs
                // zero times and no odds button is made visible.
                if (odds == null)
                    odds = new JSONObject();

                mainButton.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.event)).setText(eventTitle.toUpperCase());
                // An empty date hides the date view with INVISIBLE rather than GONE, so it still
                // takes up its space in the layout.
                if (dateStr != null && dateStr.length() > 0) {
                    view.findViewById(R.id.date).setVisibility(View.VISIBLE);
                    getApi().getSettingsState().addDateView((TextView) view.findViewById(R.id.date), dateStr, SettingsState.SHORT);
                } else {
                    view.findViewById(R.id.date).setVisibility(View.INVISIBLE);
                }

                EventsManager manager = getSlidesEventsManager();
                Iterator<String> keys = odds.keys();
                View oddsView = view.findViewById(R.id.oddsGroup);
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsonOdd = odds.getJSONObject(key);
                    int id = jsonOdd.optInt("id");
                    Odd odd = new Odd();
                    // Reusing the manager's stored Odd for this id shares its state with the
                    // betslip; otherwise a fresh Odd is used. Either way its id is set here and
                    // its value is overwritten from the JSON below.
                    if (manager != null) {
                        Odd savedOdd = manager.getOdd(id);
                        if (savedOdd != null)
                            odd = savedOdd;
                    }
                    odd.id = id;

                    // The key picks which of the draw, team1 and team2 buttons becomes visible, so
                    // every odds key has to appear in nameToId.
                    final View oddView = oddsView.findViewById(nameToId.get(key).first);
                    oddView.setVisibility(View.VISIBLE);
                    View buttonView = OddButton.getButton(oddView);
                    ((TextView) buttonView.findViewById(R.id.odds_type)).setText(nameToId.get(key).second);
                    String value = jsonOdd.getString("value");
                    odd.setValue(value);
                    TextView odds_coef = (TextView) buttonView.findViewById(R.id.odds_coef);
                    getApi().getSettingsState().addCoefView(odds_coef, value);
                    // The hosting activity is cast to Main to reach its betslip manager, which
                    // handles taps on this odd.
                    OddButton.initOddButtonClick(((Main) getActivity()).getBetslipManager(), odd, buttonView);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the try block, so a slide whose setup failed still takes the current opacity.
        view.findViewById(R.id.mainButton).setAlpha(alpha);
        view.findViewById(R.id.linkButton).setAlpha(alpha);

        return view;
    }

    @Override
    public void onMessage(int message, final Object object) {
        switch (message) {
            // Message 0 carries the new alpha for the slide buttons
            case Messenger.SPORTS_BOOK_SLIDES_ALPHA:
                final View view = getView();
                if (view == null)
                    return;

                // The payload must be a Float. Only this slide's view is updated here, and each
                // other registered slide updates its own view when it receives the message.
                alpha = ((Float) object);
                view.findViewById(R.id.mainButton).setAlpha(alpha);
                view.findViewById(R.id.linkButton).setAlpha(alpha);
                break;
        }
    }

}
