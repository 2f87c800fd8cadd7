// Stand-in for AWS Lambda's Invoke REST API (POST /2015-03-31/functions/{name}/invocations), as the AWS SDK v2
// LambdaClient of the service calls it (setting aws.lambda.endpoint). Every invocation is recorded (GET /invocations).
// Two functions do their work too:
// - "audio-upload-to-s3" (LambdaRepository): copies the call recording at payload.url, with the payload's auth
//   header, to S3 at {bucketName}/{filename};
// - the report builder (reporting.lambda.function, or any payload with requestId and reportKey): tells the service
//   the report is in progress, PUTs a small .xlsx into S3 at {reportsBucket}/{reportKey} and reports it complete,
//   or reports a failure (S3 refused the file, the payload lacks its bucket/key, or POST /control/fail-next-report
//   asked for one). The callbacks go to the service's ReportIntegrationService, paths below.
const { serve, now, postJson } = require('./routes');

const API = process.env.ONERX_API_BASE || 'http://localhost:8080/api/1rx';
const S3 = process.env.S3_ENDPOINT || 'http://localhost:4568';
const REPORT_FUNCTION = process.env.REPORT_FUNCTION || 'onerx-report-builder';
const CALLBACK = {
  inProgress: (id) => `${API}/v1/report-integration/${encodeURIComponent(id)}/in-progress`,
  complete: (id) => `${API}/v1/report-integration/${encodeURIComponent(id)}/complete`,
  fail: (id) => `${API}/v1/report-integration/${encodeURIComponent(id)}/fail`,
};

const invocations = [];
let failNextReport = null;

// --- a minimal .xlsx: a zip (stored, not compressed) of five XML parts, one sheet of inline strings
const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
const crc32 = (buf) => {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
};

function zip(files) {
  const locals = [];
  const centrals = [];
  let offset = 0;
  for (const [name, text] of Object.entries(files)) {
    const data = Buffer.from(text, 'utf8');
    const fname = Buffer.from(name, 'utf8');
    const head = Buffer.alloc(30);
    head.writeUInt32LE(0x04034b50, 0); head.writeUInt16LE(20, 4);
    head.writeUInt32LE(crc32(data), 14); head.writeUInt32LE(data.length, 18); head.writeUInt32LE(data.length, 22);
    head.writeUInt16LE(fname.length, 26);
    const central = Buffer.alloc(46);
    central.writeUInt32LE(0x02014b50, 0); central.writeUInt16LE(20, 4); central.writeUInt16LE(20, 6);
    central.writeUInt32LE(crc32(data), 16); central.writeUInt32LE(data.length, 20); central.writeUInt32LE(data.length, 24);
    central.writeUInt16LE(fname.length, 28); central.writeUInt32LE(offset, 42);
    locals.push(head, fname, data);
    centrals.push(central, fname);
    offset += 30 + fname.length + data.length;
  }
  const dir = Buffer.concat(centrals);
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(centrals.length / 2, 8); end.writeUInt16LE(centrals.length / 2, 10);
  end.writeUInt32LE(dir.length, 12); end.writeUInt32LE(offset, 16);
  return Buffer.concat([...locals, dir, end]);
}

const esc = (v) => String(v == null ? '' : v).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

function xlsx(rows) {
  const sheetRows = rows.map((cells, r) => `<row r="${r + 1}">${cells.map((v) => `<c t="inlineStr"><is><t>${esc(v)}</t></is></c>`).join('')}</row>`).join('');
  const ns = 'http://schemas.openxmlformats.org';
  return zip({
    '[Content_Types].xml': `<?xml version="1.0" encoding="UTF-8"?><Types xmlns="${ns}/package/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"/><Override PartName="/xl/worksheets/sheet1.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/></Types>`,
    '_rels/.rels': `<?xml version="1.0" encoding="UTF-8"?><Relationships xmlns="${ns}/package/2006/relationships"><Relationship Id="rId1" Type="${ns}/officeDocument/2006/relationships/officeDocument" Target="xl/workbook.xml"/></Relationships>`,
    'xl/workbook.xml': `<?xml version="1.0" encoding="UTF-8"?><workbook xmlns="${ns}/spreadsheetml/2006/main" xmlns:r="${ns}/officeDocument/2006/relationships"><sheets><sheet name="Report" sheetId="1" r:id="rId1"/></sheets></workbook>`,
    'xl/_rels/workbook.xml.rels': `<?xml version="1.0" encoding="UTF-8"?><Relationships xmlns="${ns}/package/2006/relationships"><Relationship Id="rId1" Type="${ns}/officeDocument/2006/relationships/worksheet" Target="worksheets/sheet1.xml"/></Relationships>`,
    'xl/worksheets/sheet1.xml': `<?xml version="1.0" encoding="UTF-8"?><worksheet xmlns="${ns}/spreadsheetml/2006/main"><sheetData>${sheetRows}</sheetData></worksheet>`,
  });
}

