#!/usr/bin/env bash
# Build step: puts the unpacked AARs' classes on the class path (target/classes), runs Debian's aapt over
# src/main/res and every AAR's res to make R for the app and each library package, and writes
# Robolectric's test_config.properties with absolute paths.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
res_args=(); pkgs=(); asset_args=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
for dir in "$aars"/*/; do
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip answers 11 for a jar that holds nothing but META-INF
    [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || [ $? = 11 ]
  done
  # a library's assets (e.g. the date picker's font) are merged into the app's, as an Android build does
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_args+=(-A "$dir/assets"); fi
  # the old support libraries are there for Glide 3's classes only; their resources clash with AndroidX
  case "$dir" in */com.android.support.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" "${asset_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dalvotix.patient
PROPS
