#!/bin/sh
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes on the class path, compiles all
# resources with Debian's aapt (v1) into R.java files + resources.ap_, and tells Robolectric where the
# resources are.
# usage: android-prep.sh TARGET_DIR APP_PACKAGE EXTRA_R_PACKAGES(colon-separated)
set -eu
T=$1; APP_PKG=$2; EXTRA=$3
B=$(cd "$T/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S $B/src/main/res"; PKGS=$EXTRA
unpack() { # $1=aar $2=dir that receives the classes of classes.jar and libs/*.jar
  d="$T/aar/x/$(basename "$1" .aar)"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi  # keeps META-INF/*.kotlin_module: kotlinc needs it
  done
  return 0
}
for f in "$T"/aar/main/*.aar; do
  unpack "$f" "$T/classes"
  d="$T/aar/x/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=../> and a format on an android: attr in a styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # aapt v1 has no forward references to ids
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
ASSETS=""; [ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
for f in "$T"/aar/test/*.aar; do # test-only AARs: classes only
  [ -f "$T/aar/main/$(basename "$f")" ] || unpack "$f" "$T/aar-test-classes"
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" $RES $ASSETS \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOP
