#!/usr/bin/env bash
# Run by Maven in generate-sources: installs Capacitor's npm packages when they are missing,
# unpacks the AARs that Maven copied to target/android/aar, puts their classes on the class path
# (target/classes), links the app's, Capacitor's and the AARs' resources with Debian's aapt (R
# classes for the libraries, resources.ap_), merges the assets with Capacitor's native-bridge.js,
# and tells Robolectric where all of it is.
set -eu
cd "$(dirname "$0")"
out=target/android
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$out/aars" "$out/r" "$out/assets"
mkdir -p "$out/r" "$out/aars" target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  [ -d "$dir/res" ] || continue
  # Android 10's aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
  grep -rlE '<id name=|android:lStar' "$dir/res" | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'
  res+=(-S "$dir/res")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # The sources hold androidx.viewpager's R already.
  if [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cp -r src/main/assets "$out/assets"
cp "$capacitor/assets/native-bridge.js" "$out/assets/"
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.torrerio.app
CONFIG
