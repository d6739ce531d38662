// Stand-in for the EvneZa host program (not rebuilt here; see README). It listens on 127.0.0.1,
// prints its ready line, answers only requests that carry its session cookie, and serves a small
// page, the session API that the Android app's reply notifications read, and its media files.
// Sessions come only from session/prompt, which runs one turn whose reply is computed from the text.
import crypto from 'node:crypto';
import fs from 'node:fs';
import http from 'node:http';
import path from 'node:path';
import { WebSocketServer } from 'ws';

const config = JSON.parse(fs.readFileSync(process.argv[process.argv.indexOf('--config') + 1], 'utf8'));
const cookieName = `dsh-auth-${crypto.randomBytes(32).toString('base64url')}`;
const cookieValue = crypto.randomBytes(24).toString('base64url');
const PAGE_SIZE = 4;

const sessions = new Map();
const sockets = new Set();

function authorized(request) {
  return (request.headers.cookie || '').split(';').some((pair) => pair.trim() === `${cookieName}=${cookieValue}`);
}

function streams(endpoint, sessionId) {
  const found = [];
  for (const socket of sockets) {
    for (const [streamId, open] of socket.streams) {
      if (open.endpoint === endpoint && (sessionId === undefined || open.sessionId === sessionId)) {
        found.push((value) => socket.send(JSON.stringify({ streamId, type: 'item', value })));
      }
    }
  }
  return found;
}

function emit(event, ...args) {
  for (const send of streams('$events')) send({ type: 'emit', event, args });
}

function outline(session) {
  return session.events.filter((event) => event.type === 'turn/start').map((event) => ({ seq: event.seq }));
}

function append(session, type, data, extra = {}) {
  const event = { seq: session.events.length + 1, time: Date.now(), type, data, ...extra };
  session.events.push(event);
  for (const send of streams('session/follow', session.sessionId)) send({ type: 'event', event });
  if (type === 'turn/start') {
    for (const send of streams('session/control')) {
      send({ type: 'projection', sessionId: session.sessionId, key: 'turnOutline', seq: event.seq, value: outline(session) });
    }
  }
}

function setRunning(session, running) {
  session.running = running;
  emit('api-session/status', session.sessionId, running);
}

function prompt({ text, characterName = '', characterAvatar = '', sessionId }) {
  let session = sessions.get(sessionId);
  if (sessionId !== undefined && !session) throw new Error(`Unknown session ${sessionId}`);
  if (!session) {
    session = { sessionId: crypto.randomUUID(), characterName, characterAvatar, title: String(text).slice(0, 20), running: false, events: [], turns: 0 };
    sessions.set(session.sessionId, session);
    emit('api-session/added', { sessionId: session.sessionId });
  }
  if (session.running) throw new Error('Session is already running a turn');
  const turn = ++session.turns;
  setRunning(session, true);
  append(session, 'turn/start', { turn });
  setTimeout(() => {
    const reply = `回复：${[...String(text)].reverse().join('')}`;
    append(session, 'assistant/message', { message: { role: 'assistant', content: [{ type: 'text', text: reply }] } }, { surfaceOp: 'append' });
    append(session, 'turn/end', { turn, reason: { kind: 'completed' } });
    setRunning(session, false);
  }, 100);
  return { sessionId: session.sessionId };
}

function page({ request }) {
  const session = sessions.get(request.address.sessionId);
  if (!session) throw new Error('session/not-found');
  const older = session.events.filter((event) => event.seq <= request.throughSeq
    && (request.beforeSeq === undefined || event.seq < request.beforeSeq));
  const records = older.slice(-PAGE_SIZE).map((event) => ({ event }));
  return { records, hasMore: older.length > records.length };
}

const methods = {
  'session/list': () => ({ items: [...sessions.values()].map(({ sessionId, running }) => ({ sessionId, origin: 'user', running })) }),
  'session/page': page,
  'session/prompt': prompt,
  'evnezaConversations/list': () => [...sessions.values()].map((session) => ({
    runtimeSessionId: session.sessionId,
    title: session.title,
    metadata: { characterName: session.characterName, characterAvatar: session.characterAvatar },
  })),
  'evnezaCreatorStudioSessions/list': () => [],
  '$events/result': () => null,
};

