#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = ${project.basedir}).
# 1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}
# 2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by extracting it into
#    target/classes (main AARs) or target/test-classes (test-only AARs)
# 3. runs Debian's aapt over the app's res/ plus every AAR's res/ (app first, AARs as overlays),
#    writing R.java (app + library packages) and a resource APK for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/unpacked" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/r" "$T/aapt" "$T/classes" "$T/test-classes"

res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ "$dest" != "$T/classes" ]; then continue; fi   # test-only AARs (androidx.test): classes only
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then                  # library code references <its package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/aapt/resources.ap_"
