/*
 * Builds the expandable rows that list an event's betting filter groups and the odds inside each
 * group. getView binds one filter to a recycled or new ExpandButton row and sets its title and an
 * optional "enabled until" date. The odds rows are built only when the group is first shown in
 * that binding. addRow then picks a layout from the filter id and Constants.TABLET, and delegates
 * to the add/set helpers. Most odd cells repeat the same steps: coefficient text through
 * settingsState, an up/down arrow from oddsManager.add using the shared time stamp, a betslip
 * click unless the odd is frozen, and OddButton.show. The state map keeps each group's expanded
 * flag across view recycling and calls to update.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

class EventFiltersItemAdapter extends ArrayAdapter<EventParser.Filter> {
    /**
     * Current event, passed to every Odd.frozen check. update replaces it, and rows built later
     * use the new one.
     */
    private Event event;
    private SportsBookEvent sportsBookEvent;
    /**
     * Backing list read by getCount and getView. update swaps this reference rather than the list
     * given to the ArrayAdapter constructor.
     */
    private ArrayList<EventParser.Filter> objects = null;
    // Expanded/collapsed state per filter group
    private final HashMap<Long,Boolean> state;
    /**
     * Receives odd-button clicks through OddButton.initOddButtonClick and
     * initOddTabletButtonClick.
     */
    private final BetslipManager betslipManager;
    /**
     * Taken from sportsBookEvent once, in the constructor. Each add(id, value, time) call returns
     * the Odd flag that decides the up/down arrow.
     */
    private OddsManager oddsManager;
    private FontManager fontManager;
    public static final String LOG_TAG = EventFiltersItemAdapter.class.getSimpleName();
    private String homeTeam;
    private String awayTeam;
    /**
     * Time stamp passed to every oddsManager.add call. It is set in the constructor and in update,
     * so all odds bound after one data refresh report under the same stamp.
     */
    long time;
    private Translations translations;
    private final SettingsState settingsState;

    /**
     * sportsBookEvent is dereferenced here for the odds and font managers, so it must be non-null.
     * The state map starts empty, so every group starts collapsed.
     */
    public EventFiltersItemAdapter(Event event, SettingsState settingsState, BetslipManager betslipManager, SportsBookEvent sportsBookEvent, Context context, ArrayList<EventParser.Filter> objects, String homeTeam, String awayTeam, Translations translations) {
        super(context, R.layout.event_item, objects);
        state = new HashMap<Long,Boolean>();
        this.event = event;
        this.objects = objects;
        this.time = System.currentTimeMillis();
        this.sportsBookEvent = sportsBookEvent;
        this.settingsState = settingsState;
        this.betslipManager = betslipManager;
        this.oddsManager = sportsBookEvent.getOddsManager();
        this.fontManager = sportsBookEvent.getFontManager();
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.translations = translations;
    }

    /**
     * Replaces the bound data and refreshes time, then notifyDataSetChanged makes the list call
     * getView again. The state map is kept, so a group whose groupId survives the refresh keeps
     * its expanded or collapsed state.
     */
    void update(Event event, ArrayList<EventParser.Filter> objects, String homeTeam, String awayTeam) {
        this.event = event;
        this.objects = objects;
        this.time = System.currentTimeMillis();
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    String homeTeam() {
        return homeTeam;
    }

    String awayTeam() {
        return awayTeam;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        View rowView = v;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fonts are applied only to freshly inflated rows. A recycled row already carries them.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.event_item, parent, false);
            fontManager.updateFonts(rowView);
        }
        final View view = rowView;
        final EventParser.Filter object = objects.get(position);
        // A null filter returns the row untouched, so it shows whatever a previous binding left in
        // it.
        if (object == null) return rowView;

        // Any exception during binding, such as a failed ExpandButton cast, is printed and
        // swallowed, and the row is returned as it is.
        try {

            final ExpandButton expandButton = (ExpandButton) rowView;
            expandButton.getButton().setBackgroundDrawable(sportsBookEvent.createFillLineBottom(sportsBookEvent.getResources().getColor(R.color.inside_event_expand_header)));

            // Get layout field container
            final ViewGroup container = (ViewGroup) expandButton.getContainer();
            // A recycled row may still hold another filter's odds rows. Clearing them here pairs
            // with the new listener's created flag starting false, so onShow rebuilds the content
            // for this filter.
            container.removeAllViews();

            // Setup arrow
            expandButton.getArrow().setRange(0,180);

            // The comment block is optional in the layout. Its date line is shown only when
            // disabled_datetime is non-empty; a null or empty value hides the whole block.
            View comment = expandButton.findViewById(R.id.comment);
            if (comment != null) {
                TextView comment_title = (TextView) comment.findViewById(R.id.comment_title);
                comment_title.setText(sportsBookEvent.getTransilations().get("stake_will_be_enabled_until"));
                if (object.disabled_datetime == null || object.disabled_datetime.isEmpty()) {
                    comment.setVisibility(View.GONE);
                } else {
                    comment.setVisibility(View.VISIBLE);
                    TextView comment_date = (TextView) comment.findViewById(R.id.comment_date);
                    settingsState.addDateView(comment_date, object.disabled_datetime, SettingsState.HOURS);
                }
            }

            // Listen button events
            expandButton.setListener(new ExpandButtonBase.Listener() {
                // Belongs to this one listener, so it lives for a single getView binding. It stops
                // repeated show calls from appending the same rows to the container again.
                boolean created = false;
                @Override
                public void onHide(View parent) {
                    // Recording false lets a later rebind of the same group call hide instead of
                    // show.
                    state.put(object.groupId(), false);
                    parent.requestLayout();
                }

                @Override
                public void onIteraction(View view) {

                }

                @Override
                public void onExpanded(View parent) {
                    // The list's positions count header views before adapter rows. For example,
                    // adapter position 2 with one list header becomes index 3 before the row is
                    // scrolled into view.
                    int index = position;
                    index += sportsBookEvent.getListView().getHeaderViewsCount();
                    Utils.makeVisibleLast(sportsBookEvent.getListView(), view, index);
                }

                @Override
                public void onShow(View parent) {
                    // Rows are inflated lazily on the first show of this binding. Collapsed groups
                    // never build their odds views.
                    if (!created) {
                        // On tablets every filter sends each row straight to addRow, whose tablet
                        // branch chooses the layout.
                        if (Constants.TABLET) {
                            int index = 0;
                            for (EventParser.Row row : object.rows) {
                                addRow(event, object, row, container, inflater, index);
                                index++;
                            }
                        } else {
                            // Phone player under/over: a centered team header is inserted whenever
                            // row.getTeam() changes. Starting from -1 forces a header before the
                            // first row. For example, teams 0,0,1 give: home header, two rows,
                            // away header, one row.
                            if (!Constants.TABLET && object.id == Filter.PlayersGroupFilter && object.under_over) {
                                int oldValue = -1;
                                for (EventParser.Row row : object.rows) {
                                    int currentValue = row.getTeam();
                                    if (currentValue != oldValue) {
                                        if (currentValue == 0) {
                                            addToRowTitleInCenter(homeTeam(), container, inflater);
                                        } else {
                                            addToRowTitleInCenter(awayTeam(), container, inflater);
                                        }
                                        oldValue = currentValue;
                                    }
                                    addRow48NoTeam(event, object, row, container, inflater);
                                }
                            } else if (object.id == Filter.PlayersGroupFilter && (object.three || object.two)) {
                                int index = 0;
                                for (EventParser.Row row : object.rows) {
                                    addRow(event, object, row, container, inflater, index);
                                    index++;
                                }
                            } else if (object.id == Filter.HANDICAPS) {
                                // Handicaps: a team-name header row is inserted each time a row's
                                // team name differs from the previous row's, then the row itself
                                // is added.
                                String oldValue = "";
                                int index = 0;
                                for (EventParser.Row row : object.rows) {
                                    String currentValue = row.getTeamName();
                                    if (!oldValue.equals(currentValue)) {
                                        addTeamNameHeaderRow(currentValue, container, inflater);
                                        oldValue = currentValue;
                                    }

                                    addRow(event, object, row, container, inflater, index);
                                    index++;
                                }
                            } else if (object.id == Filter.Team_Totals) {
                                // Team totals: when the team code changes, a team header (0 means
                                // home, anything else away) and an over/under column header are
                                // added before the row. For example, codes 0,0,1 give two headers,
                                // two rows, two headers, one row.
                                int index = 0;
                                int oldValue = -1;
                                for (EventParser.Row row : object.rows) {
                                    int currentValue = row.getTeamFromCode();
                                    if (oldValue != currentValue) {
                                        addTeamNameHeaderRow(currentValue == 0 ? homeTeam() : awayTeam(), container, inflater);
                                        addTotalHeaderRowNew(row, container, inflater);
                                        oldValue = currentValue;
                                    }
                                    addRow(event, object, row, container, inflater, index);
                                    index++;
                                }
                            } else if (object.id == Filter.Totals) {
                                int index = 0;
                                for (EventParser.Row row : object.rows) {
                                    // Plain totals get one over/under column header, placed before
                                    // the first row only.
                                    if (index == 0) {
                                        addTotalHeaderRowNew(row, container, inflater);
                                    }
                                    addRow(event, object, row, container, inflater, index);
                                    index++;
                                }
                            } else {
                                int id = object.id;
                                int index = 0;
                                for (EventParser.Row row : object.rows) {
                                    addRow(event, object, row, container, inflater, index);
                                    index++;
                                }
                            }
                        }
                        
                        // The rows just inflated have no fonts yet, so the container is updated
                        // after they are all added.
                        fontManager.updateFonts(container);
                        created = true;
                    }
                    // Recorded on every show, not only the first, so the saved state follows the
                    // latest user action.
                    state.put(object.groupId(), true);
                }


            });

            // Replays the saved state for this group. A group never seen before, or one last
            // hidden, is collapsed.
            if (state.get(object.groupId()) != null) {
                if (state.get(object.groupId())) {
                    expandButton.show();
                } else {
                    expandButton.hide();
                }
            } else {
                expandButton.hide();
            }


            // Add text to button
            expandButton.setButtonText(object.name);
            // Fonts are applied to the container here too, because replaying the saved state above
            // can already have filled it.
            fontManager.updateFonts(container);


            // One-time auto-expansion of the first group. The show is posted to the UI thread, and
            // the flag is cleared at once, so later bindings of position 0 do not expand it again.
            if (sportsBookEvent.unfoldFirst && position == 0) {
                sportsBookEvent.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        expandButton.show();
                    }
                });
                sportsBookEvent.unfoldFirst = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Builds a new Row holding only the odds whose getTeam() equals team, in their original order.
     * No other Row fields are copied into it.
     */
    EventParser.Row getTeam(EventParser.Row row, int team) {
        EventParser.Row newRow = new EventParser.Row();
        for (Odd odd : row.odds) {
            if (odd.getTeam() == team)
                newRow.odds.add(odd);
        }
        return newRow;
    }

    /**
     * 1/X/2 layout: odd.order 0, 1 and 2 fill the team1, draw and team2 slots and label them "1",
     * "X" and "2". If an odd has any other order, the method returns before eventView is added to
     * parent, and later odds in the row are not processed.
     */
    void add2_3Row(Event event, EventParser.Row row, final ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_2_3_item, parent, false);

        // On phones each row gets a bottom divider drawn by sportsBookEvent. On tablets the
        // layout's own background is left in place.
        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        for (Odd odd : row.odds) {
            int id = odd.id;
            View vv = null;
            switch (odd.order) {
                case 0:
                    vv = eventView.findViewById(R.id.team1);
                    setType(vv, "1");
                    break;
                case 1:
                    vv = eventView.findViewById(R.id.draw);
                    setType(vv, "X");
                    break;
                case 2:
                    vv = eventView.findViewById(R.id.team2);
                    setType(vv, "2");
                    break;
            }



            if (vv == null) {
                return;
            }



            OddButton.getButton(vv);

            TextView title = (TextView) vv.findViewById(R.id.title);
            if (title != null) {
                title.setText(odd.team_name);
            }
            TextView oddsCoef = (TextView) vv.findViewById(R.id.odds_coef);

            if (oddsCoef != null) {
                settingsState.addCoefView(oddsCoef, odd.value);
            }

            TextView v = (TextView) vv.findViewById(R.id.odd);
            if (v != null) {
                settingsState.addCoefView(v, odd.value);
            }

            // The value is parsed only when non-empty. A parse or lookup failure is swallowed,
            // leaving the change arrow as the layout defines it.
            if (odd.value != null && odd.value.length() > 0) {
                try {
                    OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
                    ImageView imageView = (ImageView) vv.findViewById(R.id.change);
                    updateOddChange(imageView, addFlag);
                } catch (Exception e) {
                }
            }

            OddButton.initOddButtonClick(betslipManager, odd, vv);
            OddButton.show(vv, odd.frozen(event));
        }
        parent.addView(eventView);
    }

    /**
     * Adds one separate simple row for each odd in the row, in list order.
     */
    void addSimpleRow(Event event, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater) {

        for (Odd row : firstRow.odds) {
            addSimpleRow(event, row, firstRow, parent, inflater);
        }
    }

    /**
     * When additional is non-empty it is appended after a space, wrapped in the odd_additional
     * color. For example, "Over" and "2.5" become "Over " followed by a colored "2.5". Both forms
     * pass through Utils.getFixedHtml.
     */
    void setTitle(String text, String additional, TextView title) {
        if (additional.length() > 0) {
            String html = text + " " + Utils.wrapInColor(additional, sportsBookEvent.getResources().getColor(R.color.odd_additional));
            title.setText(Utils.getFixedHtml(html));
        } else {
            title.setText(Utils.getFixedHtml(text));
        }
    }

    /**
     * Inflates a single-odd row, adds the phone divider, fills it through setSimpleRow using the
     * odd's team_name as title, attaches it to parent, and returns it.
     */
    View addSimpleRow(Event event, Odd row, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater) {

        View eventView = inflater.inflate(R.layout.event_simple_item, parent, false);

        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }

        setSimpleRow(row.team_name, event, row, firstRow, parent, inflater, eventView);
        parent.addView(eventView);

        return eventView;
    }

    /**
     * Fills an already inflated view, titled with the given text instead of the odd's team name.
     * The two-player horizontal layout uses this to label each half with a player name.
     */
    View setSimpleRow(String title, Event event, Odd row, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater, View eventView) {

        TextView title_view = (TextView) eventView.findViewById(R.id.title);
        setTitle(title, row.additional, title_view);

        int id = row.id;
        View odd_view = eventView.findViewById(R.id.odd_button_container);

        TextView odds_coef = (TextView) odd_view.findViewById(R.id.odd);

        settingsState.addCoefView(odds_coef, row.value);

        // An empty or null value skips oddsManager.add, so no arrow state is recorded for this
        // odd.
        if (row.value != null && row.value.length() > 0) {
            try {
                OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(row.value), time);
                ImageView imageView = (ImageView) odd_view.findViewById(R.id.change);
                updateOddChange(imageView, addFlag);
            } catch (Exception e) {
            }
        }



        // Frozen odds get no click handler. On tablets the whole row view is clickable; on phones
        // only the odd button container is.
        if (!row.frozen(event)) {
            if (Constants.TABLET) {
                OddButton.initOddTabletButtonClick(betslipManager, row, eventView);
            } else {
                OddButton.initOddButtonClick(betslipManager, row, odd_view);
            }
        }

        OddButton.show(odd_view, row.frozen(event));

        return eventView;
    }

    /**
     * Same as the titled overload but uses the odd's team_name. It parses without an emptiness
     * check, so an empty value throws inside the try and the arrow is left alone.
     */
    View setSimpleRow(Event event, Odd row, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater, View eventView) {


        TextView title_view = (TextView) eventView.findViewById(R.id.title);
        setTitle(row.team_name, row.additional, title_view);

        int id = row.id;
        View odd_view = eventView.findViewById(R.id.odd_button_container);

        TextView odds_coef = (TextView) odd_view.findViewById(R.id.odd);

        settingsState.addCoefView(odds_coef, row.value);

        try {
            OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(row.value), time);
            ImageView imageView = (ImageView) odd_view.findViewById(R.id.change);
            updateOddChange(imageView, addFlag);
        } catch (Exception e) {
        }



        if (!row.frozen(event)) {
            if (Constants.TABLET) {
                OddButton.initOddTabletButtonClick(betslipManager, row, eventView);
            } else {
                OddButton.initOddButtonClick(betslipManager, row, odd_view);
            }
        }

        OddButton.show(odd_view, row.frozen(event));

        return eventView;
    }

    /**
     * Double chance: odds with order 0 and 2 become labelled type rows ("1" and "2"), order 1
     * becomes a plain simple row, and any other order is dropped.
     */
    void addDouble(Event event, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater) {

        for (Odd row : firstRow.odds) {
            switch (row.order) {
                case 0:
                case 2:
                    addOddTypeRow(event, row, firstRow, parent, inflater);
                    break;
                case 1:
                    addSimpleRow(event, row, firstRow, parent, inflater);
                    break;
            }
        }
    }

    /**
     * One odd per row, with a 1/X/2 type label chosen from odd.order. An order outside 0..2 leaves
     * the label as laid out.
     */
    void addOddTypeRow(Event event, Odd row, EventParser.Row firstRow, final ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_odd_type_item, parent, false);
        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        TextView title = (TextView) eventView.findViewById(R.id.title);

        setTitle(row.team_name, row.additional, title);
        int id = row.id;

        View odds = eventView.findViewById(R.id.odd_button_container);

        TextView v = (TextView) odds.findViewById(R.id.odds_coef);
        settingsState.addCoefView(v, row.value);

        switch (row.order) {
            case 0:
                setType(odds, "1");
                break;
            case 1:
                setType(odds, "X");
                break;
            case 2:
                setType(odds, "2");
                break;
        }

        // The odd id and parsed value feed oddsManager.add. A missing or unparsable value throws
        // inside the try, so the arrow is not updated.
        try {
            OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(row.value), time);
            ImageView imageView = (ImageView) eventView.findViewById(R.id.change);
            updateOddChange(imageView, addFlag);
        } catch (Exception e) {
        }



        // Frozen odds still get drawn, through OddButton.show with the frozen flag, but get no
        // click handler.
        if (!row.frozen(event))
            OddButton.initOddButtonClick(betslipManager, row, odds);

        OddButton.show(odds, row.frozen(event));

        parent.addView(eventView);
    }

    /**
     * Hides the arrow first, so a view reused after a rise does not keep a stale icon. It is then
     * shown only for an up or down flag, and up is checked first. A null imageView does nothing.
     */
    void updateOddChange(ImageView imageView, OddsManager.Odd addFlag) {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
            if (addFlag.up()) {
                imageView.setImageResource(R.drawable.up);
                imageView.setVisibility(View.VISIBLE);
            } else if (addFlag.down()) {
                imageView.setImageResource(R.drawable.down);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one type row per odd of the given row, in order.
     */
    void addOddTypeRow(Event event, EventParser.Row row, final ViewGroup parent, LayoutInflater inflater) {
        for (Odd odd : row.odds) {
            addOddTypeRow(event, odd, row, parent, inflater);
        }
    }


    /**
     * A full-width title row on the filter-header color. Unlike the other rows, it gets no
     * divider.
     */
    void addTeamNameHeaderRow(String name, final ViewGroup parent, LayoutInflater inflater) {

        View eventView = inflater.inflate(R.layout.event_simple_item_only_title, parent, false);
        TextView title = (TextView) eventView.findViewById(R.id.title);

        title.setText(name);
        eventView.setBackgroundColor(sportsBookEvent.getResources().getColor(R.color.event_inside_filter_header));

        parent.addView(eventView);


    }

    /**
     * Column header built from the odds' names: order 0 fills text2 and order 2 fills text3. Other
     * orders are ignored, and any column not filled keeps its layout visibility.
     */
    void addTotalHeaderRow(EventParser.Row row, final ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(Constants.TABLET ? R.layout.event_3_header_item : R.layout.event_total_header, parent, false);

        for (Odd odd : row.odds) {

            TextView v=null;
            switch (odd.order) {
                case 0:
                    v = (TextView) eventView.findViewById(R.id.text2);
                    break;
                case 2:
                    v = (TextView) eventView.findViewById(R.id.text3);
                    break;
            }
            if (v != null) {
                v.setText(odd.team_name);
                v.setVisibility(View.VISIBLE);
            }
        }
        parent.addView(eventView);

    }

    /**
     * Fixed over/under column header. The labels come from translations, looked up with the
     * localized total_over and total_under strings as keys, so the row does not depend on any
     * particular row's odds.
     */
    void addTotalHeaderRowNew(EventParser.Row row, final ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(Constants.TABLET ? R.layout.event_3_header_item : R.layout.event_total_header, parent, false);

        TextView v = (TextView) eventView.findViewById(R.id.text2);
        v.setText(translations.get(getContext().getString(R.string.total_over)));
        v.setVisibility(View.VISIBLE);
        v = (TextView) eventView.findViewById(R.id.text3);
        v.setText(translations.get(getContext().getString(R.string.total_under)));
        v.setVisibility(View.VISIBLE);
        parent.addView(eventView);
    }



    /**
     * Two-column total row keyed by order 0 (team1) and order 2 (team2); other orders are skipped.
     * The title is reset for every odd, so the last odd's additional value is the one that stays
     * shown.
     */
    void addTotalRow(Event event, EventParser.Row row, final ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_total_item, parent, false);
        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        for (Odd odd : row.odds) {
            TextView title = (TextView) eventView.findViewById(R.id.title);
            setTitle("", odd.additional, title);

            int id = odd.id;
            View odds = null;
            switch (odd.order) {
                case 0:
                    odds = eventView.findViewById(R.id.team1);
                    break;
                case 2:
                        odds = eventView.findViewById(R.id.team2);
                    break;
                }
            if (odds == null) {
                continue;
            }

            TextView v = (TextView) odds.findViewById(R.id.odd);
            settingsState.addCoefView(v, odd.value);

            try {
                OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
                ImageView imageView = (ImageView) eventView.findViewById(R.id.change);
                updateOddChange(imageView, addFlag);
            } catch (Exception e) {
            }



            if (!odd.frozen(event))
                OddButton.initOddButtonClick(betslipManager, odd, odds);

            OddButton.show(odds, odd.frozen(event));

        }
        parent.addView(eventView);
    }

    /**
     * Sets the small type label ("1", "X", "2") when the view has an odds_type child, and does
     * nothing otherwise.
     */
    void setType(View odds, String s) {
        TextView odds_type = (TextView) odds.findViewById(R.id.odds_type);
        if (odds_type != null) {
            odds_type.setText(s);
        }
    }

    /**
     * Tablet row cell: a simple item with title and odd. Both branches bind the odd the same way;
     * only tablets of the LT build type also get the form_back background.
     */
    void addToRow(Event event, Odd odd, ViewGroup c, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_simple_item, c, false);
        TextView title = (TextView) eventView.findViewById(R.id.title);
        setTitle(odd.team_name, odd.additional, title);
        if (!Constants.TABLET || BuildConfig.type != AppType.LT) {
            initOddView(event, eventView, odd);
        } else {
            initOddView(event, eventView, odd);
            eventView.setBackgroundResource(R.color.form_back);
        }
        c.addView(eventView);
    }

    /**
     * Binds one odd into a view that has odd and change children. It sets the coefficient, updates
     * the arrow through oddsManager.add, and binds a click unless frozen (on the whole view for
     * tablets, the view itself for phones). It then shows the view with its frozen state.
     */
    void initOddView(Event event, View eventView, Odd odd) {
        TextView v = (TextView) eventView.findViewById(R.id.odd);
        settingsState.addCoefView(v, odd.value);
        int id = odd.id;
        try {
            OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
            ImageView imageView = (ImageView) eventView.findViewById(R.id.change);
            updateOddChange(imageView, addFlag);
        } catch (Exception e) {
        }

        if (!odd.frozen(event))
            if (Constants.TABLET) {
                OddButton.initOddTabletButtonClick(betslipManager, odd, eventView);
            } else {
                OddButton.initOddButtonClick(betslipManager, odd, eventView);
            }

        OddButton.show(eventView, odd.frozen(event));
    }

    /**
     * A title-only row with the phone divider. The onShow and addRow paths use it for home and
     * away team headers.
     */
    void addToRowTitleInCenter(String name, ViewGroup c, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_simple_item_only_title, c, false);

        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }

        TextView title = (TextView) eventView.findViewById(R.id.title);

        title.setText(name);

        c.addView(eventView);

    }

    /**
     * Draws one pair of odds, either of which may be null, side by side. The title is the common
     * start of both names from Utils.getSimilarStart. The shared additional value comes from the
     * first non-null odd. A null odd hides its button.
     */
    void addToRowPlayerKofs(Event event, Odd player1, Odd player2,  ViewGroup c, LayoutInflater inflater) {

        Odd additionalHost = player1 == null ? player2 : player1;

        View eventView = inflater.inflate(R.layout.event_player_kofs, c, false);

        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }

        TextView t = (TextView) eventView.findViewById(R.id.title);
        String name1 = player1 != null ? player1.team_name : null;
        String name2 = player2 != null ? player2.team_name : null;
        String eventName = Utils.getSimilarStart(name1, name2);
        t.setText(eventName);

        TextView additionalValue = (TextView) eventView.findViewById(R.id.additionalValue);
        if (additionalHost == null) {
            additionalValue.setVisibility(View.GONE);
        } else {
            // The additional value is framed with a minus and a plus and styled as one span. For
            // example, "10.5" is shown as "-10.5+".
            String additional = "-" + additionalHost.additional + "+";
            SpannableString spannableString =new SpannableString(additional);
            spannableString.setSpan(new TextAppearanceSpan(
                    getContext(), R.style.RegisterSpan2),
                    0, additional.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            additionalValue.setText(spannableString, TextView.BufferType.SPANNABLE);
            additionalValue.setVisibility(View.VISIBLE);
        }

        View player1_view = eventView.findViewById(R.id.odd_button_low);
        if (player1 != null) {
            initOddView(event, player1_view, player1);
            player1_view.setVisibility(View.VISIBLE);
        } else {
            player1_view.setVisibility(View.GONE);
        }

        View player2_view = eventView.findViewById(R.id.odd_button_high);
        if (player2 != null) {
            initOddView(event, player2_view, player2);
            player2_view.setVisibility(View.VISIBLE);
        } else {
            player2_view.setVisibility(View.GONE);
        }

        c.addView(eventView);
    }

    /**
     * Handicap row with two odd slots, each paired with a text view for its additional value.
     */
    void addAddOddAddOdd(Event event, EventParser.Row row, ViewGroup c, LayoutInflater inflator) {
        View eventView = inflator.inflate(R.layout.event_add_odd_add_odd, c, false);
        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        // A lone odd goes into the right-hand slot. The left slot is made INVISIBLE rather than
        // GONE, so it keeps its width and the odd lines up with two-odd rows.
        if (row.odds.size() == 1) {
            View teamview = eventView.findViewById(R.id.team2);
            View addview = eventView.findViewById(R.id.add2);
            View teamview2 = eventView.findViewById(R.id.team1);
            View addview2 = eventView.findViewById(R.id.add1);
            addview2.setVisibility(View.INVISIBLE);
            teamview2.setVisibility(View.INVISIBLE);
            setOddView(event, teamview, (TextView)addview, row.odds.get(0));
        } else {
            // With several odds, index 0 fills the left slot and index 1 the right. Any further
            // odds find no slot and are skipped.
            for (int i = 0; i < row.odds.size(); i++) {
                Odd odd = row.odds.get(i);
                int id = odd.id;
                View odds = null;
                View odds_add = null;

                switch (i) {
                    case 0:
                        odds =  eventView.findViewById(R.id.team1);
                        odds_add = eventView.findViewById(R.id.add1);
                        break;
                    case 1:
                        odds =  eventView.findViewById(R.id.team2);
                        odds_add = eventView.findViewById(R.id.add2);
                        break;
                }
                if (odds == null) {
                    continue;
                }
                setOddView(event, odds, (TextView)odds_add, odd);
            }
        }
        c.addView(eventView);
    }

    /**
     * Writes the additional value in the odd_additional color when an add view is given, then
     * binds the coefficient, change arrow, click and frozen state on teamView.
     */
    void setOddView(Event event, View teamView, TextView addView, Odd odd) {



        if (addView != null) {
            addView.setTextColor(sportsBookEvent.getResources().getColor(R.color.odd_additional));
            addView.setText(odd.additional);
        }

        TextView v = (TextView) teamView.findViewById(R.id.odd);

        settingsState.addCoefView(v, odd.value);
        int id = odd.id;
        try {
            OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
            ImageView imageView = (ImageView) teamView.findViewById(R.id.change);
            updateOddChange(imageView, addFlag);
        } catch (Exception e) {
        }
        if (!odd.frozen(event))
            OddButton.initOddButtonClick(betslipManager, odd, teamView);

        OddButton.show(teamView, odd.frozen(event));
    }

    /**
     * Each of these three inflates its own layout and hands it to a filler, which adds the
     * divider, fills it, and attaches it to parent.
     */
    void addTotalTypeRow(Event event, EventParser.Row row, final ViewGroup parent, LayoutInflater inflator) {
        View eventView = inflator.inflate(R.layout.event_total_type_item, parent, false);
        addValueOddOdd(event, eventView, row, parent, inflator);
    }

    void addTotalTypeRowCentered(Event event, EventParser.Row row, ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_total_type_item_centered, parent, false);
        addValueOddOdd(event, eventView, row, parent, inflater);
    }

    void addTotalTypeRowCenteredNew(Event event, EventParser.Row row, ViewGroup parent, LayoutInflater inflater) {
        View eventView = inflater.inflate(R.layout.event_total_type_item_centered, parent, false);
        addValueOddOddTotal(event, eventView, row, parent, inflater);
    }

    /**
     * Two-column totals keyed by the odd code rather than its order. The title is reset for each
     * odd, so the last odd's additional value is what stays shown.
     */
    void addValueOddOddTotal(Event event, View eventView, EventParser.Row row, ViewGroup parent, LayoutInflater inflator) {


        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        for (Odd odd : row.odds) {
            TextView title = (TextView) eventView.findViewById(R.id.title);
            setTitle("", odd.additional, title);
            int id = odd.id;
            View odds = null;
            // Over odds go to the first column, everything else to the second
            if (odd.code.contains("OVR")) {
                odds = eventView.findViewById(R.id.team1);
                setType(odds, "1");
            } else {
                odds = eventView.findViewById(R.id.team2);
                setType(odds, "2");
            }
            if (odds == null) {
                continue;
            }

            TextView v = (TextView) odds.findViewById(R.id.odds_coef);
            settingsState.addCoefView(v, odd.value);

            try {
                OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
                ImageView imageView = (ImageView) odds.findViewById(R.id.change);
                updateOddChange(imageView, addFlag);
            } catch (Exception e) {
            }



            if (!odd.frozen(event))
                OddButton.initOddButtonClick(betslipManager, odd, odds);
            OddButton.show(odds, odd.frozen(event));



        }
        parent.addView(eventView);




    }

    /**
     * Two-column variant keyed by order: 0 fills team1 labelled "1", 2 fills team2 labelled "2",
     * and odds with any other order are skipped. The title is overwritten per odd, as in the other
     * total fillers.
     */
    void addValueOddOdd(Event event, View eventView, EventParser.Row row, ViewGroup parent, LayoutInflater inflator) {
        if (!Constants.TABLET) {
            eventView.setBackgroundDrawable(sportsBookEvent.createLineBottom());
        }
        for (Odd odd : row.odds) {
            TextView title = (TextView) eventView.findViewById(R.id.title);
            setTitle("", odd.additional, title);
            int id = odd.id;
            View odds = null;
            switch (odd.order) {
                case 0:
                    odds = eventView.findViewById(R.id.team1);
                    setType(odds, "1");
                    break;
                case 2:
                    odds = eventView.findViewById(R.id.team2);
                    setType(odds, "2");
                    break;
            }
            if (odds == null) {
                continue;
            }

            TextView v = (TextView) odds.findViewById(R.id.odds_coef);
            settingsState.addCoefView(v, odd.value);

            try {
                OddsManager.Odd addFlag = oddsManager.add(id, Double.parseDouble(odd.value), time);
                ImageView imageView = (ImageView) odds.findViewById(R.id.change);
                updateOddChange(imageView, addFlag);
            } catch (Exception e) {
            }



            if (!odd.frozen(event))
                OddButton.initOddButtonClick(betslipManager, odd, odds);
            OddButton.show(odds, odd.frozen(event));

        }
        parent.addView(eventView);
    }

    /**
     * Draws odds in pairs (0,1) and (2,3), in list order. Fewer than two odds draws nothing, and
     * exactly three odds draws only the first pair.
     */
    void addRow48NoTeam(Event event, EventParser.Filter object, EventParser.Row row, ViewGroup parent, LayoutInflater inflater) {
        if (row.odds.size() >= 2) addToRowPlayerKofs(event, row.odds.get(0), row.odds.get(1), parent, inflater);
        if (row.odds.size() >= 4) addToRowPlayerKofs(event, row.odds.get(2), row.odds.get(3), parent, inflater);
    }

    /**
     * Like addRow48NoTeam, but at index 0 it first adds a home or away header chosen by oldValue.
     * It sorts row.odds in place, so the shared Row keeps the new order afterwards.
     */
    void addRow48(Event event, EventParser.Filter object, EventParser.Row row, ViewGroup parent, LayoutInflater inflater, int index, int oldValue) {
        if (index == 0) {
            if (oldValue == 0) {
                addToRowTitleInCenter(homeTeam(), parent, inflater);
            } else {
                addToRowTitleInCenter(awayTeam(), parent, inflater);
            }
        }
        Collections.sort(row.odds, new Odds48());
        if (row.odds.size() >= 2) addToRowPlayerKofs(event, row.odds.get(0), row.odds.get(1), parent, inflater);
        if (row.odds.size() >= 4) addToRowPlayerKofs(event, row.odds.get(2), row.odds.get(3), parent, inflater);
    }

    /**
     * Orders odds by team first, then by order within a team. For example, (team 1, order 0) sorts
     * after (team 0, order 2), because the team difference of 1 decides.
     */
    public class Odds48 implements Comparator<Odd> {
        @Override
        public int compare(Odd lhs, Odd rhs) {
            int diff = lhs.getTeam() - rhs.getTeam();
            if (diff == 0)
                return lhs.order - rhs.order;
            else return diff;
        }
    }

    /**
     * Picks the row layout for one row from the device type and the filter id. Filters not matched
     * below fall back to the layout used by the final else.
     */
    void addRow(Event event, EventParser.Filter object, EventParser.Row row, ViewGroup parent, LayoutInflater inflater, int index) {
        if (Constants.TABLET) {
            // Tablet under/over: at index 0, a header row with both team names goes first. Each
            // row's odds are then paired (0,1) and (2,3). A missing first-pair odd hides its
            // side, and the second pair is drawn only when four odds exist.
            if (object.id == Filter.PlayersGroupFilter && object.under_over) {
                if (index == 0) {
                    View v = inflater.inflate(R.layout.event_row, parent, false);
                    ViewGroup layout = (ViewGroup) v;
                    addToRowTitleInCenter(homeTeam(), layout, inflater);
                    addToRowTitleInCenter(awayTeam(), layout, inflater);
                    parent.addView(v);
                }
                View v = inflater.inflate(R.layout.event_row, parent, false);

                ViewGroup layout = (ViewGroup) v;
                Odd odd1 = (row.odds.size() > 0) ? row.odds.get(0) : null;
                Odd odd2 = (row.odds.size() > 1) ? row.odds.get(1) : null;
                addToRowPlayerKofs(event, odd1, odd2, layout, inflater);
                if (row.odds.size() >= 4) addToRowPlayerKofs(event, row.odds.get(2), row.odds.get(3), layout, inflater);
                parent.addView(v);
            } else {
                // Tablets outside player under/over place every odd as a cell in one horizontal
                // event_row container.
                View v = inflater.inflate(R.layout.event_row, parent, false);
                for (Odd odd : row.odds) {
                    addToRow(event, odd, (ViewGroup) v, inflater);
                }
                parent.addView(v);
            }
        } else {
            if (object.id == Filter.PlayersGroupFilter && object.under_over) {
                View v = inflater.inflate(R.layout.event_row, parent, false);
                ViewGroup layout = (ViewGroup) v;

                Odd player1 = (row.odds.size() > 0) ? row.odds.get(0) : null;
                Odd player2 = (row.odds.size() > 1) ? row.odds.get(1) : null;

                addToRowPlayerKofs(event, player1, player2, layout, inflater);
            } else if (object.id == Filter.PlayersGroupFilter && object.three) {
                if (row.odds.size() > 0) {
                    Odd odd = row.odds.get(0);
                    if (odd.tag_titles != null && !odd.tag_titles.isEmpty()) {
                        addTeamNameHeaderRow(odd.team_player_1_name + " - " + odd.team_player_2_name + " " + odd.FilterName(), parent, inflater);
                        add2_3Row(event, row, parent, inflater);
                    } else
                        addSimpleRow(event, row, parent, inflater);
                } else
                    addSimpleRow(event, row, parent, inflater);
            } else if (object.id == Filter.PlayersGroupFilter && object.two) {
                if (row.odds.size() > 0) {
                    Odd odd = row.odds.get(0);
                    if (odd.tag_titles != null && !odd.tag_titles.isEmpty() && row.odds.size() == 2) {
                        addTeamNameHeaderRow(odd.team_player_1_name + " - " + odd.team_player_2_name + " " + odd.FilterName(), parent, inflater);
                        // The container is attached to parent before its two cells are filled, and
                        // each cell is titled with its player's name instead of the odd's team
                        // name.
                        View v = inflater.inflate(R.layout.event_odds_horizontal_container, parent, false);
                        parent.addView(v);
                        ViewGroup pv = (ViewGroup) v.findViewById(R.id.container);
                        setSimpleRow(odd.team_player_1_name, event, row.odds.get(0), row, pv, inflater, pv.findViewById(R.id.odd1));
                        setSimpleRow(odd.team_player_2_name, event, row.odds.get(1), row, pv, inflater, pv.findViewById(R.id.odd2));
                    } else
                        addSimpleRow(event, row, parent, inflater);
                } else
                    addSimpleRow(event, row, parent, inflater);
            } else if (object.id == Filter.MAIN) {
                // On phones, main markets use the 1/X/2 layout, double chance uses mixed type and
                // simple rows, handicaps use the paired additional-value layout, and both total
                // filters use the centered over/under layout.
                add2_3Row(event, row, parent, inflater);
            } else if (object.id == Filter.Double_Chance) {
                addDouble(event, row, parent, inflater);
            } else if (object.id == Filter.HANDICAPS) {
                addAddOddAddOdd(event, row, parent, inflater);
            } else if (object.id == Filter.Totals) {
                addTotalTypeRowCenteredNew(event, row, parent, inflater);
            } else if (object.id == Filter.Team_Totals) {
                addTotalTypeRowCenteredNew(event, row, parent, inflater);
            } else {
                addSimpleRow(event, row, parent, inflater);
            }
        }
    }
}
