'use strict';
// Sports part of the stand-in backend (see server.js): fixture events and their odds, the live
// simulation whose changes go out over socket.io, the prematch/live/search endpoints, and the
// betslip, bets, settlement and cash-out.

const FR = '5';                  // franchise of the LT build
const MARGIN = 1.06;             // bookmaker overround applied to fair odds
const MIN_STAKE = 50;            // cents
const MAX_STAKE = 100000;        // cents per bet (per combination for systems)
const MAX_PAYOUT = 2000000;      // cents
// how a fixture's stream comes (tv.json) -> the provider the app knows it by
const STREAM_SOURCE = {perform: 'perform', unas: 'unas', hls: 'img_dge', frame: 'img_dge', page: 'img_dge'};

module.exports = function sports(app) {
  const fx = app.load('fixtures.json');
  const rnd = app.rnd;
  const sports = new Map(fx.sports.map(s => [s.id, s]));
  const countries = new Map(fx.countries.map(c => [c.id, c]));
  const tournaments = new Map(fx.tournaments.map(t => [t.id, t]));
  const M = fx.markets;
  const events = new Map();      // id -> event (never dropped; 'removed' hides it)
  const odds = new Map();        // id -> odd, deleted ones included (bets keep pointing at them)
  const L = (map, lang) => (map && typeof map === 'object') ? (map[lang] || map.en) : map;
  let io = null;
  const pushLog = [];            // last pushes, for /_standin/live/pushes.json
  let collected = null;          // pushes of the tick running now

  // ---------- events and odds ----------
  function loadFixtures() {
    const t0 = app.now();
    for (const f of fx.events) {
      const t = tournaments.get(f.tournament_id);
      const ev = {
        id: f.id, sport: t.sport_id, tournament: t, home: f.home, away: f.away,
        start: t0 + f.start * 60000, strength: f.strength, form: [1, 1], totals: f.totals || [],
        featured: !!f.featured, stream: f.stream || '', state: 'pre', score: [0, 0], periods: [],
        sets: [], games: [0, 0], messages: [], statsTick: 0,
        stoppage: 1 + Math.floor(rnd() * 4), ot: 0
      };
      if (f.start <= 0) {
        ev.state = 'live';
        if (ev.sport === 3) {
          const sets = f.sets || [[0, 0]];
          ev.sets = sets.slice(0, -1).map(s => s.slice());
          ev.games = sets[sets.length - 1].slice();
        } else {
          ev.score = (f.score || [0, 0]).slice();
          ev.periods = [ev.score.slice()];
          const p = currentPeriod(ev);
          while (ev.periods.length < p) ev.periods.push([0, 0]);
        }
        ev.messages.push({type: 0, text: ev.sport === 3 ? 'Match started' : 'Kick-off', team: 0, time: ev.start});
      }
      events.set(ev.id, ev);
      createOdds(ev);
      priceEvent(ev, false);
    }
  }

  function createOdds(ev) {
    const add = (slot, key, market, order, row, code, line) => {
      const o = {id: ev.id * 100 + slot, event: ev, key, market, order, row, code, line, value: 0, frozen: false, deleted: false};
      odds.set(o.id, o);
    };
    if (ev.sport === 2) {
      add(1, '1', 'main', 0, 300, 'ODD_REG_S1'); add(2, 'X', 'main', 1, 300, 'ODD_REG_SX'); add(3, '2', 'main', 2, 300, 'ODD_REG_S2');
      add(4, '1X', 'double', 0, 1, 'ODD_DC1X'); add(5, '12', 'double', 1, 1, 'ODD_DC12'); add(6, 'X2', 'double', 2, 1, 'ODD_DCX2');
    } else {
      // two-way sports use row 100 (codes ODD_S1/ODD_S2) and has_three_main_odds false
      add(1, '1', 'winner', 0, 100, 'ODD_S1'); add(3, '2', 'winner', 2, 100, 'ODD_S2');
    }
    ev.totals.forEach((line, i) => {
      add(7 + 2 * i, 'O', 'total', 0, i + 1, 'ODD_TTL_OVR', line);
      add(8 + 2 * i, 'U', 'total', 1, i + 1, 'ODD_TTL_UND', line);
    });
  }

  const eventOdds = (ev, all) => [...odds.values()].filter(o => o.event === ev && (all || !o.deleted));

  // ---------- pricing ----------
  function poisson(mu, n) { let p = Math.exp(-mu); const out = [p]; for (let k = 1; k <= n; k++) { p *= mu / k; out.push(p); } return out; }
  function normCdf(x) { const t = 1 / (1 + 0.2316419 * Math.abs(x)); const d = 0.3989423 * Math.exp(-x * x / 2);
    const p = d * t * (0.3193815 + t * (-0.3565638 + t * (1.781478 + t * (-1.821256 + t * 1.330274)))); return x > 0 ? 1 - p : p; }
  const priceOf = p => Math.round(Math.min(41, Math.max(1.01, 1 / (Math.max(p, 0.0001) * MARGIN))) * 100) / 100;

  // probabilities of every outcome key of the event, from its state and strengths
  function probabilities(ev) {
    const [h, a] = ev.score, pr = {};
    if (ev.sport === 2) {
      const rem = ev.state === 'pre' ? 1 : Math.max(0, (90 - minuteOf(ev)) / 90);
      const ph = poisson(ev.strength[0] * ev.form[0] * rem, 12), pa = poisson(ev.strength[1] * ev.form[1] * rem, 12);
      let p1 = 0, pX = 0, p2 = 0;
      ph.forEach((x, i) => pa.forEach((y, j) => { const d = h + i - (a + j); if (d > 0) p1 += x * y; else if (d === 0) pX += x * y; else p2 += x * y; }));
      Object.assign(pr, {'1': p1, 'X': pX, '2': p2, '1X': p1 + pX, '12': p1 + p2, 'X2': pX + p2});
      const pt = poisson((ev.strength[0] * ev.form[0] + ev.strength[1] * ev.form[1]) * rem, 25);
      for (const line of ev.totals) pr['O' + line] = pt.reduce((s, x, k) => s + (h + a + k > line ? x : 0), 0);
    } else if (ev.sport === 1) {
      const qm = ev.tournament.quarter_minutes || 10;
      const rem = ev.state === 'pre' ? 1 : Math.max(0, (4 * qm - minuteOf(ev)) / (4 * qm));
      const mh = ev.strength[0] * ev.form[0], ma = ev.strength[1] * ev.form[1];
      const sd = 12 * Math.sqrt(rem) + 0.6;
      pr['1'] = normCdf((h - a + (mh - ma) * rem) / sd); pr['2'] = 1 - pr['1'];
      const tsd = 16 * Math.sqrt(rem) + 0.6;
      for (const line of ev.totals) pr['O' + line] = 1 - normCdf((line - (h + a + (mh + ma) * rem)) / tsd);
    } else {
      const s = Math.min(0.95, Math.max(0.05, ev.strength[0] * ev.form[0]));
      const logit = x => Math.log(x / (1 - x));
      const cur = 1 / (1 + Math.exp(-(logit(s) + 0.45 * (ev.games[0] - ev.games[1]))));
      const won = setsWon(ev);
      const match = (sh, sa, p) => sh === 2 ? 1 : sa === 2 ? 0 : p * match(sh + 1, sa, s) + (1 - p) * match(sh, sa + 1, s);
      pr['1'] = match(won[0], won[1], ev.state === 'pre' ? s : cur); pr['2'] = 1 - pr['1'];
    }
    return pr;
  }

  // recomputes odd values; returns the odds whose shown value or frozen flag changed
  function priceEvent(ev, frozen) {
    const pr = probabilities(ev), changed = [];
    for (const o of eventOdds(ev)) {
      const p = o.key === 'O' ? pr['O' + o.line] : o.key === 'U' ? 1 - pr['O' + o.line] : pr[o.key];
      const v = priceOf(p);
      if (v !== o.value || o.frozen !== frozen) { o.value = v; o.frozen = frozen; changed.push(o); }
    }
    return changed;
  }

  // ---------- live state ----------
  function minuteOf(ev) { return (app.now() - ev.start) / 60000; }
  function currentPeriod(ev) {
    if (ev.sport === 2) return minuteOf(ev) < 45 ? 1 : 2;
    if (ev.sport === 1) {
      const qm = ev.tournament.quarter_minutes || 10, m = minuteOf(ev);
      return m < 4 * qm ? Math.floor(m / qm) + 1 : Math.min(4 + ev.ot, 5 + Math.floor((m - 4 * qm) / 5));
    }
    return ev.sets.length + 1;
  }
  function setsWon(ev) { return ev.sets.reduce((w, s) => { w[s[0] > s[1] ? 0 : 1]++; return w; }, [0, 0]); }
  const stupidDate = ms => { // M/dd/yyyy h:mm:ss a, UTC
    const d = new Date(ms), h = d.getUTCHours(), p2 = n => String(n).padStart(2, '0');
    return `${d.getUTCMonth() + 1}/${p2(d.getUTCDate())}/${d.getUTCFullYear()} ${(h % 12) || 12}:${p2(d.getUTCMinutes())}:${p2(d.getUTCSeconds())} ${h < 12 ? 'AM' : 'PM'}`;
  };

  function statsJson(ev) {
    const now = app.now();
    const st = {event_id: ev.id, statistic: {show: false}, active_team: 0, p: {}};
    if (ev.sport === 3) {
      const all = ev.state === 'ended' ? ev.sets : ev.sets.concat([ev.games]);
      all.forEach((g, i) => { st.p[String(i + 1)] = {T1: g[0], T2: g[1]}; });
      const w = setsWon(ev);
      st.period = ev.state === 'ended' ? ev.sets.length : ev.sets.length + 1;
      st.current = {T1: ev.games[0], T2: ev.games[1]};
      st.total = {T1: w[0], T2: w[1]};
      st.active_team = 1 + (ev.sets.reduce((n, s) => n + s[0] + s[1], 0) + ev.games[0] + ev.games[1]) % 2;
      st.time = '';
      return st;
    }
    ev.periods.forEach((g, i) => { st.p[String(i + 1)] = {T1: g[0], T2: g[1]}; });
    st.period = Math.max(1, ev.periods.length);
    st.total = {T1: ev.score[0], T2: ev.score[1]};
    const running = ev.state === 'live';
    let ms;
    if (ev.sport === 2) { ms = Math.max(0, now - ev.start); st.time = Math.min(90 + ev.stoppage, Math.floor(ms / 60000) + 1) + "'"; }
    else {                       // basketball clock counts down the current quarter (overtime: 5 minutes)
      const qm = ev.tournament.quarter_minutes || 10, p = st.period;
      const end = p <= 4 ? p * qm : 4 * qm + 5 * (p - 4);
      ms = Math.max(0, end * 60000 - (now - ev.start));
      st.time = `${Math.floor(ms / 60000)}:${String(Math.floor(ms / 1000) % 60).padStart(2, '0')}`;
    }
    st.calcTime = {ms: running ? ms : 0, tm2: now, isRunning: running, tm: stupidDate(now), send: stupidDate(now)};
    return st;
  }

  // ---------- JSON shapes ----------
  function eventJson(ev, lang) {
    const sp = sports.get(ev.sport), t = ev.tournament;
    return {
      id: ev.id, sport_id: ev.sport, tournament_id: t.id, title: `${ev.home} - ${ev.away}`,
      teams: {home: ev.home, away: ev.away, active: 0}, player_1_text: ev.home, player_2_text: ev.away,
      date_start: new Date(ev.start).toISOString(), is_live: ev.state !== 'pre', sport_name: sp.code,
      sport_title: L(sp.title, lang), tournament_name: t.name, country_name: L(countries.get(t.country_id).name, lang),
      tournament_rating: t.rating, max_amount: MAX_STAKE / 100, order: ev.start, has_stream: !!ev.stream,
      stream_source: STREAM_SOURCE[ev.stream] || '', linked_id: 0, inverted: false, has_three_main_odds: ev.sport === 2,
      ended: ev.state === 'ended', to_price: ev.state !== 'ended', count: eventOdds(ev).length, high_stakes: t.rating >= 100,
      outright: false, suspend: false, translations: sp.translations
    };
  }
  function oddName(o, lang) {
    const ev = o.event;
    switch (o.key) {
      case '1': return ev.home; case '2': return ev.away; case 'X': return L(M.draw, lang);
      case 'O': return `${L(M.over, lang)} ${o.line}`; case 'U': return `${L(M.under, lang)} ${o.line}`;
      default: return o.key;
    }
  }
  function oddJson(o, lang) {
    const m = M[o.market];
    return {
      id: o.id, event_id: o.event.id, filter_id: m.filter_id, union_id: m.filter_id, order_num: o.order, row_id: o.row,
      odd_value: o.value.toFixed(2), additional_value: o.line !== undefined ? String(o.line) : '',
      additional_value_raw: o.line !== undefined ? o.line : 0, frozen: o.frozen, deleted: o.deleted, player_team: -1,
      team_players_id: 0, team_players_order_id: 0, odd_order_id: o.order, team_name: oddName(o, lang), team_name2: '',
      team_player_1_name: '', team_player_2_name: '', filter_names: L(m.name, lang), filter_order_num: m.order,
      variation_name: '', tag_titles: '', variation_id: 0, odd_code: o.code
    };
  }
  const oddsObject = (evs, lang) => { const r = {}; for (const ev of evs) for (const o of eventOdds(ev)) r[o.id] = oddJson(o, lang); return r; };
  const messagesJson = ev => ev.messages.map(m => ({type: m.type, text: m.text, message: {teamID: m.team}}));

  const visible = ev => ev.state !== 'removed';
  const prematch = () => [...events.values()].filter(ev => ev.state === 'pre');
  const liveList = () => [...events.values()].filter(ev => ev.state === 'live' || ev.state === 'ended');
  const isToday = ev => ev.start - app.now() < 24 * 3600000;

  // ---------- prematch endpoints ----------
  function prematchMenu(ctx, lang) {
    const pre = prematch(), data = {sports: {}, tournaments: {}, countries: {}}, today = {event_count: 0, sports: {}}, menu = {};
    for (const ev of pre) {
      const t = ev.tournament, sp = sports.get(ev.sport), c = countries.get(t.country_id);
      data.sports[sp.id] = {id: sp.id, title: L(sp.title, lang), order_num: sp.order_num};
      data.tournaments[t.id] = {id: t.id, name: t.name, order_num: t.order_num, sport_id: t.sport_id, country_id: t.country_id};
      data.countries[c.id] = {id: c.id, name: L(c.name, lang)};
      const m = menu[sp.id] || (menu[sp.id] = {id: sp.id, count: 0, countries: {}});
      m.count++;
      const mc = m.countries[c.id] || (m.countries[c.id] = {id: c.id, event_count: 0, order_num: c.order_num, tournaments: [], tournament_groups: {}});
      mc.event_count++;
      if (!mc.tournaments.includes(t.id)) mc.tournaments.push(t.id);
      if (isToday(ev)) {
        today.event_count++;
        const ts = today.sports[sp.id] || (today.sports[sp.id] = {id: sp.id, event_count: 0, tournaments: [], tournament_groups: {}});
        ts.event_count++;
        if (!ts.tournaments.includes(t.id)) ts.tournaments.push(t.id);
      }
    }
    return {data, today_menu: today, sports_menu: menu};
  }

  const listReply = (evs, lang) => ({time: app.now(), events: evs.map(ev => eventJson(ev, lang)), odds: oddsObject(evs, lang)});

  function eventPage(ev, lang) {
    const r = {info: eventJson(ev, lang), odds: oddsObject([ev], lang), messages: messagesJson(ev)};
    if (ev.state !== 'pre') r.stats = statsJson(ev);
    return r;
  }

  function featured(lang) {
    const cfg = app.content.featured || {};
    const evs = [...events.values()].filter(ev => ev.featured && (ev.state === 'pre' || ev.state === 'live'));
    const f_events = evs.map(ev => {
      const c = cfg[ev.id] || {}, main = {};
      for (const o of eventOdds(ev)) {
        if (o.market !== 'main' && o.market !== 'winner') continue;
        main[o.key === '1' ? 'team1' : o.key === '2' ? 'team2' : 'draw'] = {id: o.id, value: o.value.toFixed(2)};
      }
      return {image: c.image || '', title: c.title || `${ev.home} - ${ev.away}`, description: c.description || '',
        link_title: c.link_title || '', link: c.link || '', event_id: ev.id, tournament_name: ev.tournament.name,
        team_1: ev.home, team_2: ev.away, date_start: new Date(ev.start).toISOString(), odds: main};
    });
    return Object.assign({f_events}, listReply(evs, lang));
  }

  const fold = s => String(s).normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();
  function search(q) {
    const text = fold(q.get('q') || '').trim(), lang = q.get('lang') || 'en';
    const limit = Math.max(1, Math.min(50, parseInt(q.get('limit'), 10) || 10));
    if (text.length < 2) return [];
    const live = q.get('live') !== '0', pre = q.get('prematch') !== '0';
    return [...events.values()]
      .filter(ev => (ev.state === 'live' && live) || (ev.state === 'pre' && pre))
      .filter(ev => [ev.home, ev.away, ev.tournament.name].some(s => fold(s).includes(text)))
      .sort((a, b) => (b.state === 'live') - (a.state === 'live') || a.start - b.start)
      .slice(0, limit)
      .map(ev => { const sp = sports.get(ev.sport);
        return {id: ev.id, name: `${ev.home} - ${ev.away}`, live: ev.state === 'live', sport_id: ev.sport,
          date: app.serverDate(ev.start), sport_title: L(sp.title, lang), sport_name: sp.code,
          country_name: L(countries.get(ev.tournament.country_id).name, lang), tournament_name: ev.tournament.name}; });
  }

  // ---------- live simulation ----------
  function push(ev, msg) {
    const entry = {at: new Date(app.now()).toISOString(), event_id: ev.id, msg};
    pushLog.push(entry);
    if (pushLog.length > 500) pushLog.shift();
    if (collected) collected.push(entry);
    if (io) io.to(`e:${FR}:-1`).to(`e:${FR}:0`).to(`e:${FR}:${ev.id}`).emit('action', msg);
  }
  const pushOdd = (o, lang) => push(o.event, {type: 'CHANGE_ODDS', data: oddJson(o, lang || 'en')});
  const pushStats = ev => push(ev, {type: 'CHANGE_STATS', stats: statsJson(ev)});
  const pushCount = ev => push(ev, {type: 'CHANGE_ODDS_CNT', event_id: ev.id, count: eventOdds(ev).length});

  function scored(ev, team, pts) {
    ev.score[team] += pts;
    const p = currentPeriod(ev);
    while (ev.periods.length < p) ev.periods.push([0, 0]);
    ev.periods[p - 1][team] += pts;
    if (ev.sport === 2) {
      ev.messages.unshift({type: 1, team: team + 1, text: `Goal! ${team ? ev.away : ev.home} (${Math.floor(minuteOf(ev)) + 1}') ${ev.score[0]}-${ev.score[1]}`});
    }
  }

  function gameWon(ev, team) {
    ev.games[team]++;
    const [g1, g2] = ev.games;
    if ((Math.max(g1, g2) >= 6 && Math.abs(g1 - g2) >= 2) || Math.max(g1, g2) === 7) {
      ev.sets.push(ev.games.slice());
      ev.messages.unshift({type: 1, team: (g1 > g2 ? 1 : 2), text: `Set ${ev.sets.length} to ${g1 > g2 ? ev.home : ev.away} ${g1}-${g2}`});
      ev.games = [0, 0];
    }
  }

  function finished(ev) {
    if (ev.sport === 2) return minuteOf(ev) >= 90 + ev.stoppage;
    if (ev.sport === 3) return setsWon(ev).some(w => w === 2);
    const qm = ev.tournament.quarter_minutes || 10;
    if (minuteOf(ev) < 4 * qm + 5 * ev.ot) return false;
    if (ev.score[0] !== ev.score[1]) return true;
    ev.ot++;                     // tied: five more minutes
    return false;
  }

  function startLive(ev) {
    ev.state = 'live'; ev.score = [0, 0]; ev.periods = [[0, 0]];
    ev.messages.unshift({type: 0, team: 0, text: ev.sport === 3 ? 'Match started' : 'Kick-off'});
    priceEvent(ev, false);
    push(ev, {type: 'ADD_EVENT', event: eventJson(ev, 'en')});
    for (const o of eventOdds(ev)) pushOdd(o);
    pushStats(ev);
  }

  function endLive(ev) {
    ev.state = 'ended'; ev.endedAt = app.now();
    ev.messages.unshift({type: 0, team: 0, text: `Full time ${ev.sport === 3 ? setsWon(ev).join('-') : ev.score.join('-')}`});
    for (const o of eventOdds(ev)) o.frozen = true;
    pushStats(ev);
    push(ev, {type: 'END_EVENT', id: ev.id});
    settleEvent(ev);
  }

  let lastTick = app.now();
  // one step of the live simulation; dt: seconds of play (default: real time since the last step)
  function tick(seconds) {
    const now = app.now(), dt = seconds || Math.min(60000, Math.max(1000, Date.now() - lastTick)) / 1000;
    lastTick = Date.now();
    collected = [];
    for (const ev of events.values()) {
      if (ev.state === 'pre' && ev.start <= now) { startLive(ev); continue; }
      if (ev.state === 'ended' && now - ev.endedAt >= 60000) { ev.state = 'removed'; push(ev, {type: 'DEL_EVENT', id: ev.id}); continue; }
      if (ev.state !== 'live') continue;
      const score = JSON.stringify([ev.score, ev.sets, ev.games]), period = currentPeriod(ev);
      ev.form = ev.form.map(f => Math.min(1.25, Math.max(0.8, f * Math.exp((rnd() - 0.5) * 0.02))));
      if (ev.sport === 2) {
        if (period > ev.periods.length) { ev.periods.push([0, 0]); ev.messages.unshift({type: 0, team: 0, text: 'Second half'}); }
        for (const team of [0, 1]) if (rnd() < ev.strength[team] * ev.form[team] * dt / 1800) scored(ev, team, 1);
      } else if (ev.sport === 1) {
        const qm = ev.tournament.quarter_minutes || 10;
        for (const team of [0, 1]) {
          let baskets = 0, mu = ev.strength[team] * ev.form[team] * dt / (4 * qm * 60) / 2.1;
          for (let l = Math.exp(-mu), p = rnd(); p > l; p *= rnd()) baskets++;   // Poisson(mu)
          for (let i = 0; i < baskets; i++) { const r = rnd(); scored(ev, team, r < 0.1 ? 1 : r < 0.8 ? 2 : 3); }
        }
        while (ev.periods.length < period) ev.periods.push([0, 0]);
      } else if (rnd() < dt / 45) {
        gameWon(ev, rnd() < 0.5 + (ev.strength[0] * ev.form[0] - 0.5) * 0.6 ? 0 : 1);
      }
      const changedScore = score !== JSON.stringify([ev.score, ev.sets, ev.games]);
      if (finished(ev)) { endLive(ev); continue; }
      // totals lines already passed are taken off the board
      let removed = false;
      for (const o of eventOdds(ev)) if (o.line !== undefined && ev.sport === 2 && ev.score[0] + ev.score[1] > o.line) {
        o.deleted = true; removed = true; push(ev, {type: 'DEL_ODDS', data: {id: o.id, event_id: ev.id}});
      }
      if (removed) pushCount(ev);
      // football markets are suspended for one tick after a goal
      for (const o of priceEvent(ev, changedScore && ev.sport === 2)) pushOdd(o);
      if (changedScore || period !== currentPeriod(ev) || ++ev.statsTick % 6 === 0) pushStats(ev);
    }
    const out = collected;
    collected = null;
    return out;
  }

  // ---------- betslip ----------
  function selectionState(o) {
    if (!o || o.deleted || o.event.state === 'ended' || o.event.state === 'removed') return '3';
    if (o.frozen) return '4';
    return '0';
  }
  const product = list => list.reduce((p, x) => p * x, 1);
  function combos(arr, k, start = 0, acc = [], out = []) {
    if (acc.length === k) { out.push(acc.slice()); return out; }
    for (let i = start; i < arr.length; i++) { acc.push(arr[i]); combos(arr, k, i + 1, acc, out); acc.pop(); }
    return out;
  }
  const binom = (n, k) => combos([...Array(n).keys()], k).length;
  const maxStakeFor = v => Math.min(MAX_STAKE, Math.floor(MAX_PAYOUT / v));

  function freeBetsOf(user) {
    if (!user) return [];
    return (user.freeBets || []).filter(f => !f.used && f.validUntil > app.now())
      .map(f => ({id: f.id, name: f.name, stake: app.fmt(f.stake), valid_until: new Date(f.validUntil).toISOString()}));
  }

  function toBetSlip(ctx) {
    const body = ctx.json || {};
    if (!Array.isArray(body.selections)) return {code: 1, message: 'selections missing'};
    const sel = body.selections.map(s => odds.get(parseInt(s.event_odd_id, 10)));
    const selections = body.selections.map((s, i) => {
      const o = sel[i], code = selectionState(o);
      return {event_odd_id: parseInt(s.event_odd_id, 10), code: parseInt(code, 10), odd_value: o ? o.value.toFixed(2) : '', min_express_combination: 1};
    });
    const ok = sel.filter((o, i) => o && selections[i].code === 0);
    const bets = selections.map((s, i) => {
      const o = sel[i], v = o ? o.value : 1;
      return {type: 1, additional_info: {event_odd_id: s.event_odd_id, free_bets: freeBetsOf(ctx.user)}, max_odds: v.toFixed(2),
        max_stake: app.fmt(maxStakeFor(v)), code: s.code, stake: 0, odd_info: '', bad_event_odd: s.code !== 0};
    });
    const reply = {code: 0, selections, bets};
    const eventIds = ok.map(o => o.event.id), dup = eventIds.filter((id, i) => eventIds.indexOf(id) !== i);
    if (dup.length) {
      reply.multiple_bet_validation = 'VALIDATION_EVENT_DUPLICATED';
      reply.correlated_odds = ok.filter(o => dup.includes(o.event.id)).map(o => o.id);
    } else if (ok.length >= 2 && ok.length === sel.length) {
      const all = product(ok.map(o => o.value));
      bets.push({type: 2, additional_info: {total_bets: 1}, max_odds: all.toFixed(2), max_stake: app.fmt(maxStakeFor(all)), code: 0, stake: 0});
      for (let k = 2; k < ok.length; k++) {
        const cs = combos(ok, k), avg = cs.reduce((s, c) => s + product(c.map(o => o.value)), 0) / cs.length;
        bets.push({type: 3, additional_info: {system_bet_count: k, row_count: ok.length, total_bets: cs.length},
          max_odds: avg.toFixed(2), max_stake: app.fmt(maxStakeFor(avg)), code: 0, stake: 0});
      }
    }
    return reply;
  }

  function parseStake(s) { const v = app.parseAmount(s); return v === null ? NaN : v; }

  function placeBet(ctx) {
    const user = ctx.user, body = ctx.json || {};
    const fail = code => ({success: false, message_code: String(code)});
    if (!user) return fail(8);
    const slip = Array.isArray(body.selections) ? body.selections : [];
    const stakes = Array.isArray(body.stakes) ? body.stakes : [];
    if (!slip.length || !stakes.length) return fail(101);
    const way = parseInt(body.stake_way, 10) || 0;
    const legs = [];
    for (const s of slip) {
      const o = odds.get(parseInt(s.event_odd_id, 10)), code = selectionState(o);
      if (code !== '0') return fail(code);
      const sent = parseFloat(s.odd_value), cur = o.value;
      if (!(Math.abs(sent - cur) < 0.005 || (cur > sent && (way & 1)) || (cur < sent && (way & 2)))) return fail(2);
      legs.push(o);
    }
    const planned = [];
    let cash = 0;
    for (const st of stakes) {
      const type = parseInt(st.type, 10), info = st.additional_info || {};
      let stake = parseStake(st.stake), bet;
      if (!(stake > 0)) return fail(9);
      if (type === 0 || type === 1) {
        const o = legs.find(l => l.id === parseInt(info.event_odd_id, 10));
        if (!o) return fail(3);
        bet = {type: 1, legs: [o], perStake: stake, stake};
        if (type === 0 || info.free_bet_id) {
          const fb = (user.freeBets || []).find(f => f.id === parseInt(info.free_bet_id, 10) && !f.used && f.validUntil > app.now());
          if (!fb || planned.some(p => p.freeBet === fb)) return fail(11);
          bet.freeBet = fb; bet.stake = bet.perStake = fb.stake;
        }
      } else if (type === 2) {
        if (new Set(legs.map(o => o.event.id)).size !== legs.length) return fail(450);
        if (legs.length < 2) return fail(3);
        bet = {type: 2, legs: legs.slice(), perStake: stake, stake};
      } else if (type === 3) {
        const k = parseInt(info.system_bet_count, 10), n = legs.length;
        if (new Set(legs.map(o => o.event.id)).size !== n) return fail(450);
        if (!(k >= 2 && k < n)) return fail(3);
        const total = binom(n, k), per = Math.floor(stake / total);
        bet = {type: 3, k, legs: legs.slice(), perStake: per, stake: per * total};
      } else return fail(9);
      if (!bet.freeBet && bet.perStake < MIN_STAKE) return fail(6);
      const v = bet.type === 3 ? 1 : product(bet.legs.map(o => o.value));
      if (bet.perStake > maxStakeFor(v)) return fail(7);
      if (!bet.freeBet) cash += bet.stake;
      planned.push(bet);
    }
    if (cash > user.balance) return fail(5);
    const ids = [];
    for (const b of planned) {
      const bet = {id: app.nextId('bet'), userId: user.id, date: app.now(), type: b.type, k: b.k, perStake: b.perStake, stake: b.stake,
        freeBet: !!b.freeBet, state: 'pending', won: 0, cashout: null,
        legs: b.legs.map(o => ({oddId: o.id, eventId: o.event.id, odd: o.value, live: o.event.state === 'live', result: 'pending'}))};
      if (b.freeBet) b.freeBet.used = true;
      else { user.balance -= bet.stake; app.addTransaction(user, false, bet.stake, `Bet #${bet.id} (${betTypeTitle(bet)})`); app.rollover(user, bet.stake); }
      app.state.bets.push(bet);
      ids.push(bet.id);
    }
    return {success: true, message_code: '0', bets: ids};
  }

  // ---------- settlement ----------
  function legResult(o) {
    const ev = o.event, [h, a] = ev.sport === 3 ? setsWon(ev) : ev.score;
    const win = {'1': h > a, 'X': h === a, '2': a > h, '1X': h >= a, '12': h !== a, 'X2': a >= h,
      'O': h + a > o.line, 'U': h + a < o.line}[o.key];
    return win ? 'win' : 'lost';
  }
  function settleEvent(ev) {
    for (const bet of app.state.bets) {
      if (!bet.legs.some(l => l.eventId === ev.id)) continue;
      for (const l of bet.legs) if (l.eventId === ev.id && l.result === 'pending') l.result = legResult(odds.get(l.oddId));
      if (bet.state !== 'pending') continue;
      const lost = bet.legs.some(l => l.result === 'lost'), open = bet.legs.some(l => l.result === 'pending');
      if (bet.type !== 3 && lost) { finish(bet, 0); continue; }
      if (open) continue;
      finish(bet, payoutOf(bet, l => l.result === 'win'));
    }
  }
  // what the bet pays if the legs accepted by 'wins' win (free bets pay the winnings only), in whole cents
  // counted exactly: stake in cents times each odd in hundredths, then down to cents
  function payoutOf(bet, wins) {
    const k = bet.type === 3 ? bet.k : bet.legs.length;
    const pays = c => Number(c.reduce((p, l) => p * BigInt(Math.round(l.odd * 100)), BigInt(bet.perStake)) / 100n ** BigInt(c.length));
    const payout = combos(bet.legs, k).filter(c => c.every(wins)).reduce((s, c) => s + pays(c), 0);
    return bet.freeBet ? Math.max(0, payout - bet.stake) : payout;
  }
  function finish(bet, payout) {
    bet.state = payout > 0 ? 'win' : 'lost'; bet.won = payout;
    const user = app.state.users.get(bet.userId);
    if (user && payout > 0) { user.balance += payout; app.addTransaction(user, true, payout, `Winnings bet #${bet.id}`); }
  }

  // ---------- cash-out ----------
  function offer(bet) {
    if (bet.state === 'cashed_out') return {reason: 'CashedOut', amount: bet.cashout.amount, ratio: bet.cashout.ratio};
    if (bet.state !== 'pending') return {reason: 'BetCalculated'};
    if (bet.freeBet || bet.type === 3) return {reason: 'NotAvailable'};
    let cur = 1;
    for (const l of bet.legs) {
      if (l.result === 'win') continue;
      const o = odds.get(l.oddId);
      if (l.result === 'lost' || !o || o.deleted || o.event.state !== 'pre' && o.event.state !== 'live') return {reason: 'NotAvailable'};
      if (o.frozen) return {reason: 'MarketFrozen'};
      cur *= o.value;
    }
    const ratio = Math.round(product(bet.legs.map(l => l.odd)) / cur * 0.95 * 10000) / 10000;
    const amount = Math.floor(bet.stake * ratio);
    if (amount < 1) return {reason: 'NotAvailable'};
    (bet.offers = bet.offers || []).push({ratio, at: app.now()});
    bet.offers = bet.offers.filter(x => app.now() - x.at < 30000);
    return {reason: '', amount, ratio};
  }
  const idsOf = v => String(v || '').match(/\d+/g) || [];
  function checkCashout(ctx) {
    const result = [];
    for (const id of idsOf(ctx.params.get('bet_id'))) {
      const bet = app.state.bets.find(b => b.id === +id && ctx.user && b.userId === ctx.user.id);
      if (!bet) { result.push({bet_id: +id, reason: 'NotFound', cashout_amount: '', cashout_odd_value: ''}); continue; }
      const o = offer(bet);
      result.push({bet_id: bet.id, reason: o.reason, cashout_amount: o.amount ? app.fmt(o.amount) : '', cashout_odd_value: o.ratio ? o.ratio.toFixed(4) : ''});
    }
    return {result};
  }
  function cashout(ctx) {
    const id = +(idsOf(ctx.params.get('bet_id'))[0] || 0);
    const bet = ctx.user && app.state.bets.find(b => b.id === id && b.userId === ctx.user.id);
    if (!bet) return {result: {sender: id, result: 'NotFound'}};
    const asked = parseFloat(ctx.params.get('odd_value'));
    const now = offer(bet);
    if (now.reason) return {result: {sender: id, result: now.reason}};
    const agreed = (bet.offers || []).find(x => Math.abs(x.ratio - asked) < 0.00005);
    if (!agreed) return {result: {sender: id, result: 'OddValueChanged'}};
    const amount = Math.floor(bet.stake * agreed.ratio);
    bet.state = 'cashed_out'; bet.won = amount; bet.cashout = {amount, ratio: agreed.ratio};
    ctx.user.balance += amount;
    app.addTransaction(ctx.user, true, amount, `Cash out bet #${bet.id}`);
    return {result: {sender: id, result: 'Success', current_state: {bets: [historyBet(bet, ctx.lang)]}}};
  }

  // ---------- history ----------
  function betTypeTitle(bet) { return bet.type === 1 ? 'Single' : bet.type === 2 ? 'Multi' : `System ${bet.k}/${bet.legs.length}`; }
  function historyBet(bet, lang) {
    const totalOdd = product(bet.legs.map(l => l.odd));
    const result = bet.state === 'pending' ? 'pending' : bet.state === 'cashed_out' ? 'cashed_out' : bet.state;
    const o = offer(bet);
    const potential = payoutOf(bet, () => true);
    return {
      date: app.serverDate(bet.date), type: betTypeTitle(bet) + (bet.freeBet ? ' (free bet)' : ''), amount: app.euro(bet.stake),
      odd: bet.type === 3 ? '' : totalOdd.toFixed(2), won: app.euro(bet.state === 'pending' ? potential : bet.won), result,
      cashout_bet_amount: o.amount ? app.fmt(o.amount) : '', cashout_bet_odd: o.ratio ? o.ratio.toFixed(4) : '', cashout_bet_reason: o.reason,
      betrows: bet.legs.map(l => {
        const od = odds.get(l.oddId), ev = od.event;
        return {bet_id: bet.id, title: `${ev.home} - ${ev.away}`, type: l.result, players: L(M[od.market].name, lang),
          choice: oddName(od, lang), odd: l.odd.toFixed(2), result: l.result, live: l.live};
      })
    };
  }
  function history(ctx) {
    if (!ctx.user) return {pages: 0, bets: [], time_limitation_notice: ''};
    const page = parseInt(ctx.seg[4], 10) || 0, size = 10;
    const mine = app.state.bets.filter(b => b.userId === ctx.user.id).sort((a, b) => b.date - a.date || b.id - a.id);
    return {pages: Math.max(1, Math.ceil(mine.length / size)), time_limitation_notice: '',
      bets: mine.slice(page * size, page * size + size).map(b => historyBet(b, ctx.lang))};
  }

  // ---------- socket.io ----------
  function attach(server) {
    io = require('socket.io')(server, {path: '/socket.io', serveClient: false});
    io.on('connection', socket => {
      app.touch();
      socket.on('join', room => { app.touch(); if (typeof room === 'string') socket.join(room); });
      socket.on('leave', room => { if (typeof room === 'string') socket.leave(room); });
    });
  }

  // ---------- routes ----------
  const pre = fn => ctx => fn(ctx, ctx.seg[3]);
  const findEvent = id => { const ev = events.get(parseInt(id, 10)); return ev && visible(ev) ? ev : null; };
  const routes = [
    ['GET', /^\/cache\/5\/([a-z]+)\/[^/]*\/[^/]*\/prematch-menu\.json$/, pre(prematchMenu)],
    ['GET', /^\/cache\/5\/([a-z]+)\/[^/]*\/[^/]*\/prematch-today-events\.json$/, pre((ctx, lang) => listReply(prematch().filter(isToday), lang))],
    ['GET', /^\/cache\/5\/([a-z]+)\/[^/]*\/(\d+)\/prematch-by-tournaments\.json$/,
      pre((ctx, lang) => listReply(prematch().filter(ev => ev.tournament.id === +ctx.seg[5]), lang))],
    ['GET', /^\/cache\/5\/([a-z]+)\/[^/]*\/(\d+)\/pre-event\.json$/, pre((ctx, lang) => { const ev = findEvent(ctx.seg[5]); return ev ? eventPage(ev, lang) : {}; })],
    ['GET', /^\/cache\/5\/([a-z]+)\/[^/]*\/1\/feature-events\.json$/, pre((ctx, lang) => featured(lang))],
    ['GET', /^\/cache\/search-for-events\.json$/, ctx => search(ctx.query)],
    ['GET', /^\/cache\/5\/([a-z]+)\/init\.json$/, ctx => ({time: new Date(app.now()).toISOString(), symbols: app.text('live', ctx.seg[3])})],
    ['GET', /^\/cache\/5\/([a-z]+)\/preload\.json$/, pre((ctx, lang) => {
      const evs = liveList(), events = {}, results = {};
      for (const ev of evs) { events[ev.id] = eventJson(ev, lang); results[ev.id] = statsJson(ev); }
      return {time: app.now(), events, odds: oddsObject(evs, lang), results, translations: {}};
    })],
    ['GET', /^\/cache\/5\/([a-z]+)\/event\/(\d+)\.json$/, pre((ctx, lang) => { const ev = findEvent(ctx.seg[5]); return ev ? eventPage(ev, lang) : {}; })],
    ['GET', /^\/5\/([a-z]+)\/init\.json$/, ctx => ({symbols: app.text('betslip', ctx.seg[2]), player: {
      currency: {prefix: '', postfix: '€'}, live_betslip_setting: ctx.user ? ctx.user.liveBetslipSetting : 0,
      default_bet_amount: ctx.user && ctx.user.defaultBetAmount ? app.fmt(ctx.user.defaultBetAmount) : null}})],
    ['POST', /^\/5\/([a-z]+)\/to_bet_slip$/, toBetSlip],
    ['POST', /^\/5\/([a-z]+)\/place_bet$/, placeBet],
    ['GET', /^\/bets\/[\d-]+\/[\d-]+\/\d+\/\d+\.json$/, history],
    ['POST', /^\/bets\/check_cashout_odds\.json$/, checkCashout],
    ['POST', /^\/bets\/cashout\.json$/, cashout],
    ['GET', /^\/live_events\/(\d+)\/tv\.json$/, ctx => {
      const ev = findEvent(ctx.seg[2]);
      if (!ev || !ev.stream || ev.state !== 'live') return {error: 'No stream for this event'};
      if (!ctx.user) return {error: 'Please log in to watch the stream'};
      const w = parseInt(ctx.query.get('width'), 10) || 640, h = parseInt(ctx.query.get('height'), 10) || 360;
      const at = `${ctx.origin}/streams/${ev.id}`, page = `${at}?width=${w}&height=${h}`;
      switch (ev.stream) {   // the video itself, an address to ask for it, or a player page for the web view
        case 'perform': return {perform_streams: [{id: 272, player_alias: 'iPhonewab', url: `${at}/perform.m3u8`}, {id: 270, player_alias: 'flash', url: `${at}/perform.flv`}]};
        case 'unas': return {unas_stream_access_url: `${at}/unas.xml`};
        case 'hls': return {streams_url: `${at}/hls.json`};
        case 'page': return {url: page};
        default: return {frame: `<html><body style="margin:0;background:#000"><iframe src="${page}" width="${w}" height="${h}" frameborder="0"></iframe></body></html>`};
      }
    }],
    ['GET', /^\/streams\/(\d+)\/unas\.xml$/, ctx => new app.Raw('text/xml', `<?xml version="1.0"?><tokens><token url="${ctx.origin}/streams/${ctx.seg[2]}/unas.m3u8"/></tokens>`)],
    ['GET', /^\/streams\/(\d+)\/hls\.json$/, ctx => ({hlsUrl: `${ctx.origin}/streams/${ctx.seg[2]}/hls.m3u8`})],
    ['GET', /^\/streams\/(\d+)\/\w+\.m3u8$/, () => new app.Raw('application/vnd.apple.mpegurl', '#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-ENDLIST\n')],
    ['GET', /^\/streams\/(\d+)$/, ctx => {
      const ev = findEvent(ctx.seg[2]);
      if (!ev) return app.html('<p>No stream</p>');
      const s = statsJson(ev);
      return app.html(`<h3>LIVE: ${app.esc(ev.home)} - ${app.esc(ev.away)}</h3><p>${s.total.T1}:${s.total.T2} ${s.time || ''}</p>`);
    }],
    ['POST', /^\/_standin\/live\/tick\.json$/, ctx => {
      const n = Math.min(100, parseInt(ctx.params.get('count'), 10) || 1); let pushed = [];
      for (let i = 0; i < n; i++) pushed = pushed.concat(tick(5));
      return {pushed};
    }],
    ['GET', /^\/_standin\/live\/pushes\.json$/, () => ({pushes: pushLog.slice(-100)})],
    // a score now for team 1 or 2 of a live event (tennis: a game), re-priced and pushed as the ticker does
    ['POST', /^\/_standin\/live\/score\.json$/, ctx => {
      const ev = events.get(parseInt(ctx.params.get('event_id'), 10)), team = ctx.params.get('team') === '2' ? 1 : 0;
      if (!ev || ev.state !== 'live') return {error: 'No such live event'};
      collected = [];
      if (ev.sport === 3) gameWon(ev, team); else scored(ev, team, ev.sport === 1 ? 2 : 1);
      for (const o of priceEvent(ev, false)) pushOdd(o);
      pushStats(ev);
      const pushed = collected;
      collected = null;
      return {pushed};
    }],
  ];

  loadFixtures();
  return {routes, attach, tick};
};
