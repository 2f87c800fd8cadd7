// Stand-in for the medicine service. Search really searches medicines.json; dosage recommendation and
// prescription extraction, which no served package does, answer plainly from their input (the list's own
// dosage where the medicine is in it). GET /api/v1/drugs/dosage/prefetch reads back the names prefetched.
const { serve } = require('./routes');
const MEDICINES = require('./medicines.json');

const prefetched = new Set();
const find = (name) => MEDICINES.find((m) => m.name.toLowerCase() === String(name).toLowerCase());

function start(port = Number(process.env.MEDICINE_PORT || 4602)) {
  return serve('Medicine service', port, {
    'GET /api/v1/drugs/search': ({ body: b, query: q }) => {
      const text = (q.get('query') || '').toLowerCase();
      const limit = Number(q.get('limit') || 10);
      const hits = MEDICINES.filter((m) => m.name.toLowerCase().includes(text) || m.composition.toLowerCase().includes(text));
      return [200, { data: hits.slice(0, limit) }];
    },
    'POST /api/v1/drugs/dosage/prefetch': ({ body: b }) => {
      (b.medications || []).forEach((m) => prefetched.add(m));
      return [200, { data: { prefetched: prefetched.size } }];
    },
    'POST /api/v1/drugs/dosage/recommendation': ({ body: b }) => [200, {
      data: (b.medications || []).map((name) => {
        const known = find(name);
        return {
          medicineName: name,
          composition: known ? known.composition : null,
          productForm: known ? known.product_form : null,
          dosage: known ? known.dosage : null,
          frequency: known ? known.frequency : null,
          doseSchedule: known ? known.dose_schedule : null,
          preference: known ? known.preference : null,
          duration: known ? known.duration : null,
          foundInDatabase: Boolean(known),
          needsVerification: !known,
        };
      }),
    }],
    'GET /api/v1/drugs/dosage/prefetch': () => [200, { data: [...prefetched] }],
    'GET /api/v1/drugs/dosage/health': () => [200, { status: 'ok' }],
    'POST /api/v1/prescriptions/extract': ({ body: b }) => {
      const files = b.file_urls || [];
      if (files.length === 0) return [400, { error: { code: 'NO_FILES', message: 'Provide at least one of file_urls or files.' } }];
      return [200, { data: { reference: b.reference || null, files: files.length, medicines: [] } }];
    },
  });
}

module.exports = { start };
