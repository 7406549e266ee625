#!/bin/sh
# R classes and the resource table for the app and every AAR with resources, built with Debian's aapt
# (-I Debian's framework-res.apk). Called by the pom's antrun step after the AARs are unzipped into
# $2/aar/<name>/. Writes $2/r-gen (R.java), $2/res.ap_ and Robolectric's test_config.properties.
set -e
base="$1"; out="$2"
rm -rf "$out/r-res" "$out/r-gen" && mkdir -p "$out/r-res" "$out/r-gen"
PK=""; S=""
for d in "$out"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "$out/r-res/$n"; S="$S -S $out/r-res/$n"
  # aapt 1 knows neither the aapt2 shorthand <id name=".."/> nor android:lStar (API 31)
  find "$out/r-res/$n" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
done
[ -d "$base/src/main/res" ] && S="-S $base/src/main/res $S"
aapt package -f -m --non-constant-id --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk $S -J "$out/r-gen" --extra-packages "${PK#:}" -F "$out/res.ap_"
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/res.ap_
android_custom_package=nl.zenrolor.voicepilot
PROPS
