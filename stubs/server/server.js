'use strict';
/*
 * RalnoRel stand-in backend: a small working replacement of the app's backend server, for runs and
 * tests here (not the real product). One HTTPS server on 127.0.0.1 answers for every host name the
 * app uses (brand.example, <lang>.brand.example, nodeusr., pre., live., ws.), with socket.io 2 on
 * the same server for live pushes. State lives in memory and is fresh on every start: users and
 * sessions, money, bets and the live simulation. Data comes from the JSON files beside this one.
 * This file: HTTP plumbing, sessions, accounts, money and site content. sports.js: sports data,
 * live simulation, betslip, bets and cash-out.
 *
 * Start: node stubs/server/server.js   (prints "stand-in listening" when ready)
 * It exits when its stdin closes (the process that started it ended), unless
 * STANDIN_IGNORE_STDIN=1, and after STANDIN_IDLE_SECONDS without requests when that is set.
 * Other settings: STANDIN_PORT (443), STANDIN_DOMAIN (brand.example), STANDIN_TICK_MS (5000; 0 = the
 * live simulation moves only through POST /_standin/live/tick.json), STANDIN_SEED, STANDIN_COUNTRY (LT).
 * Every application answer is HTTP 200 with JSON; app-level errors are JSON fields.
 */
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');

const env = process.env;
const DOMAIN = env.STANDIN_DOMAIN || 'brand.example';
const PORT = parseInt(env.STANDIN_PORT || '443', 10);
const PORT_SUFFIX = PORT === 443 ? '' : `:${PORT}`;
const IDLE_SECONDS = parseInt(env.STANDIN_IDLE_SECONDS || '0', 10);
const TICK_MS = parseInt(env.STANDIN_TICK_MS || '5000', 10);
const LANGS = ['lt', 'en', 'ru'];
const COOKIE = '_ralnorel_session';

