#!/usr/bin/env bash
# Unpacks the AARs that Maven gathered in target/aar: their classes go to target/classes, their
# res folders and packages to aapt, which writes R (the app's and each library's) and the resource
# package Robolectric reads (target/app.ap_, named in src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=()
pkgs=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
