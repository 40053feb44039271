/*
 * Builds and binds the row views of a sportsbook tournament list through static methods that each
 * take a possibly recycled row view, inflate a layout only when none is given, then fill it from
 * event or odd data. Odd buttons are wired to BetslipManager for toggling, and coefficient text
 * goes through SettingsState rather than being set directly. Outright rows show one odd, yes/no
 * rows look up two odds, and regular event rows fill home, draw and away slots from an
 * order-to-view map. Regular rows also show a "+n" count of further markets, and only then become
 * tappable to open the event.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no state: every method is static and receives its collaborators as parameters.
 */
public class SportsbookTournamentAdapter {

    /**
     * Binds one outright odd row: the title comes from the team name plus optional extra text, the
     * odd is registered with oddsManager at the current time so the change arrow can show a move,
     * and click wiring is added only while the odd is not frozen.
     */
    static public View getOutrightOdd(
            final Event event,
            final Odd odd,
            View v,
            ViewGroup parent,
            Context context,
            FontManager fontManager,
            SettingsState settingsState,
            final BetslipManager betslipManager,
            OddsManager oddsManager
    ) {
        // A non-null v is a recycled row and is rebound as is; fonts are applied only to freshly
        // inflated views.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.event_simple_item, parent, false);
            fontManager.updateFonts(v);
        }

        TextView titleView = (TextView) v.findViewById(R.id.title);
        setTitle(odd.team_name, odd.additional, titleView, context.getResources());

        final int oddId = odd.id;
        View oddButtonContainer = v.findViewById(R.id.odd_button_container);
        TextView oddView = (TextView) oddButtonContainer.findViewById(R.id.odd);

        settingsState.addCoefView(oddView, odd.value);

        // Double.parseDouble throws NumberFormatException on a non-numeric value, and this method
        // has no try block, so that exception reaches the caller.
        OddsManager.Odd oddChange = oddsManager.add(oddId, Double.parseDouble(odd.value), System.currentTimeMillis());
        ImageView oddChangeView = (ImageView) oddButtonContainer.findViewById(R.id.change);
        updateOddChange(oddChangeView, oddChange);

        // OddButton.show receives the frozen flag in both cases, while click wiring happens only
        // for unfrozen odds.
        if (!odd.frozen(event)) {
            // On tablets the click handling is bound through the whole row v, on phones only
            // through the button container.
            if (Constants.TABLET) {
                OddButton.initOddTabletButtonClick(betslipManager, odd, v);
            } else {
                OddButton.initOddButtonClick(betslipManager, odd, oddButtonContainer);
            }
        }
        OddButton.show(oddButtonContainer, odd.frozen(event));

