#!/usr/bin/env bash
# Installs the stand-ins of stubs/ (npm) and starts them in the background unless they already answer;
# their log is stubs/.data/stubs.log.
set -euo pipefail
cd "$(dirname "$0")/../stubs"

if ! curl -s -o /dev/null http://localhost:4601/; then
    [ -d node_modules ] || npm ci --no-audit --no-fund
    mkdir -p .data
    nohup node start.js > .data/stubs.log 2>&1 &
    for _ in $(seq 1 30); do
        curl -s -o /dev/null http://localhost:4601/ && break
        sleep 1
    done
fi
