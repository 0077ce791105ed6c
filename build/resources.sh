#!/bin/sh
# Unpacks each AAR, puts its classes into the build's classes folder and compiles all resources with aapt
# into R.java (generated-sources/r) and resources.ap_; then prints the sources the pom still excludes.
set -e
t="${1:-target}"
res="-S src/main/res"
pkgs=""
for a in "$t"/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && mkdir -p "$d" "$t/classes" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
excluded=$(sed -n 's/.*<exclude>\(.*\)<\/exclude>.*/\1/p' pom.xml)
if [ -n "$excluded" ]; then
  echo "Sources still excluded from the build ($(echo "$excluded" | wc -l)):"
  echo "$excluded" | sed 's/^/  /'
else
  echo "No source is excluded from the build."
fi
