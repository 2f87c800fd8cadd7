// Shared by the stand-ins of this folder: a small JSON-over-HTTP server whose route paths may hold {names}
// (handed to the route as params), a body that is not JSON is handed on as form fields or raw text, and a route
// may answer raw bytes: [status, Buffer, contentType].
const http = require('http');

function compile(routes) {
  return Object.entries(routes).map(([key, handler]) => {
    const [method, path] = key.split(' ');
    const names = [];
    const pattern = path.replace(/\/+$/, '').replace(/\{(\w+)\}/g, (_, name) => {
      names.push(name);
      return '([^/]+)';
    });
    return { method, regex: new RegExp(`^${pattern}/?$`), names, handler };
  });
}

function parse(raw, type) {
  const text = raw.toString('utf8');
  if (!text) return {};
  if ((type || '').includes('application/x-www-form-urlencoded')) return Object.fromEntries(new URLSearchParams(text));
  try {
    return JSON.parse(text);
  } catch (e) {
    return { raw: text.length > 2000 ? `${text.slice(0, 2000)}...` : text };
  }
}

function serve(name, port, routes) {
  const table = compile(routes);
  const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', async () => {
      const url = new URL(req.url, `http://localhost:${port}`);
      let params = null;
      const route = table.find((r) => {
        const m = r.method === req.method && url.pathname.match(r.regex);
        if (m) params = Object.fromEntries(r.names.map((n, i) => [n, decodeURIComponent(m[i + 1])]));
        return m;
      });
      const send = (status, body, type = 'application/json') => {
        res.writeHead(status, { 'Content-Type': type });
        res.end(Buffer.isBuffer(body) ? body : body === undefined ? '' : JSON.stringify(body));
      };
      if (!route) {
        send(404, { error: { code: 'NOT_FOUND', message: `${req.method} ${url.pathname}` } });
        return;
      }
      try {
        const raw = Buffer.concat(chunks);
        const body = parse(raw, req.headers['content-type']);
        const [status, answer, type] = await route.handler({ body, raw, query: url.searchParams, headers: req.headers, params });
        send(status, answer, type);
      } catch (e) {
        send(500, { error: { code: 'STUB_ERROR', message: e.message } });
      }
    });
  });
  server.listen(port, '127.0.0.1', () => console.log(`${name} stand-in on http://localhost:${port}`));
  return server;
}

const now = () => new Date().toISOString();

// "yyyy-MM-dd HH:mm:ss" in local time, as the calling partners report call times.
const callTime = (ms) => {
  const d = new Date(ms);
  const p = (n) => String(n).padStart(2, '0');
  return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())} ${p(d.getHours())}:${p(d.getMinutes())}:${p(d.getSeconds())}`;
};

// POSTs JSON to the service (or anywhere) and logs, never throws: the stand-ins' callbacks are best effort.
async function postJson(url, body) {
  try {
    const res = await fetch(url, { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) });
    console.log(`callback POST ${url} -> ${res.status}`);
    return res.status;
  } catch (e) {
    console.log(`callback POST ${url} failed: ${e.message}`);
    return 0;
  }
}

module.exports = { serve, now, callTime, postJson };
