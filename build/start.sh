#!/bin/bash
# Starts the app: the launcher activity under Robolectric (the host), with Prosody and the backend stand-in
# running; prints what the first screen shows and saves a screenshot to target/start.png.
cd "$(dirname "$0")/.."
build/services.sh start
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
rc=$?
build/services.sh stop
exit $rc
