#!/usr/bin/env bash
# Unzips the support library AARs onto the class paths and compiles the app's resources with
# theirs into R (for com.plus.fb and each library package) and the resource APK Robolectric reads.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/aar" "$target/classes" "$target/test-libs" "$target/generated-sources/r"
unpack() { # folder of AARs, class folder
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aar/$(basename "$f" .aar)"
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-libs"
res=() pkgs=""
for f in "$target/aars/main"/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$pkgs" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
