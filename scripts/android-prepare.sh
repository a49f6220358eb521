#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs onto the class paths,
# compiles src/main/res with Debian's aapt and makes the libraries' R classes, and writes the
# Robolectric test config. The app's own R.java (src/main/java) stays; its ids are checked here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" && mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/lstar/res/values"

unpack() { # aar, class output dir
  local name; name=$(basename "$1" .aar); local d="$T/aar-x/$name"
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done

# aapt v1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31).
res_args=(); pkgs=()
for a in "$T"/aar/main/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  [ -d "$d/res" ] || continue
  { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
cat > "$T/lstar/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$T/lstar/res/values/attrs.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar/lstar.apk"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -I "$T/lstar/lstar.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The first commit's R.java is the app's R: the generated one must agree with it, then goes.
gen="$T/generated-sources/r/ru/dratelin/vpn/R.java"
ids() { grep -o 'int [A-Za-z_]* *= *0x[0-9a-f]*' "$1" | sed 's/ //g' | sort; }
missing=$(comm -23 <(ids src/main/java/ru/dratelin/vpn/R.java) <(ids "$gen"))
[ -z "$missing" ] || { echo "resource ids differ from R.java: $missing" >&2; exit 1; }
rm "$gen"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.dratelin.vpn
X
