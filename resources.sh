#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt2: unpacks the AARs that Maven copied
# to target/aar, puts their classes on the class paths, compiles and links every res/ folder into
# target/resources.ap_ with R.java for the app and each library, and tells Robolectric where the
# result is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=com.talvenix.polyglotitalian
mkdir -p "$T/aar-x" "$T/res" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

zips=() packages=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    classes="$T/classes"; [ "$scope" = test ] && classes="$T/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  [ "$scope" = test ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$T/res/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
    zips+=(-R "$T/res/$name.zip")
    packages+=("$pkg")
  fi
done

rm -f "$T/res/app.zip"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"

# Resource ids that app/settings/*Ids.java name, kept at the numbers those classes held
cat > "$T/stable-ids.txt" <<IDS
$PKG:attr/parentBackgroundColor = 0x7f040108
$PKG:id/prefs_container = 0x7f0900c1
$PKG:id/settings_container = 0x7f0901a1
$PKG:layout/activity_sync_settings = 0x7f0c001d
$PKG:layout/activity_preferences = 0x7f0c0021
$PKG:xml/sync_settings = 0x7f15002b
IDS

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$T/generated-sources/r"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o "$T/resources.ap_" \
  --java "$T/generated-sources/r" --extra-packages "$extra" --stable-ids "$T/stable-ids.txt" \
  --auto-add-overlay -A src/main/assets "${zips[@]}" -R "$T/res/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
