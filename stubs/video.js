// Stand-in for the video rooms service that VideoCallingRepository calls (setting video.service.base.url), with a
// bearer API key: creates rooms (POST /rooms), deletes them (DELETE /rooms/{name}), issues meeting tokens
// (POST /meeting-tokens), lists a room's recordings (GET /recordings?room_name=) and signs a recording's download
// link (GET /recordings/{id}/access-link?valid_for_secs=). A room's recording starts when its owner (the doctor)
// gets a meeting token and is finished when the room is deleted. GET /rooms and GET /meeting-tokens read back
// what was made. Room URLs are ROOM_URL_BASE + name; the default is the host the service strips in deleteVideoRoom.
const crypto = require('crypto');
const { serve, now } = require('./routes');

const ROOM_URL_BASE = process.env.ROOM_URL_BASE || 'https://rooms.example/';

const rooms = new Map(); // name -> room
const tokens = [];
const recordings = [];
let base = '';

const authorized = (headers) => /^Bearer \S+/.test(headers.authorization || '');
const denied = [401, { error: 'authorization-error', info: 'Bearer API key missing' }];
const notFound = (what) => [404, { error: 'not-found', info: `${what} not found` }];

function start(port = Number(process.env.VIDEO_PORT || 4605)) {
  base = `http://localhost:${port}`;
  return serve('Video rooms', port, {
    'POST /rooms': ({ body, headers }) => {
      if (!authorized(headers)) return denied;
      const name = body.name || crypto.randomBytes(10).toString('base64url').replace(/[-_]/g, 'x');
      if (rooms.has(name)) return [400, { error: 'invalid-request-error', info: `room ${name} already exists` }];
      const room = { id: crypto.randomUUID(), name, url: ROOM_URL_BASE + name, privacy: body.privacy || 'public',
        created_at: now(), config: body.properties || {} };
      rooms.set(name, room);
      return [200, room];
    },
    'GET /rooms': ({ headers }) => (authorized(headers) ? [200, { total_count: rooms.size, data: [...rooms.values()] }] : denied),
    'DELETE /rooms/{name}': ({ headers, params }) => {
      if (!authorized(headers)) return denied;
      if (!rooms.delete(params.name)) return notFound(`room ${params.name}`);
      recordings.filter((r) => r.room_name === params.name && r.status === 'in-progress').forEach((r) => {
        r.status = 'finished';
        r.duration = Math.max(1, Math.round(Date.now() / 1000 - r.start_ts));
      });
      return [200, { deleted: true, name: params.name }];
    },
    'POST /meeting-tokens': ({ body, headers }) => {
      if (!authorized(headers)) return denied;
      const p = body.properties || {};
      if (!rooms.has(p.room_name)) return notFound(`room ${p.room_name}`);
      const token = Buffer.from(JSON.stringify({ ...p, iat: Math.floor(Date.now() / 1000) })).toString('base64url');
      tokens.push({ ...p, token, time: now() });
      if (p.is_owner && !recordings.some((r) => r.room_name === p.room_name && r.status === 'in-progress')) {
        recordings.push({ id: crypto.randomUUID(), room_name: p.room_name, start_ts: Math.floor(Date.now() / 1000),
          status: 'in-progress', max_participants: 2, duration: 0 });
      }
      return [200, { token }];
    },
    'GET /meeting-tokens': () => [200, tokens],
    'GET /recordings': ({ query, headers }) => {
      if (!authorized(headers)) return denied;
      const data = recordings.filter((r) => !query.get('room_name') || r.room_name === query.get('room_name'));
      return [200, { total_count: data.length, data }];
    },
    'GET /recordings/{id}/access-link': ({ query, headers, params }) => {
      if (!authorized(headers)) return denied;
      const rec = recordings.find((r) => r.id === params.id);
      if (!rec) return notFound(`recording ${params.id}`);
      const expires = Math.floor(Date.now() / 1000) + Number(query.get('valid_for_secs') || 3600);
      return [200, { download_link: `${base}/recordings/${rec.id}/file?expires=${expires}`, expires }];
    },
    'GET /recordings/{id}/file': ({ query, params }) => {
      if (!recordings.some((r) => r.id === params.id)) return notFound(`recording ${params.id}`);
      if (Number(query.get('expires')) < Date.now() / 1000) return [403, { error: 'link expired' }];
      return [200, Buffer.alloc(2048), 'video/mp4'];
    },
  });
}

module.exports = { start };
