#!/usr/bin/env bash
# Starts the control server stand-in (stubs/control_server.py) with the given command types queued,
# then the app in Robolectric, its host here, for SECONDS (README).
# Usage: [BROADCASTS=ACTION[=url],...] [OFFER=offer.json] bash start.sh [SECONDS [TYPE ...]]
set -u
cd "$(dirname "$0")"
seconds=${1:-60}
shift || true
port=${CONTROL_PORT:-8765}
mkdir -p stubs/out
python3 stubs/control_server.py "$port" ${OFFER:+--offer "$OFFER"} "$@" < /dev/null > stubs/out/server.log 2>&1 &
server=$!
sleep 1
kill -0 "$server" 2>/dev/null || { cat stubs/out/server.log; exit 1; }
trap 'kill $server 2>/dev/null' EXIT
export PATH="$PWD/stubs/bin:$PATH" LOGCAT_FILE="$PWD/target/app.log"
mvn -B test -Dtest=AppLauncher -Dlauncher.seconds="$seconds" -Dlauncher.controlUrl="http://127.0.0.1:$port" \
  -Dlauncher.broadcasts="${BROADCASTS:-}"
status=$?
echo "== control server stand-in (stubs/out/server.log) =="
cat stubs/out/server.log
exit $status
