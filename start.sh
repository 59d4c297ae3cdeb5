#!/bin/bash
# The app's start (see README): the stub backend as a process on 127.0.0.1, then the launcher
# activity under Robolectric, which prints the screen shown and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" server.StubServer "$port" --sample &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dzalmevik.baseUrl="http://127.0.0.1:$port/" -Dzalmevik.updateUrl="http://127.0.0.1:$port/update/update.txt"
