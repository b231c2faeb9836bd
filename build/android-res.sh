#!/bin/bash
# Unpacks the AAR libraries copied by maven-dependency-plugin (classes into the class folders,
# resources beside them) and runs Debian's aapt to make R and target/resources.ap_.
# Usage: android-res.sh PROJECT_DIR BUILD_DIR FRAMEWORK_RES_APK
set -e
base=$1; target=$2; framework=$3
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resargs=()
packages="it.solvatia:it.solvatia.sharedlibraries"
for kind in main test; do
    [ -d "$target/aar/$kind" ] || continue
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in $(find "$target/aar/$kind" -name '*.aar' | sort); do
        dir=$unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        fi
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="x"/> and a format on attributes of the android namespace.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
            resargs+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
                packages="$packages:$pkg"
            fi
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${resargs[@]}" \
    -J "$target/generated-sources/r" \
    --custom-package it.solvatia.waitercall \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"
