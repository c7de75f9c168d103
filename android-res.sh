#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after dependency:copy-dependencies has put every AAR
# in target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
#  1. unzip each AAR into a folder of the same name;
#  2. unzip its classes.jar (+ libs/*.jar) into target/classes; test-scope AARs into target/test-classes;
#  3. aapt: app res + all compile-scope AAR res (+ app assets) -> target/resources.ap_, and R.java for
#     the app package and for each library package whose classes reference their own R
#     (aapt writes every R with all ids, ~1 MB each, so don't make one for every AAR).
# usage: android-res.sh BUILD_DIR MANIFEST APP_RES APP_ASSETS FRAMEWORK_RES_APK
set -euo pipefail
B=$1 MANIFEST=$2 APP_RES=$3 APP_ASSETS=$4 FW=$5
S=() A=()
if [ -d "$APP_ASSETS" ]; then A=(-A "$APP_ASSETS"); fi
: > "$B/aar/r-patterns.txt"
for a in $(find "$B/aar" -name '*.aar' | sort); do
  d=${a%.aar}
  case $a in "$B/aar/test/"*) out=$B/test-classes ;; *) out=$B/classes ;; esac
  rm -rf "$d" && unzip -qo "$a" -d "$d" && mkdir -p "$out"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -d "$d/res" ] && [ "$out" = "$B/classes" ]; then S+=(-S "$d/res"); fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 | tr . / | sed 's|$|/R$|' >> "$B/aar/r-patterns.txt"
done
P=$(for j in $(find "$B/aar" -name classes.jar); do unzip -p "$j"; done \
    | { grep -aoF -f "$B/aar/r-patterns.txt" || true; } | sort -u | sed 's|/R\$$||; s|/|.|g' | paste -sd:)
P=${P:+$P:}nl.regentmobile.demtech  # two files of the app use this package's R
mkdir -p "$B/generated-sources/r"
# Several -S: the last is the base, the others overlays, and the FIRST wins: app res first.
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$APP_RES" "${S[@]}" "${A[@]}" -I "$FW" \
  -F "$B/resources.ap_" -m -J "$B/generated-sources/r" --extra-packages "$P"
