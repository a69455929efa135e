#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and runs Debian's
# aapt over the app's and the libraries' resources: R classes for com.dradenia.justice,
# com.dradenia.syndeca and the libraries, and target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r target/aar-unpacked
overlays=()
packages=com.dradenia.syndeca
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar-unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  # Test libraries (Robolectric's androidx.test) go on the test class path only.
  case "$name" in androidx.test.*) dest=target/test-classes ;; *) dest=target/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qqo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: the jar holds only META-INF
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    overlays+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$packages" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dradenia.justice
PROPS
