#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  1. unpack the AAR libraries (their classes into target/classes, test-only ones into target/test-classes),
#  2. compile the app's and the libraries' resources with Debian's aapt into R classes and a resource package,
#  3. build the native calculation core libcalccore.so with gcc for this machine,
#  4. tell Robolectric where the manifest and the resource package are.
set -euo pipefail

BASE=$1
TARGET=$2
JAVA_HOME_DIR=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

AAR_DIR=$TARGET/aar
RES_DIR=$TARGET/aar-res
GEN_DIR=$TARGET/generated-sources/r
mkdir -p "$AAR_DIR" "$RES_DIR" "$GEN_DIR" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/native"

# 1. Unpack each AAR once; test-only AARs (Robolectric's androidx.test) go to the test classes.
unpack() { # $1 aar file, $2 classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$AAR_DIR/$name
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        touch "$dir/.unpacked"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    return 0
}
main_aars=()
for aar in "$TARGET"/aars/main/*.aar; do
    unpack "$aar" "$TARGET/classes"
    main_aars+=("$(basename "$aar" .aar)")
done
for aar in "$TARGET"/aars/test/*.aar; do
    [ -f "$TARGET/aars/main/$(basename "$aar")" ] || unpack "$aar" "$TARGET/test-classes"
done

# 2. Resources. aapt 10 needs three edits to the libraries' resources (see BUILD.md).
res_args=(-S "$BASE/src/main/res")
packages=()
for name in "${main_aars[@]}"; do
    dir=$AAR_DIR/$name
    [ -d "$dir/res" ] || continue
    out=$RES_DIR/$name
    if [ ! -d "$out" ]; then
        cp -r "$dir/res" "$out"
        find "$out" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi \
            -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="$1"/>|g;' \
            -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="$1"|g;' \
            -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="$1"|g;'
    fi
    res_args+=(-S "$out")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
ids=$RES_DIR/zz-ids/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$BASE/src/main/res" "$RES_DIR" --include='*.xml' | sed 's|@+id/||' | sort -u |
        sed 's|.*|    <item type="id" name="&"/>|'
    echo '</resources>'
} > "$ids/ids.xml"
res_args+=(-S "$RES_DIR/zz-ids")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    "${res_args[@]}" -A "$BASE/src/main/assets" \
    -J "$GEN_DIR" -F "$TARGET/resources.ap_" --extra-packages "$extra"

# 3. The native core.
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o "$TARGET/native/libcalccore.so" "$BASE"/src/main/c/*.c -lm

# 4. Robolectric's test configuration.
config=$TARGET/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.zenvavo.carmencita
EOF
