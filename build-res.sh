#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar/{main,test}, puts their classes on the class path
# (target/classes, target/test-classes), makes the R classes and the binary resources with
# Debian's aapt, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
main_packages=(gr.elnovan.android.common gr.elnovan.android.flights gr.elnovan.android.my
    gr.elnovan.android.settings gr.elnovan.android.cars gr.elnovan.android.ferries
    gr.elnovan.android.hotels gr.elnovan.android.parking)

unpack() { # unpack <aar folder> <classes folder>
    local aar dir
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        [ -d "$dir" ] && continue
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 reads what aapt2 wrote after three lossless rewrites.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res_args=(-S src/main/res)
packages=("${main_packages[@]}")
for dir in $(ls -d "$target"/aar/main/*/*/ | sort); do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    # A library gets an R class when its own classes use one.
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${package//.//}/R\\$")" != 0 ]; then
        packages+=("$package")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The generated javadoc is most of each R.java's size.
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gr.elnovan.android
EOF
