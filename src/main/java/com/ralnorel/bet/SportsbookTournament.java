/*
 * Shows one tournament's events in a list. The tournament path is loaded from saved state or
 * fragment arguments, the API is asked for the tournament's events, and the JSON reply is parsed
 * by the events manager. onCreateItems then sorts the events and picks one of two layouts: a
 * yes/no outright layout, or a mixed list of event rows, filter rows and odd rows. It also fills
 * the header and the breadcrumb. The path object is shared state: it is loaded when the view is
 * created, saved with instance state, completed from a matching event while it is still a
 * placeholder, and handed to row views and to the activity for navigation.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class SportsbookTournament extends BaseFragment implements PathItem.Listener {

    /**
     * Set in myAttach and passed to the row builders; it stays null until the fragment is
     * attached.
     */
    private Listener listener;
    /**
     * Holds the sport, tournament and filter ids plus their titles; every load call overwrites it.
     */
    TournamentPath tournamentPath = new TournamentPath();
    /**
     * Parses each reply and reports whether the odds are outright; the same instance is passed to
     * every adapter built here.
     */
    EventsManagerBase eventsManagerBase = new EventsManagerBase();

    /**
     * The host activity must implement this; myAttach casts the activity to it.
     */
    public interface Listener {
        public void onOpenEvent(EventBundle eventBundle, TournamentPath tournamentPath);
    }

    @Override
    public void myAttach(Activity activity) {
        super.myAttach(activity);
        try {
            // A host that does not implement Listener fails at attach time with a rethrown
            // ClassCastException, rather than later when a row needs the listener.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OptionsMenuListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes priority over arguments, so a restored fragment keeps the titles it
        // filled in after a placeholder path.
        if (savedInstanceState != null) {
            tournamentPath.load(savedInstanceState);
        }

        else if (getArguments() != null) {
            tournamentPath.load(getArguments());
        }

        // The events are fetched again on each activity creation; getData turns the filter id into
        // a today-only flag.
        getData(Integer.toString(tournamentPath.getSportId()), Integer.toString(tournamentPath.getTournamentId()), tournamentPath.getFilerId());
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        tournamentPath.save(savedInstanceState);
    }
    @Override
    public void show(Main activity) {

        // Refreshes the rows already shown without fetching again, and does nothing once the view
        // has been destroyed.
        View view = getView();
        if (view == null) return;
        ListView listView = (ListView) view.findViewById(R.id.listView);
        if (listView != null) {
            Utils.updateListView(listView);
            BaseAdapter items = (BaseAdapter) listView.getAdapter();
            if (items != null)
                items.notifyDataSetChanged();
        }
    }
    //outrights, etc
    void onCreateItems(List<Event> events) {
        // Replies can arrive after the view is gone; in that case the events are dropped.
        View view = getView();
        if (view == null) return;
        onCreateItems(events, view);
    }

    /**
     * Builds the whole screen from the parsed events. An empty list returns before any view
     * changes, so the old rows stay. Any exception is printed by the final catch, which leaves the
     * screen built only up to the failing step.
     */
    void onCreateItems(List<Event> events, View view) {
        try {
            if (events.size() == 0) return;
            // Outright mode needs both the manager's flag and the first event's own outright flag.
            // For example, a true flag with a first event whose outright is false gives the
            // date-sorted standard layout.
            boolean eventOutright = eventsManagerBase.isOddsOutright();
            Event firstEvent = events.get(0);
            if (firstEvent != null && eventOutright)
                eventOutright = firstEvent.outright;

            if (eventOutright) {
                // The ranking sort runs only when the first event has no Special-filter odds;
                // otherwise the outright events keep the order they arrived in.
                List<Odd> officialOddsList = firstEvent.getFilterOdds(Filter.Special);
                if (officialOddsList == null || officialOddsList.size() == 0) {
                    // Sorts ascending by the numeric value of the odd at filter 57, index 0. For
                    // example, values 2.5 and 1.8 give cmp 0.7, so the 1.8 event comes first.
                    Collections.sort(events, new Comparator<Event>() {
                        @Override
                        public int compare(final Event object1, final Event object2) {
                            Odd odd1 = object1.getFilterOdds(57, 0);
                            Odd odd2 = object2.getFilterOdds(57, 0);
                            if (odd1 != null && odd2 != null) {
                                // Events with the odd come before events without it. When both
                                // lack it, or the values are equal, they fall back to their order
                                // field. A non-numeric value throws out of the sort, and the catch
                                // below skips the rest of the screen build.
                                float cmp = Float.parseFloat(odd1.value) - Float.parseFloat(odd2.value);
                                if (cmp > 0)
                                    return 1;
                                if (cmp < 0)
                                    return -1;
                            } else if (odd1 != null) {
                                return -1;
                            } else if (odd2 != null) {
                                return 1;
                            }

                            return Event.OrderCompare(object1.order, object2.order);
                        }
                    });
                }
            } else {
                // Standard events are ordered by date through compareTo, and events on the same
                // date are ordered by their order field.
                Collections.sort(events, new Comparator<Event>() {
                    public int compare(Event object1, Event object2) {
                        int date = object1.date.compareTo(object2.date);
                        if (date == 0)
                            return Event.OrderCompare(object1.order, object2.order);
                        return date;
                    }
                });
            }

            // A placeholder path carries ids but no titles. The first event whose sport and
            // tournament ids both match supplies the titles and clears the flag. The breadcrumb,
            // which updatePath hides while the path is a placeholder, is then redrawn.
            if (tournamentPath.isPlaceholder()) {
                for (int i = 0; i < events.size(); i++) {
                    Event item = events.get(i);
                    if (item.sport_id == tournamentPath.getSportId() && item.tournament_id == tournamentPath.getTournamentId()) {
                        tournamentPath.setCountryTitle(item.country_title);
                        tournamentPath.setTournamentTitle(item.tournament_title);
                        tournamentPath.setSportTitle(item.sport_title);
                        tournamentPath.setPlaceholder(false);
                        updateFromArguments(view);
                        break;
                    }
                }
            }


            // The title comes from the path, but the country comes from the first event whenever
            // there is one.
            String tournamentTitle = tournamentPath.getTournamentTitle();
            String tournamentCountry = tournamentPath.getCountryTitle();
            if (firstEvent != null)
                tournamentCountry = firstEvent.country_title;

            ListView listView = (ListView) view.findViewById(R.id.listView);
            Utils.updateListView(listView);
            // After sorting, this shows the first event's date in short form. In the standard
            // layout that is the earliest date by compareTo.
            getApi().getSettingsState().addDateView((TextView) view.findViewById(R.id.date), firstEvent.dateString, SettingsState.SHORT);
            view.findViewById(R.id.dateContainer).setVisibility(View.VISIBLE);

            if (eventOutright) {
                getApi().getSettingsState().addDateView((TextView) view.findViewById(R.id.date), firstEvent.dateString, SettingsState.SHORT);
                view.findViewById(R.id.dateContainer).setVisibility(View.VISIBLE);

                // The yes/no header model goes first, then one outright row per event in sorted
                // order; in ItemAdapterNew these are view types 4 and 1.
                ArrayList<Object> items = new ArrayList<Object>();
                items.add(new YesNoModel());
                for (Event event : events) {
                    items.add(new OutrightOldEventModel(event));
                }
                listView.setAdapter(new ItemAdapterNew(getActivity(), items, getBetslipManager(), eventsManagerBase));

                // The fixed header in the layout also gets the translated yes/no labels and is
                // made visible.
                View yesnoView = view.findViewById(R.id.outright_header);
                if (yesnoView != null) {
                    TextView yes = (TextView) yesnoView.findViewById(R.id.yes);
                    yes.setText(getTransilations().get(getString(R.string.yes)));
                    TextView no = (TextView) yesnoView.findViewById(R.id.no);
                    no.setText(getTransilations().get(getString(R.string.no)));
                    yesnoView.setVisibility(View.VISIBLE);
                }
            } else {

                // An event with no Special odds, or one not marked outright, becomes a single
                // standard row; any other event expands into its Special odds.
                ArrayList<Object> outrightItems = new ArrayList<Object>();
                for (Event event : events) {
                    List<Odd> officialOdds = event.getFilterOdds(Filter.Special);
                    event.getFilterOdds(Filter.MAIN);
                    if (officialOdds == null || officialOdds.isEmpty() || !event.outright) {
                        outrightItems.add(new StandartEventModel(event));
                    } else {

                        // Only consecutive odds are compared for a change of variation. For
                        // example, variation ids 3, 3, 5 after the value sort give filter(3), odd,
                        // odd, filter(5), odd. A variation split apart by the sort gets a second
                        // filter row.
                        Collections.sort(officialOdds, Odd.orderByValue);

                        // a filter row starts each new variation
                        int variation_id = -1;
                        for (Odd officialOdd : officialOdds) {
                            if (officialOdd.variation_id != variation_id) {

                                outrightItems.add(new OutrightFilterModel(event, officialOdd));
                                variation_id = officialOdd.variation_id;
                            }
                            outrightItems.add(new OutrightOddModel(event, officialOdd));

                        }
                    }
                    // The adapter is set once per event, each time wrapping the same list, which
                    // keeps growing. After the loop, the adapter therefore holds every row.
                    listView.setAdapter(new ItemAdapterNew(getActivity(), outrightItems, getBetslipManager(), eventsManagerBase));
                }
            }

            // The country is appended as a coloured span only when the sport id is not 24 and
            // neither the title nor the country is empty. The combined text is parsed as HTML.
            if (tournamentPath.getSportId() != 24 && !tournamentTitle.isEmpty() && (!tournamentCountry.isEmpty()))
                tournamentTitle += " " + Utils.wrapInColor(tournamentCountry, getResources().getColor(R.color.event_tournament_text));

            if (tournamentTitle.isEmpty()) view.findViewById(R.id.header_title).setVisibility(View.GONE);
            else {
                ((TextView) view.findViewById(R.id.header_title)).setText(Html.fromHtml(tournamentTitle));
                view.findViewById(R.id.header_title).setVisibility(View.VISIBLE);
            }

            // These last two steps run only when nothing earlier threw, so the progress bar stays
            // visible after a failure here.
            view.findViewById(R.id.header).setBackgroundDrawable(createLineBottom());
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the view for an empty country. Otherwise it shows the view, prefixing one space when
     * bet is true. A null keyView does nothing; a null country throws on isEmpty.
     */
    void updateHeaderCountry(boolean bet, String country_title, TextView keyView) {
        if (keyView == null)
            return;
        String value = country_title;
        if (value.isEmpty())
            keyView.setVisibility(View.GONE);
        else {
            keyView.setVisibility(View.VISIBLE);
            if (bet)
                value = " " + value;
            keyView.setText(value);
        }
    }

    @Override
    public void updateFromArguments(Bundle bundle) {
        View view = getView();
        if (view == null) return;
        tournamentPath.load(bundle);
        updateFromArguments(view);
        getData(Integer.toString(tournamentPath.getSportId()), Integer.toString(tournamentPath.getTournamentId()), tournamentPath.getFilerId());
    }

    void updatePath(View view) {
        // Draws the breadcrumb as the sportsbook root, then the sport with its icon, then the
        // country. The icon is looked up by the filter id for today's events and by the sport id
        // otherwise. Fonts and translations are applied after the items are added so that the new
        // items receive them.
        PathItem pathView = (PathItem) view.findViewById(R.id.path);
        if (tournamentPath.isPlaceholder()) {
            pathView.setVisibility(View.GONE);
        } else {
            pathView.empty();
            View root = pathView.addTextItem(R.string.sportsbook);
            View sport, country;

            if (tournamentPath.getFilerId() == SportInfo.TODAY_EVENTS) {

                sport = pathView.addIconTextItem(tournamentPath.getSportTitle(), Utils.getIconId(tournamentPath.getFilerId(), getActivity()));
                country = pathView.addTextItem(tournamentPath.getCountryTitle());
            } else {

                sport = pathView.addIconTextItem(tournamentPath.getSportTitle(), Utils.getIconId(tournamentPath.getSportId(), getActivity()));
                country = pathView.addTextItem(tournamentPath.getCountryTitle());
            }

            // On phones each crumb is tappable; the taps come back to this fragment through
            // gotoPathIndex.
            if (!Constants.TABLET) {
                pathView.addGoto(root, this);
                pathView.addGoto(sport, this);
                pathView.addGoto(country, this);
            }


            addLinesToPath(pathView);
            pathView.setVisibility(View.VISIBLE);
            getFontManager().updateFonts(pathView);
            getLanguageManager().updateTransilations(pathView);
        }
    }

    /**
     * Redraws only the breadcrumb and fetches nothing.
     */
    public void updateFromArguments(View view) {
        updatePath(view);
    }

    /**
     * Reads the asset into a buffer sized by available() and decodes it as UTF-8. It returns null
     * when opening or reading throws an IOException.
     */
    public String loadFromAssets(String fileUrl, Context context) {
        String toReturn = null;
        try {
            InputStream stream = context.getAssets().open(fileUrl);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            toReturn = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return toReturn;
    }



    /**
     * Shows the progress bar and then requests the tournament's events. The bar is hidden on both
     * success and error. On success it is hidden after the inner catch, so a parse failure still
     * hides it.
     */
    void getData(String sport_id, final String tournament_id, int filter) {
        final RalnoRelAPI api = getApi();
        showProgressBar();
        getApi().getTournamentEvents(sport_id, tournament_id, filter == SportInfo.TODAY_EVENTS, new RalnoRelAPI.ResponseJsonListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // The reply is parsed with the current language and the tournament id parsed
                    // back to an int; a non-numeric id throws into the catch.
                    List<Event> events = eventsManagerBase.update(jsonObject, api.getLanguage(), Integer.parseInt(tournament_id));
                    onCreateItems(events);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideProgressBar();
            }

            @Override
            public void onError(Response response) {
                hideProgressBar();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The path is loaded before updatePath so the breadcrumb matches the arguments;
        // onActivityCreated loads it again before fetching.
        View view = inflater.inflate(R.layout.sportsbook_tournament, container, false);

        if (savedInstanceState != null) {
            tournamentPath.load(savedInstanceState);
        } else {
            tournamentPath.load(getArguments());
        }

        updatePath(view);
        return view;
    }

    @Override
    public void gotoPathIndex(int pathIndex) {
        // Without an attached activity the navigation request is dropped.
        Main activity = (Main) getActivity();
        if (activity != null)
            activity.gotoDepth(tournamentPath, pathIndex);
    }



    /**
     * One row per event, built through getEventViewView. Item ids are always 0.
     */
    private class ItemAdapter extends BaseAdapter {

        private final List<Event> objects;
        private EventsManagerBase eventsManager;
        final BetslipManager manager;

        public ItemAdapter(Context context, List<Event> events, BetslipManager manager, EventsManagerBase eventsManager) {
            this.objects = events;

            this.manager = manager;
            this.eventsManager = eventsManager;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

                return SportsbookTournamentAdapter.getEventViewView(objects.get(position), row, parent, listener, tournamentPath, getContext(), getFontManager(), getApi().getSettingsState(), manager, getTransilations());
        }
    }

    /**
     * This model and the other model classes below only tag rows, so that ItemAdapterNew can pick
     * a view type from the object's class.
     */
    class StandartEventModel {
        public Event event;

        public StandartEventModel(Event event) {
            this.event = event;
        }
    }
    class OutrightOldEventModel {
        public Event event;

        public OutrightOldEventModel(Event event) {
            this.event = event;
        }
    }
    class OutrightFilterModel {

        public Event event;
        public Odd odd;

        public OutrightFilterModel(Event event, Odd odd) {
            this.event = event;
            this.odd = odd;
        }
    }
    class OutrightOddModel {

        public Event event;
        public Odd odd;

        public OutrightOddModel(Event event, Odd odd) {
            this.event = event;
            this.odd = odd;
        }
    }
    /**
     * Carries no data; it marks the header row that shows the translated yes and no labels.
     */
    class YesNoModel {

    }
    /**
     * Renders a mixed list of model objects, dispatching each one to a SportsbookTournamentAdapter
     * builder by its view type.
     */
    private class ItemAdapterNew extends BaseAdapter {

        private final List<Object> objects;
        private EventsManagerBase eventsManager;
        final BetslipManager manager;

        public ItemAdapterNew(Context context, List<Object> events, BetslipManager manager, EventsManagerBase eventsManager) {
            this.objects = events;

            this.manager = manager;
            this.eventsManager = eventsManager;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Five types, numbered 0 to 4, one per model class in getItemViewType. A recycled row
            // is therefore only reused for an item of the same class.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = objects.get(position);

            // Any other class falls into type 3, the odd-row type.
            if (item instanceof StandartEventModel)
                return 0;
            else if (item instanceof OutrightOldEventModel)
                return 1;
            else if (item instanceof OutrightFilterModel)
                return 2;
            else if (item instanceof OutrightOddModel)
                return 3;
            else if (item instanceof YesNoModel)
                return 4;
            else
                return 3;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                return SportsbookTournamentAdapter.getEventViewView(((StandartEventModel)objects.get(position)).event, row, parent, listener, tournamentPath, getContext(), getFontManager(), getApi().getSettingsState(), manager, getTransilations());
            } else if (getItemViewType(position) == 1) {
                return SportsbookTournamentAdapter.getOutrightEventViewView(((OutrightOldEventModel)objects.get(position)).event, row, parent, listener, getContext(), getFontManager(), getApi().getSettingsState(), manager);
            } else  if (getItemViewType(position) == 2) {
                return SportsbookTournamentAdapter.getOutrightFilter(((OutrightFilterModel)objects.get(position)).odd, row, parent, getContext(), getFontManager(), getApi().getSettingsState(), manager);
            } else  if (getItemViewType(position) == 3) {
                // An odd row needs both its event and its odd, along with the odds manager.
                OutrightOddModel model = (OutrightOddModel)objects.get(position);
                Odd odd = model.odd;
                return SportsbookTournamentAdapter.getOutrightOdd(model.event, odd, row, parent, getContext(), getFontManager(), getApi().getSettingsState(), manager, getOddsManager());
            } else  if (getItemViewType(position) == 4) {
                // The header layout is inflated and given fonts only when no recycled row is
                // passed in. The labels are set again on every call.
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.outright_header_old, parent, false);
                    getFontManager().updateFonts(row);
                }
                View yesnoView = row.findViewById(R.id.outright_header);

                TextView yes = (TextView) yesnoView.findViewById(R.id.yes);
                yes.setText(getTransilations().get(getString(R.string.yes)));
                TextView no = (TextView) yesnoView.findViewById(R.id.no);
                no.setText(getTransilations().get(getString(R.string.no)));

                return row;

            }
            return null;
        }
    }


    /**
     * Builds one outright row per event through getOutrightEventViewView.
     */
    private class OutrightItemAdapterYesNo extends BaseAdapter {

        private final List<Event> objects;
        private EventsManagerBase eventsManager;
        final BetslipManager manager;

        public OutrightItemAdapterYesNo(Context context, List<Event> events, BetslipManager manager, EventsManagerBase eventsManager) {
            this.objects = events;

            this.manager = manager;
            this.eventsManager = eventsManager;

        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            return SportsbookTournamentAdapter.getOutrightEventViewView(objects.get(position), row, parent, listener, getContext(), getFontManager(), getApi().getSettingsState(), manager);
        }

        /**
         * Binds one odd button. A missing odd, or one frozen for the event, shows the lock and
         * hides the button. Otherwise it shows the coefficient, applies the betslip selection
         * state for the odd's id, and toggles that odd on click. The lock is hidden last.
         */
        void setOdd(final Event event, final Odd odd, View row, final BetslipManager manager) {
            final View button = row.findViewById(R.id.odd_button);

            if (odd == null || odd.frozen(event)) {
                row.findViewById(R.id.lock).setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
                return;

            }

            String oddValue = odd.value;

            TextView oddView = (TextView) button.findViewById(R.id.odd);
            getApi().getSettingsState().addCoefView(oddView, oddValue);

            button.setVisibility(View.VISIBLE);
            button.setClickable(true);

            // Recycled rows may hold another odd's state, so the selection state is reapplied on
            // every bind.
            manager.setState(odd.id, button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.toggle(odd, button);
                }
            });


            row.findViewById(R.id.lock).setVisibility(View.INVISIBLE);
        }
    }
}
