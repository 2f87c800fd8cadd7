// Stand-in for the scheduler service: keeps each vendor's pool of doctors and, per prescription, offers it
// to free doctors, lets one of them block it, holds it, releases the doctor and offers it again.
const { serve } = require('./routes');

const vendors = new Map(); // vendor id -> { settings, doctors: Map(doctor id -> busy prescription id or null), next }
const prescriptions = new Map(); // prescription id -> { vendor, offered: [], doctor: null, held: false }

const ok = (data) => [200, { data }];
const fail = (status, message) => [status, { error: { code: String(status), message } }];

function vendorOf(id) {
  if (!vendors.has(id)) {
    vendors.set(id, { settings: { concurrent_doctors: 1 }, doctors: new Map(), next: 0 });
  }
  return vendors.get(id);
}

// Picks up to concurrent_doctors free doctors, round robin, leaving out the ones named.
function pick(vendorId, prescriptionId, leaveOut) {
  const vendor = vendorOf(vendorId);
  const free = [...vendor.doctors.entries()].filter(([id, busy]) => !busy && !leaveOut.includes(id)).map(([id]) => id);
  const count = Math.max(1, vendor.settings.concurrent_doctors || 1);
  const picked = [];
  for (let i = 0; i < free.length && picked.length < count; i++) {
    picked.push(free[(vendor.next + i) % free.length]);
  }
  vendor.next += 1;
  prescriptions.set(prescriptionId, { vendor: vendorId, offered: picked, doctor: null, held: false });
  return picked;
}

function start(port = Number(process.env.SCHEDULER_PORT || 4601)) {
  return serve('Scheduler', port, {
    'POST /vendors': ({ body: b }) => {
      if (vendors.has(b.vendor)) return fail(400, `Vendor ${b.vendor} already exists.`);
      const vendor = vendorOf(b.vendor);
      vendor.settings = b;
      (b.doctors || []).forEach((d) => vendor.doctors.set(d, null));
      return ok({ message: `Vendor ${b.vendor} added.` });
    },
    'PUT /vendors': ({ body: b }) => {
      if (!vendors.has(b.vendor_id)) return fail(404, `Vendor ${b.vendor_id} not found.`);
      Object.assign(vendors.get(b.vendor_id).settings, b);
      return ok({ message: `Vendor ${b.vendor_id} updated.` });
    },
    // Not a route of the real scheduler: shows a vendor's pool (doctor id -> prescription it is busy with, or null)
    // and the prescriptions offered in it, so a run can see what the service changed.
    'GET /vendors/{id}': ({ params }) => {
      if (!vendors.has(params.id)) return fail(404, `Vendor ${params.id} not found.`);
      const vendor = vendors.get(params.id);
      const offered = [...prescriptions.entries()].filter(([, rx]) => rx.vendor === params.id);
      return ok({ settings: vendor.settings, doctors: Object.fromEntries(vendor.doctors), prescriptions: Object.fromEntries(offered) });
    },
    'POST /doctors': ({ body: b }) => {
      vendorOf(b.vendor_id).doctors.set(b.id, null);
      return ok({ message: `Doctor ${b.id} added to ${b.vendor_id}.` });
    },
    'DELETE /doctors': ({ body: b }) => {
      if (!vendorOf(b.vendor_id).doctors.delete(b.id)) return ok({ message: `Doctor ${b.id} was not in ${b.vendor_id}.` });
      return ok({ message: `Doctor ${b.id} removed from ${b.vendor_id}.` });
    },
    'POST /prescriptions/assign': ({ body: b }) => ok({ doctor_ids: pick(b.vendor_id, b.prescription_id, []) }),
    'POST /prescriptions/reassign': ({ body: b }) => {
      const before = prescriptions.get(b.prescription_id);
      return ok({ doctor_ids: pick(b.vendor_id, b.prescription_id, before ? before.offered : []) });
    },
    'POST /doctors/block': ({ body: b }) => {
      const rx = prescriptions.get(b.prescription_id);
      if (!rx) return fail(404, `No doctors blocked for ${b.prescription_id}.`);
      if (rx.doctor && rx.doctor !== b.block_doctor_id) return fail(400, `${b.prescription_id} is taken.`);
      rx.doctor = b.block_doctor_id;
      vendorOf(b.vendor_id).doctors.set(b.block_doctor_id, b.prescription_id);
      return ok({ message: `Doctor ${b.block_doctor_id} blocked for ${b.prescription_id}.` });
    },
    'POST /prescriptions/hold': ({ body: b }) => {
      const rx = prescriptions.get(b.prescription_id);
      if (!rx) return fail(404, `Prescription ${b.prescription_id} not found.`);
      rx.held = true;
      return ok({ message: `Prescription ${b.prescription_id} on hold.` });
    },
    'POST /doctors/release': ({ body: b }) => {
      const doctors = vendorOf(b.vendor_id).doctors;
      if (!doctors.has(b.doctor_id)) return fail(404, `Doctor ${b.doctor_id} is not in ${b.vendor_id}.`);
      doctors.set(b.doctor_id, null);
      return ok({ message: `Doctor ${b.doctor_id} released after ${b.prescription_id}.` });
    },
  });
}

module.exports = { start };