async function putS3(bucket, key, bytes, type) {
  const url = `${S3}/${bucket}/${key.split('/').map(encodeURIComponent).join('/')}`;
  const res = await fetch(url, { method: 'PUT', headers: { 'Content-Type': type }, body: bytes });
  if (!res.ok) throw new Error(`S3 PUT ${url} answered ${res.status}`);
  return url;
}

async function buildReport(p, record) {
  await new Promise((r) => setTimeout(r, 300));
  await postJson(CALLBACK.inProgress(p.requestId), {});
  try {
    if (failNextReport) {
      const message = failNextReport;
      failNextReport = null;
      throw new Error(message);
    }
    if (!p.reportsBucket || !p.reportKey) throw new Error('payload names no reportsBucket/reportKey');
    // the stand-in reads no data: the sheet holds the request and a header, no data rows
    const bytes = xlsx([
      ['Report', p.reportCode, 'Vendor', p.vendorId || 'ALL', 'Doctor', p.doctorId || 'ALL', 'From', p.fromLabel, 'To', p.toLabel],
      ['Built by the local report-builder stand-in; it reads no data, so the report has no rows.'],
    ]);
    record.result = await putS3(p.reportsBucket, p.reportKey, bytes, 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet');
    await postJson(CALLBACK.complete(p.requestId),
      { bucket: p.reportsBucket, key: p.reportKey, fileName: p.fileName, rowCount: 0, sizeBytes: bytes.length });
  } catch (e) {
    record.result = `failed: ${e.message}`;
    await postJson(CALLBACK.fail(p.requestId), { errorMessage: e.message });
  }
}

async function copyRecording(p, record) {
  try {
    const headers = p.authHeaderKeyName ? { [p.authHeaderKeyName]: p.authHeaderKeyValue || '' } : {};
    const res = await fetch(p.url, { headers });
    if (!res.ok) throw new Error(`GET ${p.url} answered ${res.status}`);
    record.result = await putS3(p.bucketName, p.filename, Buffer.from(await res.arrayBuffer()), 'audio/mpeg');
  } catch (e) {
    record.result = `failed: ${e.message}`;
  }
  console.log(`audio-upload-to-s3 for audit ${p.auditId}: ${record.result}`);
}

function start(port = Number(process.env.LAMBDA_PORT || 4603)) {
  return serve('Lambda', port, {
    'POST /2015-03-31/functions/{name}/invocations': ({ raw, headers, params }) => {
      const type = headers['x-amz-invocation-type'] || 'RequestResponse';
      let payload = null; // the payload is JSON whatever Content-Type the client names
      try {
        payload = raw.length ? JSON.parse(raw.toString('utf8')) : null;
      } catch (e) {
        return [400, { Type: 'User', message: `Could not parse request body into json: ${e.message}` }];
      }
      const record = { function: params.name, invocationType: type, payload, time: now(), result: 'accepted' };
      invocations.push(record);
      const p = record.payload || {};
      if (params.name === 'audio-upload-to-s3') copyRecording(p, record);
      else if (params.name === REPORT_FUNCTION || (p.requestId && p.reportKey)) buildReport(p, record);
      // Event invocations get 202 and no payload; RequestResponse gets 200 and the function's answer.
      return type === 'Event' ? [202, Buffer.alloc(0)] : [200, { status: 'accepted' }];
    },
    'GET /invocations': ({ query }) => [200, invocations.filter((i) => !query.get('function') || i.function === query.get('function'))],
    'POST /control/fail-next-report': ({ body }) => {
      failNextReport = body.errorMessage || 'report builder stand-in was asked to fail';
      return [200, { failNextReport }];
    },
  });
}

module.exports = { start, xlsx };
