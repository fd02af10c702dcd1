#!/usr/bin/env bash
# Unpacks the AndroidX and Material AARs that Maven copied into target/aars (classes into the
# class paths, resources beside them) and compiles the app's resources with Debian's aapt.
# aapt writes R classes for the library packages only; the app keeps its own R.java, whose
# ids src/main/res/values/public.xml pins.
set -euo pipefail
target="$1"
android_jar="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

res_args=()
packages=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  out="${aar%.aar}"
  rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
  if [ "$(dirname "$aar")" = "$aars/test" ]; then dest="$target/test-classes"; else dest="$target/classes"; fi
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest"
  if [ "$dest" = "$target/classes" ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done

extra="$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.appcompat' | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$android_jar" \
  -F "$target/app.ap_" \
  -J "$gen" \
  --custom-package androidx.appcompat --extra-packages "$extra"
