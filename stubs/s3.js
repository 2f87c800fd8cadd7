// S3 on this machine: the npm package s3rver, with the buckets that the service's settings name.
const S3rver = require('s3rver');
const path = require('path');

const BUCKETS = ['onerx-files', 'onerx-cdn', 'onerx-reports', 'onerx-transcriptions'];

function start(port = Number(process.env.S3_PORT || 4568)) {
  return new S3rver({
    port,
    address: '127.0.0.1',
    silent: true,
    directory: path.join(__dirname, '.data', 's3'),
    configureBuckets: BUCKETS.map((name) => ({ name })),
  }).run().then(() => console.log(`S3 (s3rver) on http://localhost:${port}`));
}

module.exports = { start };