// ---------- helpers ----------
const load = name => JSON.parse(fs.readFileSync(path.join(__dirname, name), 'utf8'));
const content = load('content.json');
const texts = load('translations.json');
const clock = {offset: 0};
const now = () => Date.now() + clock.offset;
const rnd = (seed => () => {     // mulberry32, seeded so runs repeat
  seed = (seed + 0x6D2B79F5) | 0; let t = Math.imul(seed ^ (seed >>> 15), 1 | seed);
  t = (t + Math.imul(t ^ (t >>> 7), 61 | t)) ^ t; return ((t ^ (t >>> 14)) >>> 0) / 4294967296;
})(parseInt(env.STANDIN_SEED || '20240501', 10));
const fmt = cents => (cents / 100).toFixed(2);
const euro = cents => `${fmt(cents)} €`;
const parseAmount = s => {       // "12", "12.5", "12,50" -> cents; anything else -> null
  const t = String(s === undefined || s === null ? '' : s).trim().replace(',', '.');
  return /^\d{1,9}(\.\d{1,2})?$/.test(t) ? Math.round(parseFloat(t) * 100) : null;
};
const serverDate = ms => new Date(ms).toISOString().replace(/\.\d{3}Z$/, '+0000');   // yyyy-MM-dd'T'HH:mm:ssZ
const esc = s => String(s).replace(/[&<>"']/g, c => ({'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c]));
const text = (section, lang) => Object.assign({}, texts[section].en, texts[section][lang] || {});
const validEmail = s => /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(s || '');

class Raw { constructor(type, body, extra) { this.type = type; this.body = body; this.extra = extra || {}; } }
const html = (body, title) => new Raw('text/html; charset=utf-8',
  `<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">` +
  `<title>${esc(title || 'RalnoRel')}</title><style>body{font-family:sans-serif;margin:12px}a{color:#c8102e}</style></head><body>${body}</body></html>`);
const redirect = url => new Raw('text/html; charset=utf-8', '', {status: 302, Location: url});

function png(name) {             // a plain coloured picture for every image path
  const h = crypto.createHash('md5').update(name).digest();
  const w = 320, ht = /flag|icon|provider/.test(name) ? 64 : 160;
  const row = Buffer.alloc(1 + w * 3);
  for (let x = 0; x < w; x++) { row[1 + x * 3] = h[0]; row[2 + x * 3] = h[1]; row[3 + x * 3] = h[2]; }
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]), crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(ht, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(ht).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---------- state ----------
const state = {users: new Map(), sessions: new Map(), bets: [], transactions: [], withdrawals: [], mails: [], payments: new Map(),
  devices: [], supportMessages: [], resets: new Map(), ids: {}, app: Object.assign({}, content.app)};
const nextId = kind => (state.ids[kind] = (state.ids[kind] || {bet: 1000, tx: 5000, wd: 300, user: 100, mail: 1, msg: 1}[kind] || 1) + 1);
const hashPassword = (pw, salt) => crypto.scryptSync(String(pw), salt, 32).toString('hex');
function setPassword(user, pw) { user.salt = crypto.randomBytes(8).toString('hex'); user.hash = hashPassword(pw, user.salt); }
const checkPassword = (user, pw) => crypto.timingSafeEqual(Buffer.from(user.hash, 'hex'), Buffer.from(hashPassword(pw, user.salt), 'hex'));

function newUser(u) {
  const user = {id: u.id || nextId('user'), login: u.login, email: u.email, firstName: u.first_name || '', lastName: u.last_name || '',
    phone: u.phone || '', city: u.city || '', address: u.address || '', birthDate: u.birth_date || '',
    balance: Math.round((u.balance || 0) * 100), facebookId: u.facebook_id || '', googleEmail: u.google_email || '',
    bankAccounts: u.bank_accounts || [], format: 'eu', liveBetslipSetting: 0, defaultBetAmount: 0,
    depositLimit: {period: 'none', amount: 0}, excludedUntil: 0, bonus: null, usedBonuses: [], referrer: u.referrer || '',
    freeBets: (u.free_bets || []).map(f => ({id: f.id, name: f.name, stake: Math.round(f.stake * 100), validUntil: now() + f.valid_days * 86400000, used: false}))};
  if (!user.bankAccounts.length) user.bankAccounts.push({id: `LT7300${String(user.id).padStart(14, '0')}`, bank: 'Swedbank'});
  setPassword(user, u.password);
  state.users.set(user.id, user);
  return user;
}
load('users.json').users.forEach(newUser);
const findUser = pred => [...state.users.values()].find(pred);
const sameText = (a, b) => String(a || '').toLowerCase() === String(b || '').toLowerCase();

function addTransaction(user, isIn, cents, title) {
  const tx = {id: nextId('tx'), userId: user.id, date: now(), in: isIn, amount: cents, title};
  state.transactions.push(tx);
  return tx;
}
function rollover(user, stake) {   // bets count towards the active bonus's wagering requirement
  if (user.bonus && user.bonus.rolloverLeft > 0) user.bonus.rolloverLeft = Math.max(0, user.bonus.rolloverLeft - stake);
}
function sendMail(to, subject, body) {
  const mail = {id: nextId('mail'), to, subject, body, date: new Date(now()).toISOString()};
  state.mails.push(mail);
  return mail;
}

// ---------- sessions ----------
const recent = (a, b) => (!!b.userId - !!a.userId) || b.seen - a.seen;
function findSession(req) {
  const known = String(req.headers.cookie || '').split(';').map(p => p.trim().split('='))
    .filter(([k, v]) => k === COOKIE && state.sessions.has(v)).map(([, v]) => state.sessions.get(v));
  return known.length ? known.sort(recent)[0] : null;
}
function createSession() {
  const s = {id: crypto.randomBytes(16).toString('hex'), csrf: crypto.randomBytes(24).toString('base64url'), userId: null,
    created: Date.now(), seen: Date.now(), format: 'eu', reg: null, social: null};
  state.sessions.set(s.id, s);
  return s;
}
function sessionUser(session) {
  const user = session && session.userId && state.users.get(session.userId);
  if (user && user.excludedUntil > now()) { session.userId = null; return null; }
  return user || null;
}

// ---------- shapes shared by many answers ----------
const menu = () => ({poker: false, livedealer: true, livegames: true, promotions: true, stars_club: true, quickfire: true});
const evtsrv = () => ({pre: `https://pre.${DOMAIN}${PORT_SUFFIX}`, ws: `https://ws.${DOMAIN}${PORT_SUFFIX}`, live: `https://live.${DOMAIN}${PORT_SUFFIX}`});
function userJson(ctx) {
  const u = ctx.user, base = {logged_in: !!u, menu: menu(), evtsrv: evtsrv(), token: ctx.ensure().csrf, format: (u || ctx.session).format};
  if (!u) return base;
  return Object.assign(base, {id: String(u.id), nick: u.login, name: `${u.firstName} ${u.lastName}`.trim() || u.login,
    email: u.email, betting_account: String(100000 + u.id), balance: euro(u.balance), avatar: `/images/avatar-${u.id}.png`,
    features: {betslipv2: false}, tv_streams: {nubo: false, perform: true, img: true, unas: true}});
}
const needLogin = ctx => ctx.user ? null : {error: 'Please log in', message: '', logged_in: false};

// ---------- account: login, logout, status, passwords ----------
function loginAs(ctx, user) {
  if (user.excludedUntil > now()) return {errors: `Your account is self-excluded until ${new Date(user.excludedUntil).toISOString().slice(0, 10)}`};
  const s = ctx.ensure();
  s.userId = user.id; s.format = user.format; s.social = null;
  ctx.user = user;
  return {user: userJson(ctx)};
}
function login(ctx) {
  const p = ctx.params;
  if (p.has('facebook_token') || p.has('google_token')) {
    let user = null, social;
    if (p.has('facebook_token')) {
      const fid = p.get('facebook_user_id') || '';
      if (!p.get('facebook_token') || !fid) return {errors: 'Facebook login failed'};
      user = findUser(u => u.facebookId === fid); social = {facebookId: fid};
    } else {
      const token = p.get('google_token') || '';
      let email = token.includes('@') ? token : '';
      try { if (!email) email = JSON.parse(Buffer.from(token.split('.')[1], 'base64').toString('utf8')).email || ''; } catch (e) { email = ''; }
      if (!email) return {errors: 'Google login failed'};
      user = findUser(u => sameText(u.googleEmail, email) || sameText(u.email, email)); social = {googleEmail: email, email};
    }
    if (user) return loginAs(ctx, user);
    const s = ctx.ensure();            // unknown account: register first, the social id is linked then
    s.social = social; s.reg = {step: 1, values: {email: social.email || ''}};
    return regForm(ctx, {});
  }
  const name = p.get('login') || '', pw = p.get('password') || '';
  const user = findUser(u => sameText(u.login, name) || sameText(u.email, name));
  if (!name || !pw) return {errors: 'Enter your login and password'};
  if (!user || !checkPassword(user, pw)) return {errors: 'Wrong login or password'};
  return loginAs(ctx, user);
}
function logout(ctx) {
  if (ctx.session) ctx.session.userId = null;
  ctx.user = null;
  return {user: {logged_in: false, menu: menu()}};
}
function forgotPassword(ctx) {
  const email = (ctx.params.get('email') || '').trim(), title = 'Password reset';
  if (!validEmail(email)) return {title, errors: {email: ['Enter a valid e-mail address']}};
  const user = findUser(u => sameText(u.email, email));
  if (!user) return {title, errors: {email: ['There is no account with this e-mail address']}};
  const token = crypto.randomBytes(12).toString('hex');
  state.resets.set(token, {userId: user.id, until: now() + 3600000});
  sendMail(user.email, 'Password reset', `Open https://${ctx.lang}.${DOMAIN}${PORT_SUFFIX}/password/reset/${token} to choose a new password.`);
  return {title, status: 'success', message: `Instructions to reset your password have been sent to ${user.email}`};
}
function resetPage(ctx) {
  const r = state.resets.get(ctx.seg[3]);
  if (!r || r.until < now()) return html('<p>This link has expired.</p>');
  if (ctx.method === 'POST') {
    const pw = ctx.params.get('password') || '';
    if (pw.length < 6) return html('<p>The password must have at least 6 characters.</p><a href="">Back</a>');
    setPassword(state.users.get(r.userId), pw);
    state.resets.delete(ctx.seg[3]);
    return html('<p>Your password has been changed. You can log in now.</p>');
  }
  return html('<form method="post"><p>New password: <input type="password" name="password"></p><button>Save</button></form>');
}
function forgotLogin(ctx) {
  const email = (ctx.params.get('email') || '').trim(), title = 'Forgot login';
  const err = e => ({title, message: null, form: {fields: {email: {errors: [e]}}}});
  if (!validEmail(email)) return err('Enter a valid e-mail address');
  const user = findUser(u => sameText(u.email, email));
  if (!user) return err('There is no account with this e-mail address');
  sendMail(user.email, 'Your login name', `Your login name is ${user.login}.`);
  return {title, message: `Your login name has been sent to ${user.email}`};
}

// ---------- registration (server-driven form, two steps) ----------
const REG_PREFIX = 'player_registration_step';
function regForm(ctx, errors) {
  const reg = ctx.ensure().reg || (ctx.session.reg = {step: 1, values: {}});
  const v = reg.values, year = new Date(now()).getUTCFullYear();
  const f = (id, type, title, extra) => Object.assign({id, type, title}, type === 'password' ? {} : {default: v[id] || ''},
    errors[id] ? {errors: errors[id]} : {}, extra || {});
  const submit = (id, title, step) => ({id, type: 'submit', title, action: {action: '/v2/register.json', type: 'post', params: {step}}});
  const fields = reg.step === 1 ? [
    f('login', 'text', 'Login name'), f('email', 'text', 'E-mail'), f('password', 'password', 'Password (at least 6 characters)'),
    f('password_confirmation', 'password', 'Repeat password'), submit('button_next', 'Next', '1')
  ] : [
    f('first_name', 'text', 'First name'), f('last_name', 'text', 'Last name'),
    f('dob', 'date', 'Date of birth', {default: v.dob || '', fields: [
      {id: 'birth_year', values: Array.from({length: 83}, (_, i) => year - 100 + i)}, {id: 'birth_month'}, {id: 'birth_day'}]}),
    f('phone', 'text', 'Phone'), f('city', 'text', 'City'),
    f('terms', 'checkbox', 'I am over 18 and accept the terms and conditions', {default: v.terms || '0'}),
    submit('button_previous', 'Back', 'back'), submit('button_next', 'Register', '2')
  ].concat(reg.verification && reg.verification.status === 'submitted' ? [] : [verifyButton(reg)]);
  return {registration: {title: 'Registration', current_step: reg.step, steps: [{title: 'Account'}, {title: 'Personal details'}],
    action: '/v2/register.json', prefix: REG_PREFIX, fields, message: errors._ || null}};
}
// Identity verification by the gallaZa SDK (a form action of type gallaza): the token names this
// registration's verification; the SDK's outcome comes back through successUrl or errorUrl.
function verifyButton(reg) {
  const ver = reg.verification || (reg.verification = {token: crypto.randomBytes(16).toString('hex'), status: null});
  const back = result => ({action: '/v2/register/verification.json', type: 'post', params: {token: ver.token, result}});
  return {id: 'button_skip', type: 'submit', title: 'Verify identity',
    action: {type: 'gallaza', params: {token: ver.token, successUrl: back('submitted'), errorUrl: back('cancelled')}}};
}
function registerVerification(ctx) {
  const reg = ctx.ensure().reg, ver = reg && reg.verification, result = ctx.params.get('result');
  if (!ver || ver.token !== ctx.params.get('token') || !['submitted', 'cancelled'].includes(result)) {
    return regForm(ctx, {_: 'This identity verification is no longer valid. Please start it again.'});
  }
  ver.status = result;
  return regForm(ctx, {_: result === 'submitted' ? 'Your identity documents have been sent for verification.'
    : 'Identity verification was not completed. You can start it again.'});
}
function registerGet(ctx) {
  const s = ctx.ensure();
  if (!s.reg) s.reg = {step: 1, values: {}};
  if (ctx.query.get('trc')) s.reg.referrer = ctx.query.get('trc');
  return regForm(ctx, {});
}
function registerPost(ctx) {
  const s = ctx.ensure(), reg = s.reg || (s.reg = {step: 1, values: {}}), errors = {};
  const val = id => (ctx.params.get(`${REG_PREFIX}[${id}]`) || '').trim();
  const step = ctx.params.get('step') || String(reg.step);
  if (step === 'back') { reg.step = 1; return regForm(ctx, {}); }
  if (step === '1') {
    const v = {login: val('login'), email: val('email'), password: ctx.params.get(`${REG_PREFIX}[password]`) || '',
      password_confirmation: ctx.params.get(`${REG_PREFIX}[password_confirmation]`) || ''};
    if (!/^[A-Za-z0-9_.]{3,20}$/.test(v.login)) errors.login = ['3-20 letters, digits, dots or underscores'];
    else if (findUser(u => sameText(u.login, v.login))) errors.login = ['This login name is taken'];
    if (!validEmail(v.email)) errors.email = ['Enter a valid e-mail address'];
    else if (findUser(u => sameText(u.email, v.email))) errors.email = ['An account with this e-mail already exists'];
    if (v.password.length < 6) errors.password = ['The password must have at least 6 characters'];
    else if (v.password !== v.password_confirmation) errors.password_confirmation = ['The passwords do not match'];
    Object.assign(reg.values, {login: v.login, email: v.email});
    if (Object.keys(errors).length) return regForm(ctx, errors);
    reg.password = v.password; reg.step = 2;
    return regForm(ctx, {});
  }
  if (reg.step !== 2 || !reg.password) { reg.step = 1; return regForm(ctx, {_: 'Please start again'}); }
  const v = {first_name: val('first_name'), last_name: val('last_name'), phone: val('phone'), city: val('city'), terms: val('terms')};
  const y = parseInt(val('birth_year'), 10), m = parseInt(val('birth_month'), 10), d = parseInt(val('birth_day'), 10);
  if (!v.first_name) errors.first_name = ['Enter your first name'];
  if (!v.last_name) errors.last_name = ['Enter your last name'];
  const birth = y && m && d ? Date.UTC(y, m - 1, d) : NaN;
  if (isNaN(birth)) errors.dob = ['Enter your date of birth'];
  else if (Date.UTC(y + 18, m - 1, d) > now()) errors.dob = ['You must be at least 18 years old'];
  if (!/^\+?[0-9 ]{6,16}$/.test(v.phone)) errors.phone = ['Enter a valid phone number'];
  if (v.terms !== '1') errors.terms = ['You must accept the terms and conditions'];
  Object.assign(reg.values, v, isNaN(birth) ? {} : {dob: new Date(birth).toISOString().slice(0, 10)});
  if (Object.keys(errors).length) return regForm(ctx, errors);
  if (findUser(u => sameText(u.login, reg.values.login) || sameText(u.email, reg.values.email))) { reg.step = 1; return regForm(ctx, {login: ['This login name is taken']}); }
  const user = newUser({login: reg.values.login, email: reg.values.email, password: reg.password, first_name: v.first_name,
    last_name: v.last_name, phone: v.phone, city: v.city, birth_date: reg.values.dob, referrer: reg.referrer || '',
    facebook_id: s.social && s.social.facebookId, google_email: s.social && s.social.googleEmail,
    free_bets: [{id: nextId('freebet'), name: 'Welcome free bet 2 €', stake: 2, valid_days: 14}]});
  s.reg = null; s.social = null; s.userId = user.id;
  sendMail(user.email, 'Welcome to RalnoRel', `Hello ${user.firstName}, your account ${user.login} is ready.`);
  return {complete: true, title: 'Registration', message: `Welcome, ${user.firstName}! Your account ${user.login} has been created.` +
    (user.referrer ? ` You were invited by ${user.referrer}.` : '')};
}

// ---------- profile (server-driven forms) ----------
function profileForms(user, errors) {
  const e = (form, id) => (errors[form] && errors[form][id]) ? {errors: errors[form][id]} : {};
  const t = (form, id, title, value, type) => Object.assign({id, type: type || 'text', title}, type === 'password' ? {} : {default: value}, e(form, id));
  const sel = (form, id, title, values, value) => Object.assign({id, type: 'select', title, values, default_value: value}, e(form, id));
  const submit = (title, style) => ({id: 'submit', type: 'submit', title, style: style || 'positive'});
  const lim = user.depositLimit;
  return [
    {id: 'personal', title: 'Personal details', action: '/v2/profile/personal.json', prefix: 'profile', fields: [
      t('personal', 'first_name', 'First name', user.firstName), t('personal', 'last_name', 'Last name', user.lastName),
      t('personal', 'email', 'E-mail', user.email), t('personal', 'phone', 'Phone', user.phone),
      t('personal', 'city', 'City', user.city), t('personal', 'address', 'Address', user.address), submit('Save')]},
    {id: 'password', title: 'Change password', action: '/v2/profile/password.json', prefix: 'password', fields: [
      t('password', 'current_password', 'Current password', '', 'password'), t('password', 'new_password', 'New password', '', 'password'),
      t('password', 'new_password_confirmation', 'Repeat new password', '', 'password'), submit('Change password')]},
    {id: 'betting', title: 'Betting preferences', action: '/v2/profile/betting.json', prefix: 'betting', fields: [
      t('betting', 'default_bet_amount', 'Default stake', user.defaultBetAmount ? fmt(user.defaultBetAmount) : ''),
      sel('betting', 'live_betslip_setting', 'When odds change', [{id: '0', title: 'Ask me'}, {id: '1', title: 'Accept higher odds'},
        {id: '2', title: 'Accept any odds'}], String(user.liveBetslipSetting)), submit('Save')]},
    {id: 'limits', title: 'Deposit limit', action: '/v2/profile/limits.json', prefix: 'limits',
      note: lim.period === 'none' ? 'No deposit limit is set.' : `Current limit: ${euro(lim.amount)} per ${lim.period}.`, fields: [
      sel('limits', 'period', 'Period', [{id: 'none', title: 'No limit'}, {id: 'day', title: 'Day'}, {id: 'week', title: 'Week'},
        {id: 'month', title: 'Month'}], lim.period), t('limits', 'amount', 'Amount', lim.amount ? fmt(lim.amount) : ''), submit('Set limit')]},
    {id: 'exclusion', title: 'Self-exclusion', action: '/v2/profile/exclusion.json', prefix: 'exclusion', fields: [
      sel('exclusion', 'days', 'Exclude me for', [{id: '1', title: '24 hours'}, {id: '7', title: '7 days'}, {id: '30', title: '30 days'}], '7'),
      t('exclusion', 'password', 'Password', '', 'password'), submit('Exclude me', 'negative')]}
  ];
}
const documents = () => ({residence: {status: ''}, id: {status: ''}, payment: {status: ''}});
function profileGet(ctx) {
  if (!ctx.user) return {status: 'error', message: 'Please log in', logged_in: false, forms: []};
  return {forms: profileForms(ctx.user, {}), documents: documents()};
}
function profilePost(ctx) {
  const user = ctx.user, form = ctx.seg[3].replace('.json', '');
  if (!user) return {status: 'error', message: 'Please log in', logged_in: false};
  const val = id => (ctx.params.get(`${{personal: 'profile'}[form] || form}[${id}]`) || '').trim();
  const errors = {}, err = (id, msg) => { (errors[form] = errors[form] || {})[id] = [msg]; };
  let message = '';
  if (form === 'personal') {
    const v = {first_name: val('first_name'), last_name: val('last_name'), email: val('email'), phone: val('phone'), city: val('city'), address: val('address')};
    if (!v.first_name) err('first_name', 'Enter your first name');
    if (!v.last_name) err('last_name', 'Enter your last name');
    if (!validEmail(v.email)) err('email', 'Enter a valid e-mail address');
    else if (findUser(u => u !== user && sameText(u.email, v.email))) err('email', 'This e-mail is used by another account');
    if (v.phone && !/^\+?[0-9 ]{6,16}$/.test(v.phone)) err('phone', 'Enter a valid phone number');
    if (!errors[form]) { Object.assign(user, {firstName: v.first_name, lastName: v.last_name, email: v.email, phone: v.phone, city: v.city, address: v.address}); message = 'Your details have been saved'; }
  } else if (form === 'password') {
    if (!checkPassword(user, ctx.params.get('password[current_password]') || '')) err('current_password', 'The current password is wrong');
    const pw = ctx.params.get('password[new_password]') || '';
    if (pw.length < 6) err('new_password', 'The password must have at least 6 characters');
    else if (pw !== ctx.params.get('password[new_password_confirmation]')) err('new_password_confirmation', 'The passwords do not match');
    if (!errors[form]) { setPassword(user, pw); message = 'Your password has been changed'; }
  } else if (form === 'betting') {
    const amount = val('default_bet_amount') === '' ? 0 : parseAmount(val('default_bet_amount'));
    const setting = parseInt(val('live_betslip_setting'), 10);
    if (amount === null) err('default_bet_amount', 'Enter an amount such as 5.00');
    if (![0, 1, 2].includes(setting)) err('live_betslip_setting', 'Choose an option');
    if (!errors[form]) { user.defaultBetAmount = amount; user.liveBetslipSetting = setting; message = 'Your preferences have been saved'; }
  } else if (form === 'limits') {
    const period = val('period'), amount = parseAmount(val('amount'));
    if (!['none', 'day', 'week', 'month'].includes(period)) err('period', 'Choose a period');
    else if (period !== 'none' && !(amount > 0)) err('amount', 'Enter the limit amount');
    if (!errors[form]) { user.depositLimit = {period, amount: period === 'none' ? 0 : amount}; message = period === 'none' ? 'Deposit limit removed' : `Deposit limit set to ${euro(amount)} per ${period}`; }
  } else if (form === 'exclusion') {
    const days = parseInt(val('days'), 10);
    if (![1, 7, 30].includes(days)) err('days', 'Choose a period');
    if (!checkPassword(user, ctx.params.get('exclusion[password]') || '')) err('password', 'The password is wrong');
    if (!errors[form]) {
      user.excludedUntil = now() + days * 86400000; ctx.session.userId = null;
      return {status: 'success', logged_in: false, message: `You are excluded until ${new Date(user.excludedUntil).toISOString().slice(0, 10)}`, forms: []};
    }
  } else return {status: 'error', message: 'Unknown form'};
  if (errors[form]) return {status: 'error', message: 'Please correct the marked fields', forms: profileForms(user, errors)};
  return {status: 'success', message, forms: profileForms(user, {}), documents: documents()};
}
function setFormat(ctx) {
  const f = ctx.params.get('odd_format');
  if (!['eu', 'uk', 'us'].includes(f)) return {error: 'Unknown odds format', user: userJson(ctx)};
  ctx.ensure().format = f;
  if (ctx.user) ctx.user.format = f;
  return {user: userJson(ctx)};
}

// ---------- money ----------
const periodMs = {day: 86400000, week: 7 * 86400000, month: 30 * 86400000};
const pendingWithdrawals = user => state.withdrawals.filter(w => w.userId === user.id && w.state === 'pending');
function depositForm() {
  const d = content.deposit;
  return {fields: {method: {values: d.methods.map(m => Object.assign({additional_fields: {}}, m)), note: d.note,
    category_translations: d.category_translations}, submit: {visible: true}}};
}
function depositRefusal(user, amount) {   // why this amount cannot be deposited now, or ''
  const d = content.deposit, lim = user.depositLimit;
  if (amount === null) return 'Enter the amount';
  if (amount < d.min * 100 || amount > d.max * 100) return `The amount must be between ${euro(d.min * 100)} and ${euro(d.max * 100)}`;
  if (lim.period === 'none') return '';
  const used = state.transactions.filter(t => t.userId === user.id && t.kind === 'deposit' && t.date > now() - periodMs[lim.period]).reduce((s, t) => s + t.amount, 0);
  return used + amount > lim.amount ? `This deposit would exceed your limit of ${euro(lim.amount)} per ${lim.period} (left: ${euro(Math.max(0, lim.amount - used))})` : '';
}
// An approved deposit is paid as its method says: a card on the payment page, a bank link in a second form that asks
// for the account, an e-wallet by a request the app makes itself. The payment's id goes along in the params.
function depositApprove(ctx) {
  const user = ctx.user, p = ctx.params, d = content.deposit;
  if (!user) return {error: 'Please log in to deposit'};
  const fields = {}, fieldErr = (id, msg) => { fields[id] = {errors: [msg]}; };
  const method = d.methods.find(m => m.method === p.get('method'));
  const amount = parseAmount(p.get('amount')), bank = method && method.bank_id && method.bank_id.find(b => b.id === p.get('bank_id'));
  if (!method) fieldErr('method', 'Choose a payment method');
  else if (method.bank_id && !bank) fieldErr('bank_id', 'Choose your bank');
  const refusal = depositRefusal(user, amount);
  if (refusal) fieldErr('amount', refusal);
  const code = (p.get('bonus_code') || '').trim().toUpperCase();
  const bonus = code && content.bonuses.find(b => b.code === code && b.type === 'deposit_match');
  if (code && !bonus) fieldErr('bonus_code', 'This bonus code is not valid for deposits');
  else if (bonus && user.usedBonuses.includes(code)) fieldErr('bonus_code', 'This bonus has already been used');
  if (Object.keys(fields).length) return {fields};
  const pending = pendingWithdrawals(user);
  if (pending.length && p.get('do_not_check_withdraw_requests') !== '1') {
    const sum = pending.reduce((s, w) => s + w.amount, 0);
    return {deposit_confirm_dialog: {title: 'Pending withdrawal', text: `You have pending withdrawals of ${euro(sum)}. You can cancel them instead of depositing.`,
      yes: 'Go to withdrawals', no: 'Deposit anyway'}};
  }
  const pay = {id: crypto.randomBytes(12).toString('hex'), userId: user.id, method, bank, amount, bonus, message: null};
  state.payments.set(pay.id, pay);
  const params = {payment: pay.id};
  if (bank) return {step: 'approve', amount: {value: euro(amount)}, payment_method: {value: method.image},
    fields: {net_account: {title: `Your ${bank.name} account number (IBAN)`}}, request_url: `${ctx.site}/payments/bank.json`, internal: true, params};
  if (method.method === 'wallet') return {internal: true, request_url: `${ctx.site}/payments/wallet.json`, request_type: 'post', params};
  return {request_url: `${ctx.site}/payments/card`, request_type: 'get', params};
}
function paid(pay, amount) {     // the money has come: the balance grows, a deposit bonus code given with it applies
  const user = state.users.get(pay.userId);
  user.balance += amount;
  addTransaction(user, true, amount, `Deposit (${pay.method.title}${pay.bank ? ' ' + pay.bank.id : ''})`).kind = 'deposit';
  pay.message = `Deposited ${euro(amount)} by ${pay.method.title}.`;
  if (pay.bonus) {
    const extra = Math.min(Math.floor(amount * pay.bonus.percent / 100), pay.bonus.max * 100);
    activateBonus(user, pay.bonus, extra);
    pay.message += ` Bonus ${pay.bonus.code}: ${euro(extra)} added.`;
  }
  return {message: pay.message, login_method: pay.method.method, balance: euro(user.balance)};
}
const unpaid = ctx => { const pay = state.payments.get(ctx.params.get('payment')); return pay && !pay.message ? pay : null; };
function cardPage(ctx) {         // the card processor's page: the amount is paid as entered, then back to the return address
  const pay = unpaid(ctx);
  if (!pay) return html('<p>This payment is closed.</p>', 'Card payment');
  const amount = ctx.method === 'POST' ? parseAmount(ctx.params.get('amount')) : pay.amount;
  const error = ctx.method === 'POST' ? depositRefusal(state.users.get(pay.userId), amount) : '';
  if (ctx.method === 'POST' && !error) { paid(pay, amount); return redirect(`https://www.payments.example/deposit/return?payment=${pay.id}`); }
  return html(`<h2>Card payment</h2><p><b>${esc(error)}</b></p><form method="post"><p>Amount: <input name="amount" value="${esc(amount === null ? '' : fmt(amount))}"></p><button>Pay</button></form>`,
    'Card payment');
}
function bankPay(ctx) {          // the bank link's second form: the money comes from the user's account at the chosen bank
  const pay = unpaid(ctx), iban = (ctx.params.get('net_account') || '').replace(/\s/g, '').toUpperCase();
  if (!pay) return {error: 'This payment is closed'};
  if (!state.users.get(pay.userId).bankAccounts.some(a => a.id === iban && sameText(a.bank, pay.bank.name))) return {error: `${iban || 'This'} is not your account at ${pay.bank.name}`};
  return Object.assign(paid(pay, pay.amount), {status: 'success'});
}
function activateBonus(user, bonus, amount) {
  user.balance += amount;
  user.usedBonuses.push(bonus.code);
  user.bonus = {code: bonus.code, product: bonus.product, amount, rolloverLeft: amount * bonus.rollover_factor,
    rolloverTotal: amount * bonus.rollover_factor, from: now(), till: now() + bonus.days * 86400000};
  addTransaction(user, true, amount, `Bonus ${bonus.code}`);
}
function bonusInfo(user) {
  const r = {title: 'Bonus'}, b = user && user.bonus;
  if (!b) return r;
  const day = ms => new Date(ms).toISOString().slice(0, 10);
  return Object.assign(r, {code: {title: 'Code', value: b.code}, product: {title: 'Product', value: b.product},
    usage_time: {title: 'Activated', value: day(b.from)}, usage_time_till: {title: 'Valid till', value: day(b.till)},
    rollover: {title: 'Wagering left', value: euro(b.rolloverLeft)}, frozen: {title: 'Bonus amount', value: euro(b.amount)}});
}
function bonusPost(ctx) {
  const user = ctx.user, code = (ctx.params.get('bonus_code') || '').trim().toUpperCase();
  const fail = message => Object.assign(bonusInfo(user), {bonus_applied: {success: false, message}});
  if (!user) return fail('Please log in');
  const bonus = content.bonuses.find(b => b.code === code);
  if (!bonus) return fail('Unknown bonus code');
  if (user.usedBonuses.includes(code)) return fail('This bonus has already been used');
  if (bonus.type === 'deposit_match') return fail(`Enter ${code} together with your next deposit`);
  activateBonus(user, bonus, bonus.amount * 100);
  return Object.assign(bonusInfo(user), {bonus_applied: {success: true, message: `Bonus ${code} activated:`, amount: euro(bonus.amount * 100)}});
}

function withdrawPayload(ctx, extra, errors) {
  const user = ctx.user, w = content.withdraw;
  const f = (id, o) => Object.assign({id}, o, errors && errors[id] ? {errors: errors[id]} : {});
  return Object.assign({
    title: 'Withdrawal', action: '/v2/withdraw.json',
    note: `<p>Balance: <b>${euro(user.balance)}</b>. Withdrawals from ${euro(w.min * 100)} to ${euro(w.max * 100)}.</p>`,
    fields: [f('amount', {type: 'text', title: 'Amount'}),
      f('account', {type: 'select', title: 'Bank account', values: user.bankAccounts.map(a => ({id: a.id, title: `${a.bank} ${a.id}`})),
        default_value: user.bankAccounts[0] ? user.bankAccounts[0].id : ''}),
      {id: 'submit', type: 'submit', title: 'Withdraw'}],
    requests: pendingWithdrawals(user).map(r => ({id: r.id, bank: `${r.bank} ${r.account}`, amount: euro(r.amount), cancel_requested: false, cancel_request: ''})),
    translations: {withdraw_requests: 'Pending withdrawal requests'}
  }, extra || {});
}
function checkWithdraw(user, amountText, accountId) {
  const w = content.withdraw, amount = parseAmount(amountText), errors = {};
  const account = user.bankAccounts.find(a => a.id === accountId);
  if (amount === null) errors.amount = ['Enter the amount'];
  else if (amount < w.min * 100 || amount > w.max * 100) errors.amount = [`The amount must be between ${euro(w.min * 100)} and ${euro(w.max * 100)}`];
  else if (amount > user.balance) errors.amount = [`The amount exceeds your balance of ${euro(user.balance)}`];
  else if (user.bonus && user.bonus.rolloverLeft > 0 && user.balance - amount < user.bonus.amount) errors.amount = [`Wager ${euro(user.bonus.rolloverLeft)} more before withdrawing bonus money`];
  if (!account) errors.account = ['Choose a bank account'];
  return {amount, account, errors};
}
function createWithdrawal(user, amount, account) {
  const r = {id: nextId('wd'), userId: user.id, amount, bank: account.bank, account: account.id, state: 'pending', date: now()};
  state.withdrawals.push(r);
  user.balance -= amount;
  addTransaction(user, false, amount, `Withdrawal request #${r.id} to ${account.bank}`);
  return r;
}
function withdrawPost(ctx) {
  const user = ctx.user;
  if (!user) return {error: 'Please log in'};
  const c = checkWithdraw(user, ctx.params.get('amount'), ctx.params.get('account'));
  if (Object.keys(c.errors).length) return withdrawPayload(ctx, {error: Object.values(c.errors)[0][0]}, c.errors);
  return {action: '/v2/withdraw.json', confirmation: {title: 'Confirm withdrawal', message: `Withdraw ${euro(c.amount)} to ${c.account.bank} ${c.account.id}?`,
    ok: 'Confirm', cancel: 'Cancel', action: `${ctx.site}/v2/withdraw/confirm.json`, params: {amount: fmt(c.amount), account: c.account.id}}};
}
function withdrawConfirm(ctx) {
  const user = ctx.user;
  if (!user) return {error: 'Please log in'};
  const c = checkWithdraw(user, ctx.params.get('amount'), ctx.params.get('account'));
  if (Object.keys(c.errors).length) return withdrawPayload(ctx, {error: Object.values(c.errors)[0][0]}, c.errors);
  const r = createWithdrawal(user, c.amount, c.account);
  return withdrawPayload(ctx, {status: 'success', message: `Withdrawal request #${r.id} for ${euro(r.amount)} has been received`, login_method: 'withdraw'});
}
function withdrawCancel(ctx) {
  const user = ctx.user;
  if (!user) return {error: 'Please log in'};
  const r = pendingWithdrawals(user).find(w => w.id === parseInt(ctx.params.get('request_id'), 10));
  if (!r) return withdrawPayload(ctx, {error: 'This request can no longer be cancelled'});
  r.state = 'cancelled'; user.balance += r.amount;
  addTransaction(user, true, r.amount, `Withdrawal request #${r.id} cancelled`);
  return withdrawPayload(ctx, {message: `Withdrawal request #${r.id} cancelled, ${euro(r.amount)} returned to your balance`, login_method: 'withdraw'});
}
function withdrawOld(ctx) {       // the older withdrawal screen (Constants.USE_OLD_WITHDRAWAL)
  const user = ctx.user, w = content.withdraw;
  if (!user) return {error: 'Please log in'};
  if (ctx.method === 'GET') {
    return {withdraw_info: {min_amount: {value: fmt(w.min * 100)}, max_amount: {value: fmt(Math.min(w.max * 100, user.balance))}},
      accounts: user.bankAccounts.map(a => ({id: a.id, bank: a.bank, account: a.id})),
      requests: withdrawPayload(ctx).requests, translations: {withdraw_requests: 'Pending withdrawal requests'}};
  }
  const c = checkWithdraw(user, ctx.params.get('amount'), ctx.params.get('id'));
  if (Object.keys(c.errors).length) return {error: Object.values(c.errors)[0][0]};
  if (ctx.params.get('confirm') !== '1') return {result: ''};
  const r = createWithdrawal(user, c.amount, c.account);
  return {result: `Withdrawal request #${r.id} for ${euro(r.amount)} has been received`};
}
function transactions(ctx) {
  if (!ctx.user) return {pages: 0, transactions: [], time_limitation_notice: ''};
  const page = Math.max(1, parseInt(ctx.seg[4], 10) || 1), size = 20;
  const mine = state.transactions.filter(t => t.userId === ctx.user.id).sort((a, b) => b.date - a.date || b.id - a.id);
  return {pages: Math.max(1, Math.ceil(mine.length / size)), time_limitation_notice: '',
    transactions: mine.slice((page - 1) * size, page * size).map(t => ({date: serverDate(t.date), in: t.in, amount: euro(t.amount), title: t.title}))};
}

// ---------- casino, live casino, live games ----------
const providerName = slug => (content.casino.providers.find(p => p.slug === slug) || {name: slug}).name;
function casinoList() {
  const c = content.casino;
  return {categories: c.categories, providers: c.providers, games: c.games.map(g => ({id: g.id, name: g.name, slug: g.slug,
    desc_short: g.desc_short, feature: g.feature, provider: providerName(g.provider_slug), provider_slug: g.provider_slug, top: g.top,
    images: {big: `/images/casino-${g.id}-big.png`, mobile: `/images/casino-${g.id}.png`, icon: `/images/casino-${g.id}-icon.png`}}))};
}
function casinoPlay(ctx) {      // the app asks by slug (game tiles, search) or by id (links)
  const g = content.casino.games.find(x => x.slug === ctx.seg[3] || String(x.id) === ctx.seg[3]);
  if (!g) return {error: true, frame: 'This game is not available'};
  if (!ctx.user) return {error: true, frame: 'Please log in to play'};
  const url = `${ctx.site}/casino/frame/${g.id}`;
  return {frame: `<html><body style="margin:0"><iframe src="${url}" style="border:0;width:100%;height:100%"></iframe></body></html>`,
    orientation: g.orientation || 'landscape', launch_type: 'frame', direct_launch_url: url, js: '', game_server: ctx.site};
}
function casinoFrame(ctx) {      // the game itself: a one-line slot that really moves the balance
  const g = content.casino.games.find(x => x.id === parseInt(ctx.seg[3], 10)), user = ctx.user;
  if (!g) return html('<p>Unknown game</p>');
  if (!user) return html('<p>Please log in to play.</p><a href="/CasinoBack">Back</a>');
  let result = '';
  if (ctx.method === 'POST') {
    const stake = parseAmount(ctx.params.get('stake'));
    if (stake === null || stake < g.min_bet * 100) result = `Minimum bet is ${euro(g.min_bet * 100)}`;
    else if (stake > user.balance) result = 'Insufficient funds';
    else {
      user.balance -= stake;
      addTransaction(user, false, stake, `${g.name} bet`);
      const r = rnd(), mult = r < 0.01 ? 20 : r < 0.06 ? 5 : r < 0.30 ? 2 : r < 0.40 ? 1 : 0;
      const win = stake * mult;
      if (win) { user.balance += win; addTransaction(user, true, win, `${g.name} win`); }
      result = win ? `You won ${euro(win)}!` : 'No win this time.';
    }
  }
  return html(`<h2>${esc(g.name)}</h2><p>${esc(result)}</p><p>Balance: <b id="balance">${euro(user.balance)}</b></p>` +
    `<form method="post" action="/casino/frame/${g.id}"><input name="stake" value="${fmt(g.min_bet * 100)}"><button>Spin</button></form>` +
    `<p><a href="/CasinoBack">Back to the casino</a></p>`, g.name);
}
function liveDealerList(ctx) {   // the app loads these images as they come, so they are full addresses
  const ld = content.livedealer;
  return Object.assign({}, ld, {games: ld.games.map(g => Object.assign({}, g, {image: ctx.site + g.image, provider_icon: ctx.site + g.provider_icon}))});
}
function liveDealerPlay(ctx) {
  const g = content.livedealer.games.find(x => x.id === ctx.seg[3].replace('.json', ''));
  if (!g) return {error: 'This table is not available'};
  if (!ctx.user) return {error: 'Please log in to play'};
  // the app hands this whole reply to its reality check, which reads the fields at the top
  return Object.assign({html: `<html><body style="margin:0"><iframe src="${ctx.site}/livedealer/table/${g.id}" style="border:0;width:100%;height:100%"></iframe></body></html>`},
    content.livegames.reality_check);
}
function liveDealerTable(ctx) {
  const g = content.livedealer.games.find(x => x.id === ctx.seg[3]);
  return html(`<h2>${esc(g ? g.title : 'Table')}</h2><p>${esc(g ? g.bet : '')}</p><p>The dealer is shuffling…</p><p><a href="/deposit">Deposit</a></p><p><a href="/livedealerback">Back to the lobby</a></p>`);
}
function jackpot() {
  const j = content.livegames.jackpot, mins = (now() - started) / 60000;
  const amount = x => ['', Math.round((x.start + x.per_minute * mins) * 100) / 100, ' €'];
  return {monthly: {title: j.monthly.title, ticket_tooltip: j.monthly.ticket_tooltip, ticket_percent: Math.min(100, Math.round(mins)), amount: amount(j.monthly)},
    instant: {title: j.instant.title, amount: amount(j.instant)}, text_rules: j.text_rules, text_winners: j.text_winners, link_info: j.link_info};
}
function liveGames(ctx) {
  const lg = content.livegames;
  return {frame: `<html><body style="margin:0"><iframe src="${ctx.site}/betgames/lobby" style="border:0;width:100%;height:100%"></iframe></body></html>`,
    menu: lg.menu.map(m => Object.assign({}, m, {url: ctx.site + m.url})), jackpot: jackpot(),
    reality_check_params: ctx.user ? lg.reality_check : {reality_check_duration: 0}};
}

// ---------- site pages (WebViews) ----------
function promotionsPage(ctx) {
  const items = content.promotions.map(p => `<li><a href="/posts/${p.slug}">${esc(p.title)}</a></li>`).join('');
  return html(`<h2>Promotions</h2><ul>${items}</ul>`, 'Promotions');
}
function promotionPage(ctx) {
  const p = content.promotions.find(x => x.slug === ctx.seg[2]);
  if (!p) return html('<p>This promotion has ended.</p><p><a href="/posts/promotions_category">All promotions</a></p>');
  const q = ctx.query, note = q.get('opt_in_status') ? `<p><b>${esc(q.get('message') || '')}</b></p>` : '';
  const action = p.opt_in ? `<p><a href="/promotions/${p.slug}/opt_in">Opt in</a></p>` : p.bonus ? `<p><a href="/deposit">Deposit now</a></p>` : '';
  return html(`<h2>${esc(p.title)}</h2>${note}<p>${esc(p.text)}</p>${action}`, p.title);
}
function optIn(ctx) {
  const p = content.promotions.find(x => x.slug === ctx.seg[2]), user = ctx.user;
  let title = 'Promotion', message;
  if (!p || !p.opt_in) message = 'This promotion has no opt-in';
  else if (!user) message = 'Please log in first';
  else {
    const bonus = content.bonuses.find(b => b.code === p.bonus);
    if (user.usedBonuses.includes(p.bonus)) message = 'You have already opted in';
    else { activateBonus(user, bonus, bonus.amount * 100); title = p.title; message = `You are in! ${euro(bonus.amount * 100)} bonus added.`; }
  }
  return redirect(`/posts/${ctx.seg[2]}?opt_in_status=${message.startsWith('You are in') ? 1 : 0}&title=${encodeURIComponent(title)}&message=${encodeURIComponent(message)}`);
}
function contacts(ctx) {
  const c = content.contacts;
  return {text: c.text, contact_us: c.contact_us, email: c.email, phone: c.phone, address: c.address, info_1: c.info_1, info_2: c.info_2, info_3: c.info_3,
    form: {action: `${ctx.site}/contacts/send.json`, fields: {category: {title: 'Topic', values: c.categories}, email: {title: 'Your e-mail'},
      name: {title: 'Your name'}, message: {title: 'Message'}, submit: {title: 'Send'}}}};
}
function contactSend(ctx) {
  const p = ctx.params, title = 'Support', message = (p.get('message') || '').trim();
  const email = (p.get('email') || (ctx.user && ctx.user.email) || '').trim();
  if (!message) return {title, status_messsage: 'Please write a message'};
  if (!validEmail(email)) return {title, status_messsage: 'Please enter your e-mail address so we can answer'};
  const cat = content.contacts.categories.find(x => x[1] === p.get('category'));
  const m = {id: nextId('msg'), category: cat ? cat[0] : 'Other', email, name: p.get('name') || '', message, date: new Date(now()).toISOString()};
  state.supportMessages.push(m);
  sendMail(email, `Support request #${m.id}`, `We received your message about ${m.category} and will answer soon.`);
  return {title, status_messsage: `Thank you! Your message #${m.id} has been sent.`};
}

// ---------- start-up calls ----------
function translationsReply(ctx) {
  const lang = LANGS.includes(ctx.seg[1]) ? ctx.seg[1] : 'en';
  return {languages: texts.languages, translations: text('app', lang)};
}
function versionReply() {
  const a = state.app;
  return {version_code: a.version_code, required: a.required, fallback_url: a.fallback_url,
    translations: texts.update};
}

// ---------- routes ----------
const started = Date.now();
const app = {load, content, texts, now, rnd, fmt, euro, parseAmount, serverDate, esc, html, Raw, text, state, nextId, addTransaction, rollover,
  touch: () => { lastActivity = Date.now(); }};
const sports = require('./sports.js')(app);
const page = name => () => ({text: content.pages[name]});
const routes = [
  // start-up (brand.example)
  ['GET', /^\/start\.json$/, ctx => ({country_code: ctx.query.get('country_code') || env.STANDIN_COUNTRY || 'LT', domain: {default: DOMAIN, LT: DOMAIN},
    url_map: {live_events: evtsrv().live + '/cache/5/<lang>/preload.json', live_event: evtsrv().live + '/cache/5/<lang>/event/<id>.json', live_upcoming: evtsrv().live + '/cache/5/<lang>/preload.json'}})],
  ['GET', /^\/[a-z]{2}\/api\/app\/v1\/device\/get\/translations\.json$/, translationsReply],
  ['GET', /^\/data\/icons\.json$/, () => ({icons: content.icons})],
  ['GET', /^\/data\/icomoon\.ttf$/, () => new Raw('font/ttf', fs.readFileSync(path.join(__dirname, 'icomoon.ttf')))],
  ['*', /^\/version\.json$/, versionReply],
  ['GET', /^\/update\/[\w.-]+\.apk$/, () => new Raw('application/vnd.android.package-archive', Buffer.from(`stand-in package of version ${state.app.version_code}\n`))],
  ['GET', /^\/api\/app\/v1\/device\/add$/, ctx => {
    state.devices.push({token: ctx.query.get('token') || '', platform: ctx.query.get('platform') || '', user: ctx.user ? ctx.user.id : null, date: new Date(now()).toISOString()});
    return {success: true};
  }],
  ['GET', /^\/api\/app\/v1\/device\/info\/android$/, ctx => ({translation: `Version ${ctx.query.get('currentVersion')}: faster start and bug fixes.`})],
  // account
  ['GET', /^\/api\/app\/v1\/user\/status\.json$/, ctx => ({user: userJson(ctx)})],
  ['POST', /^\/players\/login\.json$/, login],
  ['GET', /^\/players\/logout$/, logout],
  ['GET', /^\/players\/get_balance\.json$/, ctx => ctx.user ? {balance: euro(ctx.user.balance)} : {}],
  ['GET', /^\/profile\.json$/, ctx => ({token: ctx.ensure().csrf, documents: documents()})],
  ['POST', /^\/forgot_password\.json$/, forgotPassword],
  ['POST', /^\/players\/forgot_login\.json$/, forgotLogin],
  ['*', /^\/password\/reset\/\w+$/, resetPage],
  ['GET', /^\/v2\/register\.json$/, registerGet],
  ['POST', /^\/v2\/register\.json$/, registerPost],
  ['POST', /^\/v2\/register\/verification\.json$/, registerVerification],
  ['GET', /^\/player_registration_steps\/cancel\.json$/, ctx => { if (ctx.session) { ctx.session.reg = null; ctx.session.social = null; } return {}; }],
  ['POST', /^\/event_odd_formats$/, setFormat],
  ['GET', /^\/v2\/profile\.json$/, profileGet],
  ['POST', /^\/v2\/profile\/\w+\.json$/, profilePost],
  // money
  ['GET', /^\/deposit\.json$/, ctx => needLogin(ctx) || depositForm()],
  ['POST', /^\/deposit\/approve\.json$/, depositApprove],
  ['*', /^\/payments\/card$/, cardPage],
  ['POST', /^\/payments\/bank\.json$/, bankPay],
  ['POST', /^\/payments\/wallet\.json$/, ctx => { const pay = unpaid(ctx); return pay ? paid(pay, pay.amount) : {error: 'This payment is closed'}; }],
  ['GET', /^\/deposit$/, ctx => redirect(`/deposit/return.json?${ctx.query}`)],   // where the app takes the payments return address
  ['GET', /^\/deposit\/return\.json$/, ctx => { const pay = state.payments.get(ctx.query.get('payment')); return {message: pay && pay.message || 'The payment was not completed.'}; }],
  ['GET', /^\/v2\/withdraw\.json$/, ctx => needLogin(ctx) || withdrawPayload(ctx)],
  ['POST', /^\/v2\/withdraw\.json$/, withdrawPost],
  ['POST', /^\/v2\/withdraw\/confirm\.json$/, withdrawConfirm],
  ['POST', /^\/withdraw\/cancel\.json$/, withdrawCancel],
  ['*', /^\/withdraw\.json$/, withdrawOld],
  ['GET', /^\/transactions\/[\d-]+\/[\d-]+\/\d+\.json$/, transactions],
  ['GET', /^\/bonus\.json$/, ctx => bonusInfo(ctx.user)],
  ['POST', /^\/bonus\.json$/, bonusPost],
  // casino
  ['GET', /^\/casino\/list\.json$/, casinoList],
  ['GET', /^\/casino\/game\/[\w-]+\/play\.json$/, casinoPlay],
  ['*', /^\/casino\/frame\/\d+$/, casinoFrame],
  ['GET', /^\/(CasinoBack|livedealerback)$/, () => html('<p>Back to the lobby…</p>')],
  ['GET', /^\/api\/app\/v1\/slides\/casino\.json$/, () => ({banners: content.casino.banners})],
  ['GET', /^\/v2\/livedealer\.json$/, liveDealerList],
  ['GET', /^\/livedealer\/play\/\w+\.json$/, liveDealerPlay],
  ['GET', /^\/livedealer\/table\/\w+$/, liveDealerTable],
  ['GET', /^\/mobile\/betgamestv\.json$/, liveGames],
  ['GET', /^\/mobile\/betgamestv\/jackpot-info\.json$/, () => ({jackpot: jackpot()})],
  ['GET', /^\/betgames\/[\w-]+$/, ctx => html(`<h2>${esc(ctx.seg[2])}</h2><p>Next draw in ${60 - new Date(now()).getUTCSeconds()} s</p>`)],
  // content
  ['GET', /^\/api\/app\/v1\/slides\/home\.json$/, () => ({slides: content.home_slides})],
  ['GET', /^\/faq_mobile\.json$/, page('faq_mobile')],
  ['GET', /^\/about_mobile\.json$/, page('about_mobile')],
  ['GET', /^\/responsible_gambling_mobile\.json$/, page('responsible_gambling_mobile')],
  ['GET', /^\/mobile_template_style_page\.json$/, page('mobile_template_style_page')],
  ['GET', /^\/contacts\.json$/, contacts],
  ['POST', /^\/contacts\/send\.json$/, contactSend],
  ['GET', /^\/betslip\/show\.json$/, ctx => ({betslip: {token: ctx.ensure().csrf, bets: []}})],
  ['GET', /^\/route_additional_values\.json$/, () => ({routes_with_additional_values: [
    ...content.promotions.filter(p => p.opt_in).map(p => ({link: `/promotions/${p.slug}/opt_in`, additional_fields: {type: 'opt_in'}})),
    {link: '/deposit', additional_fields: {type: 'deposit'}}, {link: '/live', additional_fields: {type: 'live', sport_id: 0}}]})],
  ['GET', /^\/posts\/promotions_category$/, promotionsPage],
  ['GET', /^\/(posts|promo-pages)\/[\w-]+$/, promotionPage],
  ['GET', /^\/promotions\/[\w-]+\/opt_in$/, optIn],
  ['GET', /^\/images\/[\w.-]+\.png$/, ctx => new Raw('image/png', png(ctx.path))],
  // test controls of the stand-in
  ['GET', /^\/_standin\/mail\.json$/, ctx => ({mails: state.mails.filter(m => !ctx.query.get('to') || sameText(m.to, ctx.query.get('to')))})],
  ['GET', /^\/_standin\/state\.json$/, () => ({time: new Date(now()).toISOString(), clock_offset_ms: clock.offset,
    users: [...state.users.values()].map(u => ({id: u.id, login: u.login, email: u.email, balance: fmt(u.balance), referrer: u.referrer})),
    bets: state.bets.length, withdrawals: state.withdrawals, devices: state.devices, support_messages: state.supportMessages})],
  ['POST', /^\/_standin\/app_version\.json$/, ctx => {
    if (ctx.params.get('version_code')) state.app.version_code = parseInt(ctx.params.get('version_code'), 10);
    if (ctx.params.get('required')) state.app.required = ctx.params.get('required') === 'true';
    return versionReply();
  }],
  ['POST', /^\/_standin\/clock\.json$/, ctx => { clock.offset += (parseFloat(ctx.params.get('advance_minutes')) || 0) * 60000; sports.tick(); return {time: new Date(now()).toISOString(), clock_offset_ms: clock.offset}; }],
].concat(sports.routes);

// ---------- HTTP ----------
function parseMultipart(buf, boundary, params, files) {
  const sep = Buffer.from(`--${boundary}`);
  let pos = buf.indexOf(sep);
  while (pos >= 0) {
    const next = buf.indexOf(sep, pos + sep.length);
    if (next < 0) break;
    const part = buf.slice(pos + sep.length + 2, next - 2), headEnd = part.indexOf('\r\n\r\n');
    if (headEnd > 0) {
      const head = part.slice(0, headEnd).toString('utf8'), body = part.slice(headEnd + 4);
      const name = (head.match(/name="([^"]*)"/) || [])[1], filename = (head.match(/filename="([^"]*)"/) || [])[1];
      if (name !== undefined) {
        if (filename !== undefined) { files[name] = {filename, size: body.length}; params.append(name, filename); }
        else params.append(name, body.toString('utf8'));
      }
    }
    pos = next;
  }
}

let lastActivity = Date.now();
function handle(req, res, buf) {
  lastActivity = Date.now();
  const host = String(req.headers.host || DOMAIN).toLowerCase();
  const hostName = host.replace(/:\d+$/, '');
  const url = new URL(req.url, `https://${host}`);
  const pathname = url.pathname;
  const params = new URLSearchParams(url.search), files = {};
  const type = String(req.headers['content-type'] || '');
  let json = null;
  if (buf.length) {
    if (type.includes('application/json')) { try { json = JSON.parse(buf.toString('utf8')); } catch (e) { json = null; } }
    else if (type.includes('multipart/form-data')) parseMultipart(buf, (type.match(/boundary=(.+)$/) || [])[1] || '', params, files);
    else for (const [k, v] of new URLSearchParams(buf.toString('utf8'))) params.append(k, v);   // urlencoded is the default
  }
  const seg = pathname.split('/');
  const sub = hostName.endsWith('.' + DOMAIN) ? hostName.slice(0, -DOMAIN.length - 1) : '';
  const lang = LANGS.includes(sub) ? sub : LANGS.includes(seg[1]) ? seg[1] : seg[1] === 'cache' && LANGS.includes(seg[3]) ? seg[3] : 'lt';
  const ctx = {req, method: req.method, path: pathname, seg, query: url.searchParams, params, json, files, lang,
    origin: `https://${host}`, site: `https://${lang}.${DOMAIN}${PORT_SUFFIX}`, session: findSession(req), fresh: false};
  ctx.user = sessionUser(ctx.session);
  ctx.ensure = () => {
    if (!ctx.session) { ctx.session = createSession(); ctx.fresh = true; }
    return ctx.session;
  };
  const route = routes.find(r => (r[0] === '*' || r[0] === req.method) && r[1].test(pathname));
  let out, status = 200;
  try {
    if (!route) { status = 404; out = {error: `No such endpoint: ${req.method} ${pathname}`}; console.error(`stand-in: no route for ${req.method} ${hostName}${pathname}`); }
    else if (req.method === 'POST' && params.has('authenticity_token') && (!ctx.session || params.get('authenticity_token') !== ctx.session.csrf)) {
      out = {error: 'Invalid authenticity token, please try again', errors: 'Invalid authenticity token, please try again', status: 'error'};
    } else out = route[2](ctx);
  } catch (e) {
    console.error(`stand-in: ${req.method} ${pathname} failed:`, e);
    status = 500; out = {error: String(e.message || e)};
  }
  const headers = {'Cache-Control': 'no-store'};
  let body;
  if (out instanceof Raw) {
    body = out.body; headers['Content-Type'] = out.type;
    if (out.extra.status) status = out.extra.status;
    if (out.extra.Location) headers.Location = out.extra.Location;
  } else {
    ctx.ensure();
    body = JSON.stringify(out === undefined ? {} : out);
    headers['Content-Type'] = 'application/json; charset=utf-8';
    headers['X-CSRF-Token'] = ctx.session.csrf;
  }
  if (ctx.session) ctx.session.seen = Date.now();
  if (ctx.fresh && ctx.session) {
    const domain = hostName === DOMAIN || hostName.endsWith('.' + DOMAIN) ? `; Domain=${DOMAIN}` : '';
    headers['Set-Cookie'] = `${COOKIE}=${ctx.session.id}${domain}; Path=/; Secure; HttpOnly`;
  }
  res.writeHead(status, headers);
  res.end(body);
}

const server = https.createServer({key: fs.readFileSync(path.join(__dirname, 'key.pem')), cert: fs.readFileSync(path.join(__dirname, 'cert.pem'))},
  (req, res) => {
    if (req.url.startsWith('/socket.io/')) return;     // socket.io answers these
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => handle(req, res, Buffer.concat(chunks)));
  });
sports.attach(server);
server.listen(PORT, '127.0.0.1', () => console.log(`stand-in listening on https://127.0.0.1:${PORT} for ${DOMAIN} and its subdomains`));
if (TICK_MS > 0) setInterval(() => { try { sports.tick(); } catch (e) { console.error('stand-in: tick failed:', e); } }, TICK_MS).unref();

// stop with the process that started us, or when idle
if (env.STANDIN_IGNORE_STDIN !== '1') {
  process.stdin.on('end', () => process.exit(0));
  process.stdin.on('close', () => process.exit(0));
  process.stdin.on('error', () => process.exit(0));
  process.stdin.resume();
}
if (IDLE_SECONDS > 0) setInterval(() => { if (Date.now() - lastActivity > IDLE_SECONDS * 1000) { console.log('stand-in: idle, exiting'); process.exit(0); } }, 1000);
