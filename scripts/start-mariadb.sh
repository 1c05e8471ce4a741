#!/usr/bin/env bash
# Installs (if needed) and starts Debian's MariaDB on localhost:3306, with root@localhost
# accepting the password 'secret' over TCP, as both programs log in. Safe to run again.
set -euo pipefail

answers() {
    mariadb --protocol=TCP -h localhost -P 3306 -uroot -psecret --connect-timeout=2 -e 'SELECT 1' >/dev/null 2>&1
}

if ! command -v mariadbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! answers; then
    if ! mariadb-admin --connect-timeout=2 ping >/dev/null 2>&1; then
        (mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
        for _ in $(seq 60); do
            mariadb-admin --connect-timeout=2 ping >/dev/null 2>&1 && break
            sleep 1
        done
    fi
    # Keeps the socket login for root on this machine and adds the password the programs use.
    mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('secret')"
fi

answers
