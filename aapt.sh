#!/usr/bin/env bash
# Does the Android build tools' part for Maven, after it copies the AARs into target/aars: unpacks
# them, puts each AAR's classes on the class path (target/classes), makes R for the app and for
# every library that reads its own R, the resource package, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
res=(-S src/main/res)
packages=()
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$out/classes" && jar xf "$aar/classes.jar")
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.elvono.app
PROPERTIES
