#!/bin/bash
# Builds the app and runs its tests with Prosody and the backend stand-in running on this machine.
cd "$(dirname "$0")/.."
build/services.sh start
mvn -B test "$@"
rc=$?
build/services.sh stop
exit $rc