function json(response, status, body) {
  response.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(body));
}

async function api(request, response, method) {
  let body = '';
  for await (const chunk of request) body += chunk;
  const envelope = JSON.parse(body || '{}');
  if (!methods[method] || envelope.type !== 'client-request' || envelope.method !== method) {
    json(response, 404, { error: `Unknown method ${method}` });
    return;
  }
  try {
    json(response, 200, { rpcId: envelope.rpcId, result: { ok: true, value: methods[method](envelope.payload?.args ?? {}) } });
  } catch (error) {
    json(response, 200, { rpcId: envelope.rpcId, result: { ok: false, error: String(error.message) } });
  }
}

function media(response, reference) {
  const root = path.resolve(config.productMediaRoot);
  const file = path.resolve(root, reference || '');
  if (!file.startsWith(root + path.sep) || !fs.existsSync(file)) {
    response.writeHead(404).end();
    return;
  }
  response.writeHead(200, { 'Content-Type': 'application/octet-stream' }).end(fs.readFileSync(file));
}

const server = http.createServer((request, response) => {
  if (!authorized(request)) {
    response.writeHead(401, { 'Content-Type': 'text/plain' }).end('Unauthorized');
    return;
  }
  const url = new URL(request.url, 'http://127.0.0.1');
  if (request.method === 'POST' && url.pathname.startsWith('/api/')) {
    api(request, response, url.pathname.slice(5)).catch((error) => json(response, 400, { error: String(error) }));
  } else if (request.method === 'GET' && url.pathname === '/evneza/media/asset') {
    media(response, url.searchParams.get('reference'));
  } else if (request.method === 'GET' && url.pathname === '/') {
    response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' })
      .end('<!doctype html><html><head><meta charset="utf-8"><title>EvneZa</title></head><body><h1>EvneZa</h1></body></html>');
  } else {
    response.writeHead(404).end();
  }
});

const remote = new WebSocketServer({ noServer: true });
server.on('upgrade', (request, socket, head) => {
  if (!authorized(request) || new URL(request.url, 'http://127.0.0.1').pathname !== '/api/remote.mux') {
    socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
    return;
  }
  remote.handleUpgrade(request, socket, head, (client) => {
    client.streams = new Map();
    sockets.add(client);
    client.on('close', () => sockets.delete(client));
    client.on('message', (data) => {
      const frame = JSON.parse(String(data));
      if (frame.type === 'cancel') {
        client.streams.delete(frame.streamId);
        return;
      }
      const item = (value) => client.send(JSON.stringify({ streamId: frame.streamId, type: 'item', value }));
      if (frame.endpoint === '$events') {
        client.streams.set(frame.streamId, { endpoint: frame.endpoint });
        item({ type: 'ready', clientId: crypto.randomUUID() });
      } else if (frame.endpoint === 'session/control') {
        client.streams.set(frame.streamId, { endpoint: frame.endpoint });
        const projections = Object.fromEntries([...sessions.values()].map((session) => [session.sessionId, { turnOutline: outline(session) }]));
        item({ type: 'baseline', value: { projections } });
      } else if (frame.endpoint === 'session/follow') {
        const session = sessions.get(frame.payload.args.request.address.sessionId);
        if (!session) {
          client.send(JSON.stringify({ streamId: frame.streamId, type: 'error', error: { code: 'session/not-found' } }));
          return;
        }
        client.streams.set(frame.streamId, { endpoint: frame.endpoint, sessionId: session.sessionId });
        item({ type: 'snapshot', cursor: session.events.length, projections: { values: { turnOutline: outline(session) } }, records: [] });
      } else {
        client.send(JSON.stringify({ streamId: frame.streamId, type: 'error', error: { code: 'endpoint/unknown' } }));
      }
    });
  });
});

server.listen(0, '127.0.0.1', () => {
  const { port } = server.address();
  console.log(JSON.stringify({
    url: `http://127.0.0.1:${port}/`,
    setCookie: `${cookieName}=${cookieValue}; Path=/; HttpOnly; SameSite=Strict`,
  }));
});