        return v;
    }

    /**
     * Hides the arrow first so a recycled image never keeps an old direction, then shows the up or
     * down drawable; when the odd moved neither way it stays GONE. A layout without the change
     * image passes null and is skipped.
     */
    static void updateOddChange(ImageView oddChange, OddsManager.Odd odd) {
        if (oddChange == null) return;
        oddChange.setVisibility(View.GONE);
        if (odd.up()) {
            oddChange.setImageResource(R.drawable.up);
            oddChange.setVisibility(View.VISIBLE);
        } else if (odd.down()) {
            oddChange.setImageResource(R.drawable.down);
            oddChange.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With non-empty extra text the title becomes the team name, a space and the extra text
     * wrapped in the odd_additional color, e.g. "Team A" and "(x)" give "Team A " plus colored
     * "(x)", passed through Utils.getFixedHtml; empty extra text gives the team name alone. A null
     * title throws on length().
     */
    static void setTitle(String teamName, String title, TextView textView, Resources resources) {
        if (title.length() > 0) {
            String titleText = teamName + " " + Utils.wrapInColor(title, resources.getColor(R.color.odd_additional));
            textView.setText(Utils.getFixedHtml(titleText));
        } else {
            textView.setText(Utils.getFixedHtml(teamName));
        }
    }


    /**
     * Binds a filter header row with the filter's name; any exception during binding is printed
     * and the row is still returned, and a null filter leaves the text as it was on a recycled
     * view.
     */
    static public View getOutrightFilter(
            Odd filter,
            View v,
            ViewGroup parent,
            Context context,
            FontManager fontManager,
            SettingsState settingsState,
            BetslipManager betslipManager
    ) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.sportsbook_tournament_filter, parent, false);
            fontManager.updateFonts(v);
        }

        if (filter != null) {
            try {
                TextView titleView = (TextView) v.findViewById(R.id.text);
                titleView.setText(filter.FilterName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Same body and layout as getOutrightFilter.
     */
    static public View getOutrightOddFilter(
            Odd filter,
            View v,
            ViewGroup parent,
            Context context,
            FontManager fontManager,
            SettingsState settingsState,
            BetslipManager betslipManager
    ) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.sportsbook_tournament_filter, parent, false);
            fontManager.updateFonts(v);
        }

        if (filter != null) {
            try {
                TextView titleView = (TextView) v.findViewById(R.id.text);
                titleView.setText(filter.FilterName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Binds a yes/no outright row: the title is the event's home team and two odds are fetched
     * with getFilterOdds and handed to setOdd for the yes and no buttons. Exceptions are printed
     * and the partly bound row is returned.
     */
    static public View getOutrightEventViewView(
            final Event event,
            View v,
            ViewGroup parent,
            final SportsbookTournament.Listener listener,
            Context context,
            FontManager fontManager,
            SettingsState settingsState,
            BetslipManager betslipManager
    ) {

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.sportsbook_tournamnet_outright_yes_no_item, parent, false);
            fontManager.updateFonts(v);
        }

        if (event != null) {
            try {
                TextView titleView = (TextView) v.findViewById(R.id.title);
                titleView.setText(event.homeTeam());


                // The second arguments 0 and 2 pick the odds for the yes and no buttons
                // respectively; a missing odd comes back to setOdd as null and shows the lock.
                Odd odd = event.getFilterOdds(57,0);
                setOdd(event, odd, v.findViewById(R.id.odd_button_yes), betslipManager, settingsState);

                odd = event.getFilterOdds(57,2);
                setOdd(event, odd, v.findViewById(R.id.odd_button_no), betslipManager, settingsState);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * For a present, unfrozen odd, shows the button with its coefficient, lets betslipManager
     * apply its state for the odd id to the button, and toggles that odd on click; otherwise shows
     * the lock and makes the button INVISIBLE, which keeps its space in the layout.
     */
    static public void setOdd(Event event, final Odd odd, View oddView, final BetslipManager betslipManager, SettingsState settingsState) {

        final View oddButton = oddView.findViewById(R.id.odd_button);
        if (odd != null && !odd.frozen(event)) {
            {
                String oddText = odd.value;
                TextView oddView1 = (TextView) oddButton.findViewById(R.id.odd);
                settingsState.addCoefView(oddView1, oddText);
                oddButton.setVisibility(View.VISIBLE);
                oddButton.setClickable(true);
                betslipManager.setState(odd.id, oddButton);
                oddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        betslipManager.toggle(odd, oddButton);
                    }
                });
            }
            oddView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);
        } else {
            oddView.findViewById(R.id.lock).setVisibility(View.VISIBLE);
            oddButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds a regular event row: date, titles, then either the outright branch or the main-odds
     * branch, then the "+n" market badge and the tap that opens the event. Everything after the
     * null check runs in one try block, so a failure leaves the row partly bound.
     */
    static public View getEventViewView(
            final Event event,
            View v,
            ViewGroup parent,
            final SportsbookTournament.Listener listener,
            final TournamentPath tournamentPath,
            Context context,
            FontManager fontManager,
            SettingsState settingsState,
            final BetslipManager betslipManager,
            Translations translations
    ) {

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.sportsbook_tournamnet_item, parent, false);
            fontManager.updateFonts(v);
        }


        if (event != null) {
            // Clears any open-event listener left from a recycled row; the row becomes clickable
            // again only when the event has markets to count.
            v.setClickable(false);
            v.setOnClickListener(null);
            try {
                final int sport_id = event.sport_id;
                final String dateString = event.dateString;
                final TextView dateView = (TextView) v.findViewById(R.id.date);
                settingsState.addDateView(dateView, dateString, SettingsState.SHORT);
                final String title = event.getTitle();
                final View countContainer = v.findViewById(R.id.count_container);
                final TextView countView = (TextView) v.findViewById(R.id.count);
                final int oddsCount = event.getCount();

                TextView titleView = (TextView) v.findViewById(R.id.title);
                // Each title view is null-checked, so layouts without one of these ids still bind.
                if (titleView != null) {
                    titleView.setText(title);
                }

                titleView = (TextView) v.findViewById(R.id.team1_title);
                if (titleView != null) {
                    titleView.setText(event.homeTeam());
                }
                titleView = (TextView) v.findViewById(R.id.team2_title);
                if (titleView != null) {
                    titleView.setText(event.awayTeam());
                }

                Map<Integer, Pair<Integer, String>> orderToInverseId;
                // The map key is the odd type passed to getMainFilterOdds; the value pairs the
                // slot's view id (first) with its label (second). Inverted events use
                // LiveBetting.orderToInverseId instead of orderToId.
                if (event.inverted) {
                    orderToInverseId = LiveBetting.orderToInverseId;
                } else {
                    orderToInverseId = LiveBetting.orderToId;
                }

                final View oddsGroup = v.findViewById(R.id.oddsGroup);

                int validCount = 0;
                // Outright events hide the draw slot, lock both team slots, then fill them in list
                // order from the Outrights odds; validCount is not raised in this branch.
                if (event.outright) {
                    List<Odd> odds = event.getFilterOdds(Filter.Outrights);
                    oddsGroup.findViewById(R.id.draw).setVisibility(View.INVISIBLE);

                    List<View> views = new ArrayList<>();
                    views.add(oddsGroup.findViewById(R.id.team1));
                    views.add(oddsGroup.findViewById(R.id.team2));

                    for (View oddView : views) {
                        oddView.setVisibility(View.VISIBLE);
                        OddButton.showLock(oddView);
                    }
                    int i=0;
                    for (final Odd odd : odds) {
                        // Once both slots are used, the remaining odds are skipped with continue,
                        // so the loop runs to the end without effect.
                        if (i >= views.size())
                            continue;
                        final View oddView = views.get(i);
                        // A frozen odd leaves its slot in the locked state set by
                        // OddButton.showLock above.
                        if (!odd.frozen(event)) {
                            final View oddsButton = oddView.findViewById(R.id.odd_button);
                            oddsButton.setVisibility(View.VISIBLE);
                            oddView.findViewById(R.id.lock).setVisibility(View.GONE);
                            final TextView oddsType = (TextView) oddsButton.findViewById(R.id.odds_type);

                            // Codes containing YES get the translated yes label and otherwise
                            // codes containing NO get the translated no label; any other code
                            // keeps whatever label the recycled view had.
                            if (odd.code.contains("YES"))
                            {
                                oddsType.setText(translations.get(context.getString(R.string.yes)));
                            }
                            else if (odd.code.contains("NO"))
                            {
                                oddsType.setText(translations.get(context.getString(R.string.no)));
                            }
                            {
                                String oddText = odd.value;
                                TextView oddView1 = (TextView) oddsButton.findViewById(R.id.odds_coef);
                                settingsState.addCoefView(oddView1, oddText);
                                betslipManager.setState(odd.id, oddsButton);
                                oddsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        betslipManager.toggle(odd, oddsButton);
                                    }
                                });

                            }
                        }
                        ++i;
                    }
                } else {

                    // Because && binds tighter than ||, the draw slot shows when the event has
                    // main odds, or when a type-1 odd exists and the event is not live.
                    Odd draw = event.getMainFilterOdds(1);
                    if (event.hasMainOdds || draw != null && !event.live)
                    {
                        oddsGroup.findViewById(R.id.draw).setVisibility(View.VISIBLE);
                        OddButton.showLock(oddsGroup.findViewById(R.id.draw));
                    }
                    else
                    {
                        oddsGroup.findViewById(R.id.draw).setVisibility(View.INVISIBLE);
                    }

                    // Both team slots are shown and locked before filling, so any type without an
                    // unfrozen odd stays locked.
                    oddsGroup.findViewById(R.id.team1).setVisibility(View.VISIBLE);
                    OddButton.showLock(oddsGroup.findViewById(R.id.team1));
                    oddsGroup.findViewById(R.id.team2).setVisibility(View.VISIBLE);
                    OddButton.showLock(oddsGroup.findViewById(R.id.team2));

                    // Each type with an odd counts toward validCount when valid; only unfrozen
                    // odds get their button shown, the lock removed, the label from the map and a
                    // toggle listener.
                    for (Map.Entry<Integer, Pair<Integer, String>> entry : orderToInverseId.entrySet()) {
                        final Integer type = entry.getKey();
                        final Pair<Integer, String> id_name = entry.getValue();

                        final Odd odd = event.getMainFilterOdds(type);
                        if (odd != null) {
                            if (odd.valid()) ++validCount;
                            if (!odd.frozen(event)) {
                                // The slot is looked up from the whole row v rather than
                                // oddsGroup, using the same pair as id_name.
                                final View oddView = v.findViewById(orderToInverseId.get(type).first);
                                final View oddsButton = oddView.findViewById(R.id.odd_button);
                                oddsButton.setVisibility(View.VISIBLE);
                                oddView.findViewById(R.id.lock).setVisibility(View.GONE);
                                TextView oddsType = (TextView) oddsButton.findViewById(R.id.odds_type);
                                oddsType.setText(orderToInverseId.get(type).second);
                                {
                                    String oddText = odd.value;
                                    TextView oddView1 = (TextView) oddsButton.findViewById(R.id.odds_coef);
                                    settingsState.addCoefView(oddView1, oddText);
                                    betslipManager.setState(odd.id, oddsButton);
                                    oddsButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            betslipManager.toggle(odd, oddsButton);
                                        }
                                    });

                                }

                            }
                        }
                    }
                }
                // count invalid main odds
                validCount+=event.countInvalidMainOdds();

                // The badge counts markets beyond those already accounted for: e.g. getCount 12,
                // two valid main odds plus one from countInvalidMainOdds gives validCount 3 and
                // "+9"; getCount 2 with validCount 3 would give -1, clamped to "+0". With no
                // markets the badge is GONE and the row stays unclickable.
                if (oddsCount > 0) {
                    int n = oddsCount - validCount;
                    if (n < 0) n = 0;
                    countView.setText("+" + n);
                    countContainer.setVisibility(View.VISIBLE);
                    String tournament_title = event.tournament_title;

                    final String eventId = Integer.toString(event.id);

                    // The bundle is built once per bind and captured by the click listener; it
                    // records R.string.sportsbook as the source screen, high as false, and the
                    // event's id, titles, date, sport and country.
                    final EventBundle eventObject = new EventBundle();
                    {
                        eventObject.fromId = R.string.sportsbook;
                        eventObject.eventId = eventId;
                        eventObject.tournamentTitle = tournament_title;
                        eventObject.eventTitle = title;
                        eventObject.date = dateString;
                        eventObject.high = false;
                        eventObject.sportId = sport_id;
                        eventObject.sportName = event.sport_title;
                        eventObject.country = event.country_title;
                    }
                    v.setClickable(true);
                    // A tap passes this bundle and the tournamentPath given to this bind to
                    // listener.onOpenEvent.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onOpenEvent(eventObject, tournamentPath);
                        }
                    });
                } else {
                    countContainer.setVisibility(View.GONE);
                }

                // Reached only if nothing above threw; after an exception the odds group keeps its
                // previous visibility.
                oddsGroup.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return v;
    }
}
