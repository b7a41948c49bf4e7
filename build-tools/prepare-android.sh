#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources.
#   1. unzip classes.jar (+ libs/*.jar) of every AAR copied by maven-dependency-plugin
#      main-scope AARs -> target/classes, test-scope AARs -> target/test-classes
#   2. builds the manifest for the test apk (+ ui-test-manifest activity)
#   3. aapt (v1, Debian) packages app res + library res into target/fallen.ap_
#      and writes R.java for the app package and every library package
#   4. javac compiles the R classes into target/classes (Kotlin then sees them)
set -euo pipefail
BASE=$1; T=$2; JH=$3; FW=$4
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk not found at $FW (apt-get install -y android-framework-res)" >&2; exit 1; }

EX=$T/aar-x              # exploded AARs
mkdir -p "$EX" "$T/classes" "$T/test-classes"

# ---- 1. explode AARs (only those newer than their stamp) and merge classes ----
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$EX/$scope/$n
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ] || [ ! -f "$dest/.aars-$scope" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
      touch "$d/.done"
    fi
  done
  touch "$dest/.aars-$scope"
done

# ---- 2. manifest for the test apk: app manifest + <activity> elements of compose ui-test-manifest
#      (e.g. ui-test-manifest's androidx.activity.ComponentActivity for createComposeRule()).
#      Robolectric's binary mode reads activities from the apk's manifest.
MAN=$T/test-manifest/AndroidManifest.xml   # aapt v1 insists on this file name
mkdir -p "$T/test-manifest"
: > "$T/test-activities.xml"
for m in "$EX"/test/*ui-test-manifest*/AndroidManifest.xml; do   # only this one: others reference their own styles
  [ -f "$m" ] || continue
  awk '/<activity([ \t>]|$)/ {f=1; st=1}
       f {print}
       f && st && />/ {st=0; if ($0 ~ /\/>[ \t]*$/) {f=0; next}}
       f && !st && /<\/activity>/ {f=0}' "$m" >> "$T/test-activities.xml"
done
awk -v f="$T/test-activities.xml" '/<\/application>/ {while ((getline l < f) > 0) print l} {print}' \
  "$BASE/src/main/AndroidManifest.xml" > "$MAN"

# ---- 3. resources (app + library res, one aapt v1 run) ----
RES=(); PKGS=()
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for d in "$EX"/main/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    # android:lStar is API 31; Debian's framework-res.apk is API 29 -> drop the reference
    { grep -rl 'android:lStar' "$T/aar-res/$n" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    # AAPT2-only shorthand <id name="x"/> -> aapt v1 <item type="id" name="x"/>
    { grep -rl '<id ' "$T/aar-res/$n" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    RES+=(-S "$T/aar-res/$n")
  fi
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAN" \
  -S "$BASE/src/main/res" "${RES[@]}" \
  -I "$FW" \
  -F "$T/fallen.ap_" -J "$GEN" --output-text-symbols "$T" \
  "${EXTRA[@]}"

# ---- 4. compile R classes ----
find "$GEN" -name R.java > "$T/r-sources.txt"
"$JH/bin/javac" -nowarn -encoding UTF-8 --release 11 -d "$T/classes" @"$T/r-sources.txt"
echo "prepare-android: $(ls "$T"/aars/main/*.aar | wc -l) main AARs, $(ls "$T"/aars/test/*.aar 2>/dev/null | wc -l) test AARs, ${#PKGS[@]} library R packages, apk $(stat -c %s "$T/fallen.ap_") bytes"
