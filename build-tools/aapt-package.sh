#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the support-library AARs that Maven copied to
# <build>/aar, puts their classes on the class path (<build>/classes; androidx.test's go to
# <build>/test-classes), and has Debian's aapt compile the app's resources with the libraries' into
# R classes (app and every library package that has resources) and the resource APK Robolectric loads.
# Usage: aapt-package.sh <basedir> <build-dir>
set -euo pipefail
base=$1; build=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r; out=$build/aar-unpacked
rm -rf "$gen" "$out"; mkdir -p "$gen" "$out" "$build/classes" "$build/test-classes"
res_args=(); packages=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  target=$build/classes
  case $name in androidx.test*) target=$build/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -I "$framework" \
  "${assets[@]}" -F "$build/resources.ap_"
