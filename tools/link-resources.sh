#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes) and links the app's resources with theirs through Debian's aapt, which writes
# R.java and target/app.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
S=""; P=""
for a in target/aar/*.aar; do
  d=target/aars/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  # unzip exits 11 for a jar that holds nothing but META-INF (support-v4 is only a bundle)
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d target/classes -x "META-INF/*" || [ $? -eq 11 ]; }
done
for d in target/aars/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p target/generated-sources/r target/classes/com/android/tools
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  --auto-add-overlay --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/app.ap_
# Robolectric reads the linked resources and the manifest from here
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/classes/com/android/tools/test_config.properties
