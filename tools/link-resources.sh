#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks each AAR that Maven copied to target/aar, puts its classes into
# target/classes, and links the app's resources with those of the AARs through Debian's aapt, which writes the
# R classes to target/generated-sources/r and the resource table that Robolectric loads to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$gen"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    # An AAR whose code reads resources names them in R.txt; its package gets an R class.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" \
    -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
