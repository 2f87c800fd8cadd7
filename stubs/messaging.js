// Stand-in for the messaging and calling partners the service talks to, each under its own path prefix:
// MSG91 (/msg91/api/v5/...: click-to-call, WhatsApp, OTP, e-mail; Msg91Repository), Knowlarity (/knowlarity/...;
// KnowlarityRepository), Voitekk (/voitekk/api/v1/...: token, SIP agents, click-to-call; VoitekkRepository) and the
// plain SMS gateway (/sms/send; SimpleSmSServiceRepository). Every message is recorded: GET /messages (?to=, ?channel=)
// reads them back, with the OTP of OTP messages and SMS, so a run can sign in.
// A click-to-call answers with a call id and, CALL_STATUS_DELAY_MS later, posts the call's status (the service's
// CallAudit shape) to the service's call webhook: MSG91 to the callback_url of the request (the service sends
// {api}/v1/webhooks/msg91/{prescriptionId}), Knowlarity to {api}/v1/webhooks/knowlarity/{transaction_id}, Voitekk to
// {api}/v1/webhooks/voitekk/{transactionId}. A completed call has a recording at GET /recordings/{callId}.mp3.
// POST /control/next-call-status {status, failureReason} makes the next call end that way instead of "completed".
const crypto = require('crypto');
const { serve, now, callTime, postJson } = require('./routes');

const API = process.env.ONERX_API_BASE || 'http://localhost:8080/api/1rx';
const DELAY = Number(process.env.CALL_STATUS_DELAY_MS || 2000);

const messages = [];
const voitekkTokens = new Set();
let nextCall = null;
let base = '';

const id = () => crypto.randomUUID();
const otpOf = (text) => ((text || '').match(/\b(\d{4,8})\b/) || [])[1];
const record = (channel, to, fields) => {
  const m = { id: id(), channel, to, time: now(), ...fields };
  messages.push(m);
  return m;
};
const unauthorized = (message) => [401, { error: { code: 'UNAUTHORIZED', message } }];

// Posts the status of a placed call to the service, a little after it was placed.
function reportCall(webhookUrl, call) {
  const outcome = nextCall || { status: 'completed' };
  nextCall = null;
  setTimeout(() => {
    const end = Date.now();
    const completed = outcome.status.toLowerCase() === 'completed';
    const duration = completed ? 42 : 0;
    const status = {
      id: call.id, callUuid: call.id, callingPartner: call.partner, callerId: call.callerId,
      status: outcome.status, failureReason: completed ? undefined : (outcome.failureReason || 'No answer'),
      callStartTime: callTime(end - duration * 1000), callEndTime: callTime(end), duration,
      disconnectedBy: 'destination', audioFileUrl: completed ? `${base}/recordings/${call.id}.mp3` : 'NONE',
      updateTimeMillis: end,
    };
    call.statusPosted = status;
    if (webhookUrl) postJson(webhookUrl, status);
  }, DELAY);
}

function placeCall(partner, webhookUrl, to, callerId, body) {
  const call = record(`${partner.toLowerCase()}-c2c`, to, { partner, callerId, request: body, webhookUrl });
  reportCall(webhookUrl, call);
  return call;
}

