#!/usr/bin/env bash
# Build step (Maven generate-sources): unpacks the library AARs, links the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and generates R.java.
# Usage: bash tools/android-resources.sh <project dir>
set -euo pipefail
cd "$1"
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    v=$d/res/values/values.xml
    if [ -f "$v" ]; then
      # aapt v1 links against an older framework (no android:lStar) and rejects <id name=""/>.
      sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$v"
    fi
    touch "$d/.done"
  fi
  out=$T/classes
  case "$n" in monitor-*|espresso-idling-resource-*) out=$T/test-classes ;; esac
  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
    touch "$d/.unpacked"
  fi
done
res=(); pkgs=()
for d in $T/aar/*/; do
  case "$d" in */monitor-*|*/espresso-idling-resource-*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obratra.android
PROPS
