#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root: unpacks the AARs that the dependency
# plugin copied into target/aar, puts their classes on the class path (Robolectric's own androidx.test
# AARs on the tests' one), and has Debian's aapt merge the app's res with theirs into
# target/resources.ap_, writing R for the app and for each AAR package that has res.
set -euo pipefail
target=target
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    unzip -q -o "$aar" -d "$dir"
    case "${aar##*/}" in
        androidx.test.*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