function start(port = Number(process.env.MESSAGING_PORT || 4604)) {
  base = `http://localhost:${port}`;
  return serve('Messaging (MSG91/Knowlarity/Voitekk/SMS)', port, {
    'POST /msg91/api/v5/voice/call/ctc': ({ body, headers }) => {
      if (!headers.authkey) return unauthorized('authkey missing');
      const call = placeCall('MSG91', body.callback_url, [body.destination, ...(body.destinationB || [])], body.caller_id, body);
      return [200, { success: true, message: 'Call initiated', data: { id: call.id } }];
    },
    'POST /msg91/api/v5/whatsapp/whatsapp-outbound-message/bulk': ({ body, headers }) => {
      if (!headers.authkey) return unauthorized('authkey missing');
      const template = (body.payload && body.payload.template) || {};
      (template.to_and_components || []).forEach((c) => (c.to || []).forEach((to) => record('msg91-whatsapp', to, {
        template: template.name, components: c.components, otp: template.name === 'otp_passcode_1rx'
          ? c.components && c.components.body_1 && c.components.body_1.value : undefined,
      })));
      return [200, { status: 'success', hasError: false, data: { request_id: id() } }];
    },
    'POST /msg91/api/v5/otp': ({ body, query, headers }) => {
      if (!headers.authkey) return unauthorized('authkey missing');
      if (!query.get('mobile') || !query.get('otp')) return [400, { type: 'error', message: 'mobile and otp are required' }];
      record('msg91-otp', query.get('mobile'), { otp: query.get('otp'), templateId: query.get('template_id'), params: body });
      return [200, { type: 'success', request_id: id() }];
    },
    'POST /msg91/api/v5/email/send': ({ body, headers }) => {
      if (!headers.authkey) return unauthorized('authkey missing');
      (body.recipients || []).forEach((r) => (r.to || []).forEach((to) => record('msg91-email', to.email, {
        templateId: body.template_id, from: body.from, variables: r.variables,
      })));
      return [200, { status: 'success', hasError: false, data: { unique_id: id() } }];
    },
    'POST /knowlarity/Basic/v1/account/call/makecall': ({ body, headers }) => {
      if (!headers.authorization) return unauthorized('Authorization missing');
      if (!body.source || !body.destination) return [400, { error: { message: 'source and destination are required' } }];
      const rx = (body.additional_parameters || {}).transaction_id;
      const call = placeCall('KNOWLARITY', rx ? `${API}/v1/webhooks/knowlarity/${encodeURIComponent(rx)}` : null,
        [body.source, body.destination], body.caller_id, body);
      return [200, { success: { status: 'success', message: 'Call initiated', call_id: call.id } }];
    },
    'POST /voitekk/api/v1/auth/token': ({ body }) => {
      if (!body.username || !body.password) return unauthorized('username and password are required');
      const token = id();
      voitekkTokens.add(token);
      return [200, { token }];
    },
    'POST /voitekk/api/v1/agents': ({ body, headers }) => {
      if (!voitekkTokens.has((headers.authorization || '').replace(/^Bearer /, ''))) return unauthorized('bad token');
      const agent = { agentId: `agent-${id().slice(0, 8)}`, username: `sip${Date.now()}`, password: id().slice(0, 12) };
      record('voitekk-agent', `${body.firstName || ''} ${body.lastName || ''}`.trim(), { agent });
      return [200, { data: agent }];
    },
    'POST /voitekk/api/v1/click-to-call': ({ body, headers }) => {
      if (!voitekkTokens.has((headers.authorization || '').replace(/^Bearer /, ''))) return unauthorized('bad token');
      const rx = body.transactionId;
      const call = placeCall('VOITEKK', rx ? `${API}/v1/webhooks/voitekk/${encodeURIComponent(rx)}` : null,
        [body.agentNumber, body.customerNumber], body.callerId, body);
      return [200, { success: true, message: 'Call initiated', data: { id: call.id } }];
    },
    'POST /sms/send': ({ body }) => {
      if (!body.mobile || !body.message) return [400, { error: { message: 'mobile and message are required' } }];
      const m = record('sms', body.mobile, { message: body.message, otp: otpOf(body.message) });
      return [200, { status: 'sent', id: m.id }];
    },
    'GET /recordings/{file}': ({ params }) => {
      const call = messages.find((m) => `${m.id}.mp3` === params.file && m.statusPosted && m.statusPosted.duration > 0);
      if (!call) return [404, { error: { code: 'NOT_FOUND', message: params.file } }];
      // a silent placeholder: an ID3 header and zero bytes
      return [200, Buffer.concat([Buffer.from('ID3\x03\x00\x00\x00\x00\x00\x00', 'latin1'), Buffer.alloc(1024)]), 'audio/mpeg'];
    },
    'GET /messages': ({ query }) => [200, messages.filter((m) => (!query.get('channel') || m.channel === query.get('channel'))
      && (!query.get('to') || [].concat(m.to).some((t) => String(t).endsWith(query.get('to')))))],
    'POST /control/next-call-status': ({ body }) => {
      nextCall = { status: body.status || 'failed', failureReason: body.failureReason };
      return [200, nextCall];
    },
  });
}

module.exports = { start };
