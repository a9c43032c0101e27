// Stand-in for the backend server and OAuth server the library talks to: the OAuth token and
// login pages (/oauth/*), the session, user, login and logout paths (/pg/*), and the replication
// databases under /pg/data (express-pouchdb over in-memory PouchDB), served over HTTPS on
// 127.0.0.1:443 with users and documents from seed.json. Started by ./start, stopped by ./stop.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const zlib = require('zlib');
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-adapter-http'))
    .plugin(require('pouchdb-mapreduce'))
    .plugin(require('pouchdb-replication'))
    .defaults({ adapter: 'memory' });

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const SESSION_COOKIE = 'SyncGatewaySession';
// PredixMobileConfiguration.authenticationScheme + "://" + authenticationGrantIndicator
const GRANT_URL = 'gepredixgo://authorization_grant';
const TOKEN_SECONDS = 3600;
const secret = crypto.randomBytes(32);
const sessions = new Map();      // session cookie value -> user name
const codes = new Map();         // authorization code -> user name
const refreshTokens = new Map(); // refresh token -> user name

function passwordIsRight(user, password) {
    return seed.users[user] !== undefined && seed.users[user] === password;
}

function sign(text) {
    return crypto.createHmac('sha256', secret).update(text).digest('base64url');
}

// A JWT (HS256) whose payload holds user_name. The library decodes the payload with plain
// base64, so the jti counter is moved on until the base64url payload has no '-' or '_'.
function makeAccessToken(user) {
    const header = Buffer.from(JSON.stringify({ alg: 'HS256', typ: 'JWT' })).toString('base64url');
    const exp = Math.floor(Date.now() / 1000) + TOKEN_SECONDS;
    let payload;
    for (let jti = 0; !payload || /[-_]/.test(payload); jti++) {
        payload = Buffer.from(JSON.stringify({ jti: String(jti), user_name: user, exp: exp })).toString('base64url');
    }
    return header + '.' + payload + '.' + sign(header + '.' + payload);
}

// The user of a valid, unexpired "Authorization: bearer <JWT>" header, else null.
function bearerUser(req) {
    const parts = (req.get('Authorization') || '').replace(/^bearer /i, '').split('.');
    if (parts.length !== 3 || sign(parts[0] + '.' + parts[1]) !== parts[2]) {
        return null;
    }
    const claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString());
    return claims.exp * 1000 > Date.now() ? claims.user_name : null;
}

function tokenResponse(user) {
    const refreshToken = crypto.randomBytes(16).toString('hex');
    refreshTokens.set(refreshToken, user);
    return { access_token: makeAccessToken(user), token_type: 'bearer', refresh_token: refreshToken, expires_in: TOKEN_SECONDS };
}

function startSession(res, user) {
    const id = crypto.randomBytes(20).toString('hex');
    sessions.set(id, user);
    res.cookie(SESSION_COOKIE, id); // Path=/, no expiry: a session cookie
}

function sessionId(req) {
    const match = new RegExp('(?:^|;\\s*)' + SESSION_COOKIE + '=([^;]*)').exec(req.get('Cookie') || '');
    return match ? match[1] : null;
}

function sessionUser(req) {
    return sessions.get(sessionId(req));
}

function escapeHtml(text) {
    return String(text).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
}

// A login form posting username and password (plus the given hidden fields) back to its path.
function loginPage(action, hidden, message) {
    const fields = Object.keys(hidden).filter((k) => hidden[k] !== undefined)
        .map((k) => '<input type="hidden" name="' + k + '" value="' + escapeHtml(hidden[k]) + '">').join('');
    return '<!DOCTYPE html><html><body>' + (message ? '<p>' + message + '</p>' : '')
        + '<form method="post" action="' + action + '">' + fields
        + '<input name="username"><input name="password" type="password"><button type="submit">Sign in</button>'
        + '</form></body></html>';
}

// A zip archive (entries stored, not compressed) of the given { name: text } files.
function zip(files) {
    const locals = [];
    const centrals = [];
    let offset = 0;
    for (const name of Object.keys(files)) {
        const fileName = Buffer.from(name);
        const data = Buffer.from(files[name]);
        const crc = zlib.crc32(data);
        const local = Buffer.alloc(30);
        local.writeUInt32LE(0x04034b50, 0);
        local.writeUInt16LE(20, 4);
        local.writeUInt16LE(0x21, 12); // 1980-01-01
        local.writeUInt32LE(crc, 14);
        local.writeUInt32LE(data.length, 18);
        local.writeUInt32LE(data.length, 22);
        local.writeUInt16LE(fileName.length, 26);
        const central = Buffer.alloc(46);
        central.writeUInt32LE(0x02014b50, 0);
        central.writeUInt16LE(20, 4);
        central.writeUInt16LE(20, 6);
        central.writeUInt16LE(0x21, 14);
        central.writeUInt32LE(crc, 16);
        central.writeUInt32LE(data.length, 20);
        central.writeUInt32LE(data.length, 24);
        central.writeUInt16LE(fileName.length, 28);
        central.writeUInt32LE(offset, 42);
        locals.push(local, fileName, data);
        centrals.push(central, fileName);
        offset += local.length + fileName.length + data.length;
    }
    const directory = Buffer.concat(centrals);
    const end = Buffer.alloc(22);
    end.writeUInt32LE(0x06054b50, 0);
    end.writeUInt16LE(centrals.length / 2, 8);
    end.writeUInt16LE(centrals.length / 2, 10);
    end.writeUInt32LE(directory.length, 12);
    end.writeUInt32LE(offset, 16);
    return Buffer.concat(locals.concat([directory, end]));
}

