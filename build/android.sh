#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied into target/aars, puts their classes on the
# class paths, compiles the resources with Debian's aapt into R sources and a resource apk, and
# tells Robolectric where the manifest and that apk are.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=() packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in */aars/test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$classes" = "$target/classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" --custom-package com.valvizo.sismografo --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valvizo.sismografo
PROPS
