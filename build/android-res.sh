#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): puts every unpacked AAR's classes on
# the class path, links the project's and the AARs' res with Debian's aapt into R.java files and a
# resources APK, writes R2 (butterknife's copy of R) and Robolectric's test_config.properties.
# Usage: android-res.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$build/aars
gen=$build/generated-sources/r
mkdir -p "$build/classes" "$gen" "$aars"

for aar in "$build"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    if [ ! -d "$aars/$name" ]; then unzip -qo "$aar" -d "$aars/$name"; fi
done

res_args=(-S "$base/src/main/res")
packages=(cn.jalsavo.vplus.core)
for dir in "$aars"/*/; do
    dir=${dir%/}
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$build/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not take <id name="…"/> in values; the same id as an item it does.
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$build/resources.ap_"

r=$gen/com/melvitix/ynrcc/openapi
sed -e 's/public final class R {/public final class R2 {/' "$r/R.java" > "$r/R2.java"

tools=$build/test-classes/com/android/tools
mkdir -p "$tools"
cat > "$tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.melvitix.ynrcc.openapi
EOF
