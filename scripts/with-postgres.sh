#!/usr/bin/env bash
# Runs the given command against a throwaway PostgreSQL server on 127.0.0.1, which it starts
# first (installing Debian's postgresql package where it is missing) and stops on exit.
# Usage: scripts/with-postgres.sh COMMAND [ARG...]
set -euo pipefail

pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(pg_bin)" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin=$(pg_bin)
port=${PGPORT:-55432}
dir=$(mktemp -d)
as_server() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$dir"

as_server "$bin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
trap 'as_server "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null || true; rm -rf "$dir"' EXIT
as_server "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $port -k $dir" start >/dev/null

export DB_URL="jdbc:postgresql://127.0.0.1:$port/postgres" DB_USER=postgres DB_PASSWORD=
"$@"
