#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it when it isn't running, and
# creates the service's databases (onerx, and onerx_test for the tests) with its user.
set -euo pipefail

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS onerx;
CREATE DATABASE IF NOT EXISTS onerx_test;
CREATE USER IF NOT EXISTS 'onerx'@'localhost' IDENTIFIED BY 'onerx';
CREATE USER IF NOT EXISTS 'onerx'@'127.0.0.1' IDENTIFIED BY 'onerx';
GRANT ALL ON onerx.* TO 'onerx'@'localhost';
GRANT ALL ON onerx.* TO 'onerx'@'127.0.0.1';
GRANT ALL ON onerx_test.* TO 'onerx'@'localhost';
GRANT ALL ON onerx_test.* TO 'onerx'@'127.0.0.1';
SQL
