/*
 * Binds a flat, mixed list to RecyclerView rows. A Sport becomes a breadcrumb path row, an Event
 * becomes an event row, and any other object is treated as a Tournament header. Event rows show
 * the match status or start date, a running clock, team names, icons for high-profile events and
 * streams, up to three main odds buttons, and a "+N" count of further markets. Each odd is
 * registered with the odds manager under the list's snapshot time, which is used to mark rising or
 * falling prices. setArray resets that time and clears the running clock labels. Tapping an event
 * row passes an EventBundle to the listener.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Event;
import com.ralnorel.bet.event.Filter;
import com.ralnorel.bet.event.Odd;
import com.ralnorel.bet.event.Sport;
import com.ralnorel.bet.event.Stats;
import com.ralnorel.bet.event.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class LiveEventsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String LOG_TAG = LiveEventsItemAdapter.class.getSimpleName();
	/**
	 * Used to find the linked main event whose team names are shown for events that are not live.
	 */
	EventsManager eventsManager;

	interface Listener {

		void openEvent(EventBundle eventBundle);
	}

	private ArrayList<Object> objects;
	private BaseFragment liveBetting;
	private int light_grey_back_1;
	private Drawable sportItemBack;
	FontManager fontManager;
	private Listener listener;
	private long server_time;

	/**
	 * Time this list snapshot was received. It is set by the constructor and setArray, passed to
	 * the odds manager with every odd, and returned by getLastUpdateTime.
	 */
	long time = 0;

	/**
	 * Tracks which time labels are bound to a running match timer, so they can be rebound or
	 * released as rows are recycled.
	 */
	TimerLabels labels = new TimerLabels();

	public LiveEventsItemAdapter(final BaseFragment liveBetting, Listener listener, Context context, ArrayList<Object> objects, long server_time) {
		this.objects = objects;
		this.fontManager = liveBetting.getFontManager();
		this.time = System.currentTimeMillis();
		this.liveBetting = liveBetting;
		this.listener = listener;
		this.server_time = server_time;
		this.labels.clear();
		this.light_grey_back_1 = liveBetting.getResources().getColor(R.color.light_grey_back_1);
		this.sportItemBack = liveBetting.createFillLineBottom(light_grey_back_1);
		this.eventsManager = liveBetting.getEventsManager();
	}

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder.
	 */
	static final int SPORT_ITEM = 0;
	static final int EVENT_ITEM = 1;
	static final int HEADER_ITEM = 2;

	Context getContext() {
		return liveBetting.getContext();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view;

		final LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (viewType) {
			case SPORT_ITEM:
				view = layoutInflater.inflate(R.layout.path, parent, false);
				view.setBackgroundColor(getContext().getResources().getColor(R.color.live_betting_list_path_item));
				SportViewHolder sportViewHolder = new SportViewHolder(view);
				fontManager.updateFonts(view);
				return sportViewHolder;

			case EVENT_ITEM:
				view = layoutInflater.inflate(R.layout.sportsbook_tournamnet_item, parent, false);
				view.setBackgroundColor(getContext().getResources().getColor(R.color.live_betting_list_item));
				EventViewHolder eventViewHolder = new EventViewHolder(view);
				fontManager.updateFonts(view);
				return eventViewHolder;

			case HEADER_ITEM:
				view = layoutInflater.inflate(R.layout.sportsbook_tournament_header, parent, false);
				view.setBackgroundColor(getContext().getResources().getColor(R.color.live_betting_list_header_item));
				HeaderViewHolder tournamentViewHolder = new HeaderViewHolder(view);
				fontManager.updateFonts(view);

				return tournamentViewHolder;
		}

		return null;
	}

	void update(ViewGroup parent) {
		parent.removeAllViews();

		final int N = objects.size();
		for (int i = 0; i < N; i++) {
		}
	}

	public void setServerTime(long server_time) {
		this.server_time = server_time;
	}

	/**
	 * Replaces the list and the snapshot time. Clearing the labels drops old timer bindings, which
	 * onBind adds back for rows that still have a running timer.
	 */
	void setArray(ArrayList<Object> objects) {
		this.objects = objects;
		this.time = System.currentTimeMillis();
		labels.clear();
	}

	public void stop() {
		labels.clear();
	}

	long getLastUpdateTime() {
		return time;
	}

	/**
	 * Anything that is neither a Sport nor an Event is a header. onBindViewHolder casts that
	 * object to Tournament, so any other type would throw there.
	 */
	public int getItemViewType(int position) {
		Object data = objects.get(position);
		if (data instanceof Sport) {
			return SPORT_ITEM;
		}
		if (data instanceof Event) {
			return EVENT_ITEM;
		}
		return HEADER_ITEM;
	}

	public int getItemCount() {
		return objects.size();
	}

	protected static class SportViewHolder extends RecyclerView.ViewHolder {

		public final PathItem path;

		public SportViewHolder(View v) {
			super(v);
			// The root of the sport row layout must be a PathItem, or this cast throws.
			this.path = (PathItem) v;
		}
	}

	protected static class EventViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView date;
		ImageView high;
		ImageView stream;

		TextView count;
		TextView arrow;

		View oddsGroup;

		public final View all;

		public EventViewHolder(View v) {
			super(v);
			title = (TextView) v.findViewById(R.id.title);
			date = (TextView) v.findViewById(R.id.date);
			high = (ImageView) v.findViewById(R.id.high);
			stream = (ImageView) v.findViewById(R.id.stream);
			count = (TextView) v.findViewById(R.id.count);
			arrow = (TextView) v.findViewById(R.id.unfold);

			oddsGroup = v.findViewById(R.id.oddsGroup);
			this.all = itemView;
		}
	}

	protected static class HeaderViewHolder extends RecyclerView.ViewHolder {

		public final TextView title;
		public final View all;

		public HeaderViewHolder(View v) {
			super(v);
			title = (TextView) v.findViewById(R.id.title);
			all = v;
		}
	}

	/**
	 * Fills one odd button per key ("team1", "team2" or "draw"). The UI map gives each key a view
	 * id and a label, and inverted events use the inverse map. An exception, such as a key missing
	 * from the map or a value that does not parse as a number, is caught and skips the remaining
	 * keys.
	 */
	protected void upateOdds(Event event, Map<String, Odd> map, View oddsViewGroup, int sportId, boolean mainOdds) {

		try {


			final OddsManager oddsManager = liveBetting.getOddsManager();

			Map<String, Pair<Integer, String>> uiMap;

			if (event.inverted) {
				uiMap = LiveBetting.nameToInverseId;
			} else {
				uiMap = LiveBetting.nameToId;
			}

			for (String key : map.keySet()) {
				final Odd value = map.get(key);

				int viewId = uiMap.get(key).first;
				View viewx = oddsViewGroup.findViewById(viewId);
				final View oddButton = viewx.findViewById(R.id.odd_button);


				final TextView nameLabel = (TextView) oddButton.findViewById(R.id.odds_type);

				nameLabel.setText(uiMap.get(key).second);

				// Registers the price with the snapshot time, and the returned state reports
				// whether it moved up or down.
				final OddsManager.Odd oddState = oddsManager.add(value.id, Double.parseDouble(value.value), time);

				final ImageView upDownImage = (ImageView) oddButton.findViewById(R.id.change);
				if (upDownImage != null) {
					// Hidden first because a recycled button may still show the previous row's
					// arrow.
					upDownImage.setVisibility(View.GONE);
					if (oddState.up()) {
						upDownImage.setImageResource(R.drawable.up);
						upDownImage.setVisibility(View.VISIBLE);
					} else if (oddState.down()) {
						upDownImage.setImageResource(R.drawable.down);
						upDownImage.setVisibility(View.VISIBLE);
					}
				}

				final TextView oddsLabel = (TextView) oddButton.findViewById(R.id.odds_coef);

				final SettingsState settingsState = liveBetting.getApi().getSettingsState();

				// The coefficient label is handed to the settings state together with the raw
				// value, instead of having its text set here.
				settingsState.addCoefView(oddsLabel, value.value);

				// The draw slot is hidden when the event has no main odds. Frozen odds are still
				// shown but get no click handler, so they cannot be added to the betslip.
				if (viewId == R.id.draw && !mainOdds) {
					viewx.setVisibility(View.INVISIBLE);
				} else {
					OddButton.show(viewx, value.frozen(event));

					if (!value.frozen(event)) {
						OddButton.initOddButtonClick(((Main) liveBetting.getActivity()).getBetslipManager(), value, oddButton);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		int vt = getItemViewType(position);
		Object data = objects.get(position);
		switch (vt) {
			case SPORT_ITEM:
				onBind((Sport) data, (SportViewHolder) holder);
				break;
			case EVENT_ITEM:
				onBind((Event) data, (EventViewHolder) holder);
				break;
			case HEADER_ITEM:
				onBind((Tournament) data, (HeaderViewHolder) holder);
				break;
		}
	}

	void onBind(Sport sport, SportViewHolder holder) {
		PathItem pathItem = holder.path;
		pathItem.removeAllViews();
		// Phones get an extra leading "live betting" crumb before the sport icon and name.
		if (!Constants.TABLET) {
			pathItem.addTextItem(R.string.live_betting);
		}
		int iconId = Utils.getLargeIconId(sport.id, liveBetting.getContext());

		pathItem.addIconTextItem(sport.name, iconId);

		// Translations and fonts are applied after the items are added, so they reach the newly
		// created child views.
		liveBetting.getLanguageManager().updateTransilations(pathItem);
		liveBetting.getFontManager().updateFonts(pathItem);
	}

	void onBind(Tournament tournament, HeaderViewHolder holder) {

		// The country length marks where the two styles split. For example, "Spain" and "La Liga"
		// give "Spain La Liga" with style 1 on 0–5 and style 2 on 5–13, which includes the space.
		int cl = tournament.country.length();

		String tx = tournament.country + " " + tournament.name;
		SpannableString ss = new SpannableString(tx);
		ss.setSpan(new TextAppearanceSpan(getContext(), R.style.LiveItemSpan1), 0, cl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new TextAppearanceSpan(getContext(), R.style.LiveItemSpan2), cl, tx.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.title.setText(ss, TextView.BufferType.SPANNABLE);
	}

	void onBind(final Event event, final EventViewHolder holder) {
		View all = holder.all;

		try {

			final SettingsState settingsState = liveBetting.getApi().getSettingsState();

			final TextView date = (TextView) all.findViewById(R.id.date);

			final String startDate = SettingsState.serverLiveToDate(event.date);

			final Stats stats = event.stats;

			String dateString = "";
			String timeString = "";

			final int sportId = event.sportId();
			// For a started event with stats, the date label shows the stats text. removeDateView
			// detaches the label from the settings state so the start date no longer goes into it.
			// Otherwise the label is registered to show the short start date.
			if (stats != null && event.started) {
				dateString = stats.stats_text;

				final TextView period = (TextView) all.findViewById(R.id.period);

				boolean intermission = stats.intermission;

				String periodTitle = stats.periodTitle;
				// The period title appears only when it is non-empty and play is not in an
				// intermission.
				if (periodTitle.length() > 0 && !intermission) {
					period.setText(periodTitle);
					period.setVisibility(View.VISIBLE);
				} else {
					period.setVisibility(View.GONE);
				}

				if (stats.time != null) {
					timeString = stats.time;
				}

				// The running timer is shown separately, so the static time is dropped
				if (stats.timer != null || !SportInfo.hasActiveTime(event.sportId())) {
					timeString = "";
				}

				// During an intermission the sport's intermission label is put before the stats
				// text, and no time is shown.
				if (intermission) {
					dateString = SportInfo.intermission(sportId) + " " + dateString;
					timeString = "";
				}

				settingsState.removeDateView(date);
				date.setText(dateString);

			} else {
				settingsState.addDateView(date, startDate, SettingsState.SHORT);
				final TextView period = (TextView) all.findViewById(R.id.period);
				period.setVisibility(View.GONE);
			}

			final TextView time = (TextView) all.findViewById(R.id.time);
			// A running timer is bound only for started events of sports with active time.
			// Otherwise the label is released so a recycled view is no longer driven by the
			// previous row's timer, and it shows the static time or is hidden.
			if (stats != null && stats.timer != null && SportInfo.hasActiveTime(event.sportId()) && event.started) {
				labels.add(time, stats.timer, true);
				time.setVisibility(View.VISIBLE);
			} else {
				labels.remove(time);
				if (timeString.length() > 0) {
					time.setText(timeString);
					time.setVisibility(View.VISIBLE);
				} else {
					time.setVisibility(View.GONE);
				}
			}

			boolean high = event.high;
			if (high) {
				holder.high.setVisibility(View.VISIBLE);
			} else {
				holder.high.setVisibility(View.GONE);
			}

			if (event.showStream(liveBetting.getApi().getStreamMask())) {
				if (high) {
					holder.stream.setImageResource(R.drawable.stream_hi_ref);
				} else {
					holder.stream.setImageResource(R.drawable.stream_ref);
				}
				holder.stream.setVisibility(View.VISIBLE);
			} else {
				holder.stream.setVisibility(View.GONE);
			}

			String homeTitle = event.homeTeam();
			String awayTitle = event.awayTeam();



			// Events that are not live show the team names of the linked main event when the
			// events manager knows it.
			if (!event.isLive()) {
				Event mainEvent = eventsManager.getEvent(event.linked_id);

				if (mainEvent != null) {
					homeTitle = mainEvent.homeTeam();
					awayTitle = mainEvent.awayTeam();
				}
			}

			String title = event.getTitle();

			TextView titleView = (TextView) all.findViewById(R.id.title);

			if (titleView != null) {
				titleView.setText(title);
			}

			TextView team1Title = (TextView) all.findViewById(R.id.team1_title);
			if (team1Title != null) {
				if (homeTitle.length() > 0) {
					team1Title.setText(homeTitle);
					team1Title.setVisibility(View.VISIBLE);
				} else {
					team1Title.setVisibility(View.GONE);
				}
			}

			TextView team2Title = (TextView) all.findViewById(R.id.team2_title);
			if (team2Title != null) {
				if (awayTitle.length() > 0) {
					team2Title.setText(awayTitle);
					team2Title.setVisibility(View.VISIBLE);
				} else {
					team2Title.setVisibility(View.GONE);
				}
			}

			// The old listener is cleared first, so if an exception is thrown before the new one
			// is set, the row stays unclickable rather than opening a previous event.
			all.setClickable(false);
			all.setOnClickListener(null);

			final TextView countLabel = holder.count;
			final TextView unfold = holder.arrow;

			final String eventId = Integer.toString(event.id);

			final String tourTitle = event.tournament_title;

			final View countContainer = all.findViewById(R.id.count_container);

			final EventBundle eventBundle = new EventBundle();
			// fromId records which section the event was opened from: live betting or the
			// sportsbook.
			if(event.live){
				eventBundle.fromId = R.string.live_betting;
			}else{
				eventBundle.fromId = R.string.sportsbook;
			}
			eventBundle.eventId = eventId;
			eventBundle.tournamentTitle = tourTitle;
			eventBundle.eventTitle = title;
			eventBundle.live = event.live;
			eventBundle.date = startDate;
			eventBundle.high = high;
			eventBundle.sportId = sportId;
			eventBundle.sportName = event.sport_title;
			eventBundle.country = event.country_title;

			all.setClickable(true);
			all.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					listener.openEvent(eventBundle);

				}
			});
			countContainer.setVisibility(View.VISIBLE);

			final View oddsGroup = holder.oddsGroup;

			// All three slots start locked. upateOdds calls show for each slot it fills, so slots
			// without an odd stay locked.
			OddButton.showLock(oddsGroup.findViewById(R.id.draw));
			OddButton.showLock(oddsGroup.findViewById(R.id.team1));
			OddButton.showLock(oddsGroup.findViewById(R.id.team2));

			int oddsCount = 0;
			holder.oddsGroup.setVisibility(View.VISIBLE);

			if(!event.hasMainOdds){
				oddsGroup.findViewById(R.id.draw).setVisibility(View.INVISIBLE);
			}

			// Invalid events hide the odds. Events with main odds use row 300 when that row has
			// main odds, and other events fall back to row 100. Indices 0, 2 and 1 map to team1,
			// team2 and draw.
			if (!event.valid()) {
				holder.oddsGroup.setVisibility(View.GONE);
			} else if (event.hasMainOdds && event.hasRowOdds(Filter.MAIN, 300)) {

				Map<String, Odd> odds = new HashMap<>();

				Odd odd = event.getMainFilterOdds(300, 0);

				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("team1", odd);
				}
				odd = event.getMainFilterOdds(300, 2);
				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("team2", odd);
				}

				odd = event.getMainFilterOdds(300, 1);
				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("draw", odd);
				}
				upateOdds(event, odds, holder.oddsGroup, sportId, event.hasMainOdds);

				holder.oddsGroup.setVisibility(View.VISIBLE);

			} else if (event.hasRowOdds(Filter.MAIN, 100)) {

				Map<String, Odd> odds = new HashMap<>();

				Odd odd = event.getMainFilterOdds(100, 0);

				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("team1", odd);
				}

				odd = event.getMainFilterOdds(100, 2);
				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("team2", odd);
				}

				odd = event.getMainFilterOdds(100, 1);
				if (odd != null) {
					if (odd.valid()) {
						oddsCount++;
					}
					odds.put("draw", odd);
				}

				upateOdds(event, odds, holder.oddsGroup, sportId, event.hasMainOdds);

				holder.oddsGroup.setVisibility(View.VISIBLE);

			}

			// Counts the markets not shown in the row. For example, a count of 12 with 3 valid
			// odds shown and 1 invalid main odd gives 8, displayed as "+8". The result is clamped
			// at 0, and only live events show it.
			int count = event.getCount() - (oddsCount + event.countInvalidMainOdds());

			if (count < 0) {
				count = 0;
			}

			if (event.live) {

				countLabel.setText("+" + count);
			} else {

				countLabel.setText("");
			}
		} catch (Exception ex) {
			// A failure here leaves the row only partly bound.
			ex.printStackTrace();
		}
	}
}
