// Stand-in for a vendor (a pharmacy client) of the service, at the URLs a vendor's settings in the service name:
// its webhook endpoint (POST or PUT /webhooks or /webhooks/{kind}: every delivery is recorded with its Authorization
// header, GET /webhooks reads them back), its OAuth server (POST /oauth/token, client-credentials grant, as
// VendorOauthServerRepository asks: answers {access_token, token_type, expires_in}; a webhook carrying one of these
// tokens is marked authorized) and its own click-to-call endpoint (POST /c2c, as CommonC2CRepository calls it: answers
// with a call id and, if the request has an audioUploadUrl, PUTs a recording there a little later; GET /calls), its
// medicine search (GET /medicines/search?searchText=&count=&pharmacyOrderId=, as VendorCdssSearchRepository calls
// it: the names of medicines.json that start with the text) and its procedure search (GET /procedures, same
// parameters: {data: [{name, code, info}]} from a short list). Every search is recorded: GET /searches (also
// GET /medicines/searches).
const crypto = require('crypto');
const { serve, now } = require('./routes');

const webhooks = [];
const calls = [];
const tokens = new Set();
const searches = [];
const MEDICINES = require('./medicines.json');
const PROCEDURES = ['Blood sugar fasting', 'Blood sugar random', 'Complete blood count', 'ECG', 'Lipid profile',
  'X-ray chest'].map((name, i) => ({ name, code: `VP${100 + i}`, info: `${name} (vendor list)` }));

function receive({ body, raw, headers, params }) {
  const auth = headers.authorization || null;
  webhooks.push({ kind: (params && params.kind) || null, time: now(), authorization: auth,
    authorized: !!auth && tokens.has(auth.replace(/^Bearer /i, '')), contentType: headers['content-type'] || null,
    size: raw.length, body });
  return [200, { status: 'received' }];
}

function start(port = Number(process.env.VENDOR_PORT || 4606)) {
  return serve('Vendor (webhooks/OAuth/click-to-call)', port, {
    'POST /oauth/token': ({ body }) => {
      if (body.grant_type && body.grant_type !== 'client_credentials') return [400, { error: 'unsupported_grant_type' }];
      const token = crypto.randomBytes(24).toString('base64url');
      tokens.add(token);
      return [200, { access_token: token, token_type: 'Bearer', expires_in: 3600 }];
    },
    'POST /webhooks': receive,
    'POST /webhooks/{kind}': receive,
    'PUT /webhooks': receive,
    'PUT /webhooks/{kind}': receive,
    'GET /webhooks': ({ query }) => [200, webhooks.filter((w) => !query.get('kind') || w.kind === query.get('kind'))],
    'POST /c2c': ({ body }) => {
      if (!body.agentNumber) return [400, { success: false, message: 'agentNumber is required' }];
      const call = { id: crypto.randomUUID(), time: now(), request: body, upload: null };
      calls.push(call);
      if (body.audioUploadUrl) {
        setTimeout(async () => {
          try {
            const res = await fetch(body.audioUploadUrl, { method: 'PUT', headers: { 'Content-Type': 'audio/mpeg' },
              body: Buffer.concat([Buffer.from('ID3\x03\x00\x00\x00\x00\x00\x00', 'latin1'), Buffer.alloc(1024)]) });
            call.upload = `HTTP ${res.status}`;
          } catch (e) {
            call.upload = `failed: ${e.message}`;
          }
        }, Number(process.env.CALL_STATUS_DELAY_MS || 2000));
      }
      return [200, { success: true, message: 'Call initiated', data: { id: call.id } }];
    },
    'GET /calls': () => [200, calls],
    'GET /medicines/search': ({ query, headers }) => {
      searches.push({ time: now(), query: Object.fromEntries(query), headers });
      const text = (query.get('searchText') || '').toLowerCase();
      const hits = MEDICINES.filter((m) => m.name.toLowerCase().startsWith(text)).slice(0, Number(query.get('count') || 10));
      return [200, { data: hits.map((m) => ({ id: `V${m.id}`, name: m.name, value: m.name, composition: m.composition })) }];
    },
    'GET /medicines/searches': () => [200, searches],
    'GET /procedures': ({ query, headers }) => {
      const text = (query.get('searchText') || '').toLowerCase();
      searches.push({ time: now(), query: Object.fromEntries(query), headers });
      const found = PROCEDURES.filter((p) => p.name.toLowerCase().startsWith(text));
      return [200, { data: found.slice(0, Number(query.get('count')) || 10) }];
    },
    'GET /searches': () => [200, searches],
  });
}

module.exports = { start };
