#!/usr/bin/env bash
# Builds and tests the app with its servers on this machine: installs the Debian packages the build
# needs when missing, starts the Parse server and the account-server stand-in, runs
# `mvn test` with the given arguments, then stops both servers.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
stop() {
    bash server/parse/run.sh stop
    [ -f /tmp/brewmaster-account.pid ] && kill "$(cat /tmp/brewmaster-account.pid)" 2>/dev/null || true
    rm -f /tmp/brewmaster-account.pid
}
trap stop EXIT
bash server/parse/run.sh start
mkdir -p target/account-server
nohup java stubs/server/AccountServer.java 8765 target/account-server > target/account-server.log 2>&1 &
echo $! > /tmp/brewmaster-account.pid
mvn -B test "$@"
