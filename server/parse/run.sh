#!/usr/bin/env bash
# Starts or stops the Parse server that the app syncs with: PostgreSQL (as user postgres) and
# parse-server, both on 127.0.0.1. Installs what is missing on first use.
#   bash server/parse/run.sh start | stop
set -euo pipefail
cd "$(dirname "$0")"
pg=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
data=/tmp/brewmaster-pg
case "${1:-}" in
start)
    if [ -z "$pg" ]; then
        apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
        pg=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
    fi
    [ -d node_modules/parse-server ] || npm ci --no-audit --no-fund >/dev/null
    if [ ! -f $data/PG_VERSION ]; then
        mkdir -p $data && chown postgres $data
        su postgres -c "$pg/initdb -D $data -A trust -U postgres" >/dev/null
    fi
    su postgres -c "$pg/pg_ctl -D $data -o '-p 5433 -k /tmp -c listen_addresses=127.0.0.1' -l $data/log -w start" >/dev/null
    psql -h 127.0.0.1 -p 5433 -U postgres -tc "select 1 from pg_roles where rolname='parse'" | grep -q 1 ||
        psql -h 127.0.0.1 -p 5433 -U postgres -qc "create user parse password 'parse' createdb" -c "create database parse owner parse"
    nohup node_modules/.bin/parse-server config.json > /tmp/brewmaster-parse.log 2>&1 &
    echo $! > /tmp/brewmaster-parse.pid
    for _ in $(seq 60); do
        curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
        sleep 0.5
    done
    echo "parse-server did not start: see /tmp/brewmaster-parse.log" >&2; exit 1 ;;
stop)
    [ -f /tmp/brewmaster-parse.pid ] && kill "$(cat /tmp/brewmaster-parse.pid)" 2>/dev/null || true
    rm -f /tmp/brewmaster-parse.pid
    [ -n "$pg" ] && [ -f $data/postmaster.pid ] && su postgres -c "$pg/pg_ctl -D $data -m fast stop" >/dev/null || true ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
