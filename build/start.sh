#!/bin/bash
# Starts the app: the launcher activity under Robolectric (the host), with Prosody and the backend stand-in
# running; prints what the first screen shows and saves a screenshot to target/start.png.
cd "$(dirname "$0")/.."
if grep -q '<testExclude>in/quasafen/AppHost.java</testExclude>' pom.xml; then
  echo "The launcher does not compile yet: the pom still excludes these sources:"
  sed -n 's/.*<exclude>\(.*\)<\/exclude>.*/  \1/p' pom.xml
  exit 1
fi
build/services.sh start
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
rc=$?
build/services.sh stop
exit $rc
