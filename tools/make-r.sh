#!/usr/bin/env bash
# Makes R (the app's, and one for each AAR package that has resources) and the resource package
# that Robolectric reads, with Debian's aapt. The app's res comes first and wins.
# Usage: make-r.sh <project dir> <unpacked AARs dir> <R source dir> <framework-res.apk> <output .ap_>
set -euo pipefail
base=$1 aars=$2 out=$3 framework=$4 apk=$5
res=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" -J "$out" -F "$apk" --extra-packages "$extra"
