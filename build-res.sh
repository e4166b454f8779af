#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts each AAR's classes on the class path,
# compiles the app's resources with the libraries' ones into target/resources.ap_ with Debian's
# aapt, writes R for each library package that reads its own R, and tells Robolectric where the
# manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"; mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$f")" ] && continue
    d=$T/aar/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$out"; done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 10 takes no <id name="x"/> in values files
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
done
# lStar (API 31) is missing from Debian's API-29 framework-res: a tiny apk declares it
mkdir -p "$T/lstar/res/values"
printf '<manifest package="android"/>\n' > "$T/lstar/AndroidManifest.xml"
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar/lstar.apk"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -I "$T/lstar/lstar.apk" --extra-packages "$extra" -F "$T/resources.ap_" -J "$T/generated-sources/aapt" 2>&1 \
  | grep -v '^ResourceType W' || true
[ -s "$T/resources.ap_" ]
# the first commit's R.java is the app's R
rm -f "$T/generated-sources/aapt/com/dralemex/app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dralemex.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
