#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that target/aar holds, puts their
# classes into target/classes, and packages src/main/res with their res by Debian's aapt into
# target/resources.apk, writing the libraries' R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-unpacked"
res_dirs=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads ids in values only as <item type="id" .../>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
# The app's R and androidx.fragment's R are committed under src/main/java: those are compiled.
rm "$out/generated-sources/r/com/evvonia/rfidscanner/R.java" "$out/generated-sources/r/androidx/fragment/R.java"
