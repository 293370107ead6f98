#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path and links
# their resources with the app's through Debian's aapt2, for compiling and for Robolectric.
# Usage: tools/link-resources.sh FRAMEWORK_RES_APK   (run from the project folder)
set -euo pipefail
framework=$1
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
aars=target/aar
gen=target/generated-sources/r
flat=target/aapt2
mkdir -p target/classes target/test-classes/com/android/tools "$gen" "$flat"
res_args=() packages=()
for file in "$aars"/*.aar; do
  name=$(basename "$file" .aar)
  aar=$aars/$name/
  [ "$file" -nt "$aar" ] && rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  # Robolectric's AARs are needed by the tests alone.
  classes=target/classes
  case $name in monitor|espresso-idling-resource) classes=target/test-classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
  done
  [ "$classes" = target/test-classes ] && continue
  if [ -d "$aar"res ]; then
    # android:lStar (API 31) is unknown to the framework resources (API 29) that aapt2 links against.
    find "$aar"res -name '*.xml' -print0 | xargs -0 sed -i -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'
    "$aapt2" compile --dir "$aar"res -o "$flat/$name.zip"
    res_args+=(-R "$flat/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
"$aapt2" compile --dir src/main/res -o "$flat/app.zip"
"$aapt2" link -o target/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${res_args[@]}" -R "$flat/app.zip" --auto-add-overlay --java "$gen" --extra-packages "$extra"
# The app's own R is the committed one, with its ids pinned by res/values/public.xml.
rm -f "$gen"/com/talrazo/android/agent/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.talrazo.android.agent
PROPS
