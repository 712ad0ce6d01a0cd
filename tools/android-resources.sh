#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, puts their classes on the class path,
# and links all resources with aapt (v1) into R.java + a resource APK.
# Usage: android-resources.sh <project dir> <build dir>
# Reads   <build dir>/aar-main.txt, <build dir>/aar-test.txt  (written by dependency:build-classpath)
# Writes  <build dir>/aars/<name>/          unpacked AARs
#         <build dir>/aar-classes/          classes of main AARs (classes.jar + libs/*.jar), also copied
#                                           into <build dir>/classes/ for javac, surefire and Robolectric
#         <build dir>/aar-test-classes/     classes of test-only AARs (e.g. androidx.test:monitor)
#         <build dir>/generated-sources/r/  R.java for the app package and every library package
#         <build dir>/resources.ap_         compiled resources + binary manifest (for Robolectric)
set -euo pipefail
P=$1; B=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$P/src/main/AndroidManifest.xml
RES=$P/src/main/res
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

unz() { # unz <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
# target/aars/<last group segment>-<artifactId>-<version>, e.g. lifecycle-runtime-1.1.1 (core-runtime-1.1.1 differs)
aardir() { echo "$B/aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"; }
list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }

rm -rf "$B/aars" "$B/aar-classes" "$B/aar-test-classes" "$B/generated-sources/r"
mkdir -p "$B/aars" "$B/aar-classes" "$B/classes" "$B/aar-test-classes" "$B/generated-sources/r"

S_ARGS=(); PKGS=()
mapfile -t MAIN < <(list "$B/aar-main.txt")
for aar in "${MAIN[@]}"; do
  d=$(aardir "$aar")
  unz "$aar" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$B/aar-classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$B/aar-classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ] && [[ " ${PKGS[*]} " != *" $pkg "* ]]; then PKGS+=("$pkg"); fi
done

# kotlinc must NOT see these classes through its -d dir (target/classes) - it then fails to
# resolve nested supertypes - so kotlinc gets aar-classes, javac/surefire get target/classes.
cp -r "$B/aar-classes/." "$B/classes/"

# test-only AARs: those in aar-test.txt that are not in aar-main.txt
while read -r aar; do
  printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar" && continue
  d=$(aardir "$aar")
  unz "$aar" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$B/aar-test-classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$B/aar-test-classes"; done
done < <(list "$B/aar-test.txt")

EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${S_ARGS[@]}" \
  -I "$FW" \
  -J "$B/generated-sources/r" \
  -F "$B/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
set +x
# aapt writes Manifest.java for the app's <permission>; the project keeps its own copy of that class.
rm -f "$B/generated-sources/r/com/garbelor/tourist/Manifest.java"
