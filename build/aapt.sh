#!/bin/bash
# Links src/main/res with the res/ of every unpacked AAR (target/aar/*) using aapt v1 against the
# API 29 framework, writes R.java for the app and for each library package, the binary resource
# APK that Robolectric loads, and test_config.properties that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# unpack each AAR once: target/aar-files/<group>.<artifact>.aar -> target/aar/<group>.<artifact>/
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ "$d/.unpacked" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qq -o "$f" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || [ $? -eq 11 ]  # 11: some absent
  # its classes (and libs/*.jar) go to target/classes, on every compile/test/exec class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || [ $? -eq 11 ]
  done
  touch "$d/.unpacked"
done

S_ARGS=(); PKGS=()
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ -n "$pkg" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$T/aar-res/$name"
  # API 29 framework: drop folders for API 30+ (Robolectric then uses the base ones) ...
  find "$T/aar-res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  # ... and turn the API 31 attribute android:lStar into a library attribute with the same R name.
  { grep -rl 'android:lStar' "$T/aar-res/$name" || true; } | xargs -r sed -i 's/android:lStar/android_lStar/g; s/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/g'
  # aapt v1 predates the <id name=".."/> shorthand
  { grep -rl '<id name=' "$T/aar-res/$name" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  # aapt v1 refuses a format given again for a framework attribute, and a forward @id reference
  { grep -rl '<attr format="[a-z|]*" name="android:' "$T/aar-res/$name" || true; } | xargs -r sed -i 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g'
  find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  S_ARGS+=(-S "$T/aar-res/$name")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# assets: src/main/assets plus the sound fonts the code loads, taken from Debian's packages at build time
SF2=/usr/share/sounds/sf2
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
mkdir -p "$T/assets/large_sound_font" "$T/assets/LoopLibrary/banks" "$T/assets/sound_font"
ln -sf "$SF2/FluidR3_GM.sf2" "$T/assets/large_sound_font/FluidR3_GM.sf2"
ln -sf "$SF2/TimGM6mb.sf2" "$T/assets/LoopLibrary/banks/SCAcoustic.sf2"
ln -sf "$SF2/TimGM6mb.sf2" "$T/assets/LoopLibrary/banks/SCSynth.sf2"
ln -sf "$SF2/TimGM6mb.sf2" "$T/assets/sound_font/timgm6mb.sf2"
# the Basic Pitch model is not to be had: a placeholder the TensorFlow Lite stand-in takes without reading
mkdir -p "$T/assets/basic_pitch"
echo "placeholder for the Basic Pitch model" > "$T/assets/basic_pitch/nmp.tflite"

aapt package -f -m --auto-add-overlay --no-version-vectors -0 sf2 -0 tflite -A "$T/assets" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

ABS=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$T/resources.ap_
android_custom_package=com.sc.scorecreator
PROPS
