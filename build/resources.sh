#!/usr/bin/env bash
# Android resources for the Maven build: unpacks each AAR (its classes.jar onto the class path, its res
# compiled by aapt2), then links them with the app's res into R classes and the apk Robolectric reads.
# Usage: resources.sh TARGET_DIR  (run by maven-antrun in generate-sources)
set -euo pipefail
T=$1; B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/aar-classes" "$T/classes" "$T/res" "$T/generated-sources/r"
pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/aar-classes" || [ $? -eq 11 ]; }
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/aar-classes" || true; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"; fi
    touch "$d/.done"
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
cp -ru "$T/aar-classes/." "$T/classes/"
# uk.co.chrisjenx.calligraphy ships no res, yet the code names its R
pkgs+=(uk.co.chrisjenx.calligraphy)
aapt2 compile --dir "$B/src/main/res" -o "$T/res/app.zip"
libs=(); for z in "$T"/res/*.zip; do [ "$(basename "$z")" = app.zip ] || libs+=(-R "$z"); done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt2 link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" --auto-add-overlay "${libs[@]}" -R "$T/res/app.zip" \
  "${assets[@]}" --java "$T/generated-sources/r" --stable-ids "$B/build/ids.txt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o "$T/resources.apk"