// Puts the seed documents into their databases; a document's "files" become a zip attachment. An
// entry given as an id stands for the pm entry of that id (hybridui holds pm's app documents).
async function seedDatabases() {
    const pmEntries = new Map(seed.databases.pm.map((entry) => [entry._id, entry]));
    for (const dbName of Object.keys(seed.databases)) {
        const db = new PouchDB(dbName);
        for (const entry of seed.databases[dbName]) {
            const { files, ...doc } = typeof entry === 'string' ? pmEntries.get(entry) : entry;
            if (files) {
                doc._attachments = { [doc.name + '.zip']: { content_type: 'application/zip', data: zip(files).toString('base64') } };
            }
            await db.put(doc);
        }
    }
}

const app = express();
const form = express.urlencoded({ extended: false });
const json = express.json();

// OAuth token endpoint: password, authorization_code, refresh_token and user_token grants.
app.post('/oauth/token', form, (req, res) => {
    const body = req.body;
    let user = null;
    if (body.grant_type === 'password' && passwordIsRight(body.username, body.password)) {
        user = body.username;
    } else if (body.grant_type === 'authorization_code') {
        user = codes.get(body.code);
        codes.delete(body.code);
    } else if (body.grant_type === 'refresh_token') {
        user = refreshTokens.get(body.refresh_token);
    } else if (body.grant_type === 'user_token') {
        user = bearerUser(req);
    }
    if (!user) {
        return res.status(401).json({ error: 'unauthorized', error_description: 'Bad credentials' });
    }
    res.json(tokenResponse(user));
});

// OAuth login page; a right password redirects to redirect_uri with ?code=... (response_type
// code) or #access_token=... (response_type token).
app.get('/oauth/authorize', (req, res) => {
    res.send(loginPage('/oauth/authorize', req.query));
});

app.post('/oauth/authorize', form, (req, res) => {
    const { username, password, response_type, redirect_uri } = req.body;
    if (!passwordIsRight(username, password)) {
        const hidden = { response_type: response_type, client_id: req.body.client_id, redirect_uri: redirect_uri };
        return res.status(401).send(loginPage('/oauth/authorize', hidden, 'Bad credentials'));
    }
    if (response_type === 'token') {
        const token = tokenResponse(username);
        return res.redirect(redirect_uri + '#access_token=' + token.access_token + '&token_type=bearer&expires_in=' + TOKEN_SECONDS);
    }
    const code = crypto.randomBytes(8).toString('hex');
    codes.set(code, username);
    res.redirect(redirect_uri + '?code=' + code);
});

// Where the library finds the OAuth server when none is configured.
app.get('/pg/api/info', (req, res) => {
    res.json({ authorization_endpoint: 'https://' + req.hostname });
});

// Bearer access token -> session cookie.
app.get('/pg/session/create_by_token', (req, res) => {
    const user = bearerUser(req);
    if (!user) {
        return res.status(401).json({ error: 'unauthorized' });
    }
    startSession(res, user);
    res.json({ ok: true, user_name: user });
});

app.all('/pg/session/check', (req, res) => {
    res.status(sessionUser(req) ? 200 : 401).json({ authenticated: Boolean(sessionUser(req)) });
});

app.all('/pg/session/user', (req, res) => {
    const user = sessionUser(req);
    if (!user) {
        return res.status(401).json({ error: 'unauthorized' });
    }
    res.json({ user_name: user, username: user, authenticated: true });
});

// Legacy online login: a right password sets the session cookie and redirects to the grant URL.
app.get('/pg/login', (req, res) => {
    res.send(loginPage('/pg/login', {}));
});

app.post('/pg/login', form, (req, res) => {
    if (!passwordIsRight(req.body.username, req.body.password)) {
        return res.status(401).send(loginPage('/pg/login', {}, 'Bad credentials'));
    }
    startSession(res, req.body.username);
    res.redirect(GRANT_URL);
});

app.all('/pg/logout', (req, res) => {
    sessions.delete(sessionId(req));
    res.clearCookie(SESSION_COOKIE);
    res.json({ ok: true });
});

// Replication databases, for holders of a session cookie only. Couchbase Lite posts the _changes
// parameters (filter, channels...) as a JSON body, which express-pouchdb ignores, so they are
// copied into the query first.
app.use('/pg/data', (req, res, next) => {
    if (!sessionUser(req)) {
        return res.status(401).json({ error: 'unauthorized', reason: 'Login required' });
    }
    if (req.method !== 'POST' || !/\/_changes$/.test(req.path)) {
        return next();
    }
    json(req, res, () => {
        for (const key of Object.keys(req.body || {})) {
            const value = req.body[key];
            req.query[key] = typeof value === 'string' ? value : JSON.stringify(value);
        }
        next();
    });
}, expressPouchDB(PouchDB, { mode: 'minimumForPouchDB', inMemoryConfig: true }));

seedDatabases().then(() => {
    const tls = {
        key: fs.readFileSync(path.join(__dirname, 'tls', 'key.pem')),
        cert: fs.readFileSync(path.join(__dirname, 'tls', 'cert.pem')),
    };
    https.createServer(tls, app).listen(443, '127.0.0.1', () => console.log('listening on https://127.0.0.1:443'));
});
