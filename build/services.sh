#!/bin/bash
# Starts what the app talks to, on this machine: Prosody (XMPP) and the backend stand-in in stubs/backend.
# Usage: build/services.sh start|stop
dir=/tmp/quasafen-services
case "$1" in
start)
  "$0" stop
  pkill -f '/usr/bin/prosody' 2>/dev/null  # a Prosody started elsewhere (e.g. by the package) holds port 5222
  rm -rf "$dir" && mkdir -p "$dir/data"
  sed "s#@DIR@#$dir#g" build/prosody.cfg.lua > "$dir/prosody.cfg.lua"
  chown -R prosody:prosody "$dir"
  runuser -u prosody -- prosody --config "$dir/prosody.cfg.lua" > "$dir/prosody.out" 2>&1 &
  if [ -d stubs/backend ]; then
    mkdir -p "$dir/backend"
    mvn -q -B dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$dir/lib" > "$dir/mvn.log" 2>&1
    javac -cp "$dir/lib/*" -d "$dir/backend" $(find stubs/backend -name '*.java')
    java -cp "$dir/backend:$dir/lib/*" Backend "$dir/prosody.cfg.lua" 8086 > "$dir/backend.log" 2>&1 &
    echo $! > "$dir/backend.pid"
  fi
  for i in $(seq 1 50); do
    (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break
    sleep 0.2
  done
  ;;
stop)
  for p in "$dir/backend.pid" "$dir/prosody.pid"; do
    [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null && rm -f "$p"
  done
  sleep 0.5
  ;;
esac
exit 0
