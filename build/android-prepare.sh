#!/bin/bash
# Puts the support library AARs (copied by maven-dependency-plugin) on the class paths
# and generates R and the resource APK with aapt.
# Usage: android-prepare.sh <build dir> <jar tool>; run from the project's base dir.
set -euo pipefail
target=$(realpath "$1")
jar=${2:-jar}
res=()
pkgs=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out=$target/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$out" && mkdir -p "$out"
    (cd "$out" && "$jar" xf "$aar")
    # test-scope AARs (androidx.test, brought by Robolectric) only on the test class path
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for j in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$j" ] && (cd "$classes" && "$jar" xf "$j")
    done
    [ -d "$out/res" ] && res+=(-S "$out/res")
    # the libraries' code reads R in their own packages
    [ -s "$out/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$target/generated-sources/r" -F "$target/keyboard.ap_"
