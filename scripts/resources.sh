#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and links the app's and their resources with Debian's aapt into R.java
# and target/app.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
# A changed set of AARs wipes what the old set left in target/classes.
ls $t/aars > $t/aars.list.new
if ! cmp -s $t/aars.list.new $t/aars.list 2>/dev/null; then
    rm -rf $t/unpacked $t/classes && mkdir -p $t/unpacked $t/classes
    for aar in $t/aars/*.aar; do
        d=$t/unpacked/$(basename "$aar" .aar)
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
        done
        # aapt (v1) does not read three aapt2-era forms: rewrite them in the unpacked copies.
        if [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's|<id name="([^"]*)"[^/]*/>|<item type="id" name="\1"/>|g' \
                -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
                -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's|"@id/|"@+id/|g' {} +
        fi
    done
    mv $t/aars.list.new $t/aars.list
fi
resdirs=() packages=()
for d in $t/unpacked/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    resdirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -0 mp3 -0 ogg -0 wav \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.tordelix.tzevaadom
PROPS
