#!/usr/bin/env bash
# Starts the service on http://localhost:8080 (API under /api/1rx, pages under /app), after MariaDB and the
# stand-ins of stubs/.
set -euo pipefail
cd "$(dirname "$0")"

bash .ci/mariadb.sh
bash .ci/stubs.sh
mvn -B -q install -DskipTests
exec java -jar 001_onerx/target/onerx-service-1.0.0-SNAPSHOT.jar "$@"
