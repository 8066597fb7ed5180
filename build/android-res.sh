#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# TARGET/aar, puts their classes in TARGET/classes, links the app's and the AARs' resources with
# Debian's aapt into TARGET/app-res.apk, generates the AARs' R classes, and writes the
# test_config.properties through which Robolectric finds the packaged resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main
out=$target/aar-x
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes/com/android/tools"

packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        # Android 10's aapt knows no <id name=".."/> shorthand, nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" --auto-add-overlay --extra-packages "$extra" \
    -S "$main/res" "${res_dirs[@]}" -M "$main/AndroidManifest.xml" -A "$main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app-res.apk"

# The committed R.java stays; the ids it gives are pinned by res/values/public.xml.
rm -f "$gen/com/melvanix/android/R.java"
# core reads ColorStateListItem_android_lStar: it points at the library's own lStar attribute.
find "$gen" -name R.java -exec sed -i \
    's#^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\s*=\s*\([0-9]*\);#&\n\1android_lStar=\3;#' {} +

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app-res.apk
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.melvanix.android
EOF
