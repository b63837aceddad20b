#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar-files:
# - unpacks each AAR into target/aar/<name>;
# - merges every AAR's classes.jar (and libs/*.jar) into target/aar-classes;
# - makes the app's R and each library's R with Debian's aapt (target/generated-sources/r) and the
#   resource APK Robolectric reads (target/resources.ap_);
# - writes the kotlinc argument files that put the AAR classes on kotlinc's class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/aar-classes" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-res" "$T/generated-sources/r"
for aar in "$T"/aar-files/*.aar; do
    unzip -qqo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$T/aar/$(basename "$aar" .aar)" 2>/dev/null || true
done

res_args=()
packages=()
for dir in "$T"/aar/*/; do
    name=$(basename "$dir")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$T/aar-classes" -x 'module-info.class' 2>/dev/null; fi
    done
    if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ]; then
        # aapt 1 does not know <id name=".."/> nor the attribute android:lStar: fix them in a copy.
        cp -r "${dir}res" "$T/aar-res/$name"
        find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res_args+=(-S "$T/aar-res/$name")
    fi
    if [ -s "${dir}R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)")
    fi
done

# The API 29 framework-res that aapt reads has no foregroundServiceType "microphone" (API 30): aapt gets
# a copy without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

echo "-classpath $(cat "$T/classpath-main.txt"):$T/aar-classes" > "$T/kotlinc-main.args"
echo "-classpath $T/classes:$(cat "$T/classpath-test.txt"):$T/aar-classes" > "$T/kotlinc-test.args"
