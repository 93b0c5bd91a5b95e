#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars, puts their classes on the class
# path, and makes R and the resource package with aapt (Robolectric reads them through
# test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK="$1"
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S src/main/res)
PACKAGES=()
for AAR in "$T"/aars/*/*.aar; do
    DIR="${AAR%.aar}"
    rm -rf "$DIR" && mkdir -p "$DIR" && unzip -q -o "$AAR" -d "$DIR"
    case "$AAR" in
        */monitor-aar/*|*/espresso-idling-resource-aar/*) CLASSES="$T/test-classes" ;;
        *) CLASSES="$T/classes" ;;
    esac
    [ -f "$DIR/classes.jar" ] && unzip -q -o "$DIR/classes.jar" -d "$CLASSES" -x 'META-INF/*'
    [ -d "$DIR/res" ] && RES+=(-S "$DIR/res")
    if [ -s "$DIR/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" "${RES[@]}" --extra-packages "$EXTRA" -F "$T/eegcenter.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/eegcenter.ap_
android_custom_package=de.brinerix.eegcenter
PROPS
